/*
 * Exercises the client screens through their controllers: the add form, the paged and searchable
 * list, the details pane with cases, companies and powers of attorney, editing, deletion, the
 * profile view and the attachment section. Data comes from Probe helpers and LegalDAOImpl with
 * unique names, so counts and searches hit only the current test's rows. Loads run in the
 * background, so results are awaited with TestAccess.waitFor or FxTestSupport.settle, and
 * confirmations are answered by setting FxTestSupport.acceptDialogs. The last test swaps the
 * controller's DAO for one that blocks on a latch, to check that a late case load for an earlier
 * client cannot overwrite the next client's cases.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Attachment;
import com.example.demo.model.Client;
import com.example.demo.model.Company;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.PowerOfAttorney;
import com.example.demo.utilities.AttachmentSectionController;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.sql.SQLException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Clients: add, list with paging and search, details, edit, delete, profile and attachments. */
class ClientsTest {

    @BeforeAll
    static void database() throws Exception {
        Probe.db();
    }

    @Test
    void addClientChecksRequiredFieldsAndEmailThenSavesRow() {
        AddClientOnlyController c = FxTestSupport.load("/com/example/demo/add-client-only.fxml");
        FxTestSupport.settle(300);
        Probe.host(TestAccess.<TextField>field(c, "clientNameField"));
        String name = Probe.uniq("موكل جديد");
        // Clearing here means the asserted messages come only from the saves below.
        FxTestSupport.clearDialogs();
        FxTestSupport.onFx(() -> {
            TestAccess.<TextField>field(c, "clientPhoneField").setText("01012345678");
            TestAccess.<TextField>field(c, "clientAddressField").setText("الجيزة");
            TestAccess.<TextField>field(c, "clientEmailField").setText("not-an-email");
        });
        // The first save has no name, so the name message is expected; the invalid email is
        // already in place for the next save.
        TestAccess.callOnFx(c, "handleSaveClient", (Object) null);
        FxTestSupport.settle(500);
        assertTrue(FxTestSupport.allDialogText().contains("الرجاء إدخال اسم الموكل"));

        FxTestSupport.onFx(() -> TestAccess.<TextField>field(c, "clientNameField").setText(name));
        TestAccess.callOnFx(c, "handleSaveClient", (Object) null);
        // With the name filled, the invalid email must be refused and no row written, as the count
        // right after checks.
        TestAccess.waitFor(() -> FxTestSupport.allDialogText().contains("البريد الإلكتروني غير صحيح"));
        assertEquals(0, Probe.count("SELECT COUNT(*) FROM clients WHERE name = ?", name));

        FxTestSupport.onFx(() -> TestAccess.<TextField>field(c, "clientEmailField").setText("client@example.com"));
        TestAccess.callOnFx(c, "handleSaveClient", (Object) null);
        TestAccess.waitFor(() -> Probe.count("SELECT COUNT(*) FROM clients WHERE name = ?", name) == 1);
        assertEquals("client@example.com", Probe.value("SELECT email FROM clients WHERE name = ?", name));
        // The form never sets a type, so a saved client is expected to get فرد.
        assertEquals("فرد", Probe.value("SELECT client_type FROM clients WHERE name = ?", name));
    }

    @Test
    void listLoadsPagesOfTwentyAndLiveSearchNarrowsIt() {
        String prefix = Probe.uniq("صفحة");
        // Twenty-one clients are one more than a page of twenty, so loading more must add at least
        // one; other clients in the database can add more, hence only more than twenty is
        // asserted.
        for (int i = 0; i < 21; i++) Probe.client(prefix + " #" + i);
        ClientsListController c = FxTestSupport.load("/com/example/demo/client-listview.fxml");
        ObservableList<Client> shown = TestAccess.field(c, "displayedClients");
        TestAccess.waitFor(() -> !TestAccess.<Boolean>field(c, "isLoading") && !shown.isEmpty());
        assertEquals(20, shown.size());
        TestAccess.callOnFx(c, "loadMoreClients");
        TestAccess.waitFor(() -> shown.size() > 20);

        FxTestSupport.onFx(() -> TestAccess.<TextField>field(c, "searchField").setText(prefix + " #7"));
        // Searching " #7" matches only that client: " #17" contains "#1" followed by 7, not " #7".
        TestAccess.waitFor(() -> shown.size() == 1 && shown.get(0).getName().equals(prefix + " #7"));
    }

    @Test
    void searchFindsAClientByPartOfHerPhoneOrSecondaryPhone() {
        String name = Probe.uniq("موكل هاتف");
        String digits = Long.toString(System.nanoTime());
        // Each number is a two-digit prefix plus the last nine digits of nanoTime, so eleven
        // digits; for digits ending 123456789 the phone is 09123456789 and the searched part
        // 0912345.
        String phone = "09" + digits.substring(digits.length() - 9), secondary = "08" + digits.substring(digits.length() - 9);
        Probe.exec("UPDATE clients SET phone = ?, secondary_phone = ? WHERE id = ?", phone, secondary, Probe.client(name));
        ClientsListController c = FxTestSupport.load("/com/example/demo/client-listview.fxml");
        ObservableList<Client> shown = TestAccess.field(c, "displayedClients");
        for (String part : new String[] {phone.substring(0, 7), secondary.substring(0, 7)}) {
            FxTestSupport.onFx(() -> TestAccess.<TextField>field(c, "searchField").setText(part));
            TestAccess.waitFor(() -> shown.size() == 1 && shown.get(0).getName().equals(name));
        }
    }

    @Test
    void selectingClientShowsItsCasesCompaniesAndPowersOfAttorney() throws Exception {
        String name = Probe.uniq("موكل تفاصيل");
        int id = Probe.client(name);
        Probe.lawsuit(id, "515");
        PowerOfAttorney poa = new PowerOfAttorney(Probe.uniq("ت"), id, 0, LocalDate.now(), "عام");
        new LegalDAOImpl().addPowerOfAttorney(poa);
        Company company = new Company(id, "سجل تجاري");
        company.setProposedName(name + " للتجارة");
        new LegalDAOImpl().addCompany(company);

        ClientsListController c = Probe.openClient(name);
        // The counter reads "1 / 1" once the client's single lawsuit has loaded.
        TestAccess.waitFor(() -> "1 / 1".equals(TestAccess.<Label>field(c, "caseCounterLabel").getText()));
        FxTestSupport.onFx(() -> {
            assertEquals("(1)", TestAccess.<Label>field(c, "poaCountLabel").getText());
            assertEquals("(1)", TestAccess.<Label>field(c, "companiesCountLabel").getText());
            assertTrue(Probe.shows(TestAccess.field(c, "companiesContainer"), name + " للتجارة"));
            // The no-lawsuits placeholder must be absent because one lawsuit exists.
            assertFalse(Probe.shows(TestAccess.field(c, "clientCasesContainer"), "لا توجد دعاوى"));
        });
    }

    @Test
    void deletingAJudgmentOnACardKeepsItsStagesAndOpponents() throws Exception {
        String name = Probe.uniq("موكل حكم");
        int lawsuit = Probe.lawsuit(Probe.client(name), "616");
        // A stage, an opponent with a role and a judgment are added, so the test can check that
        // deleting the judgment leaves the other two in place.
        Probe.exec("INSERT INTO litigation_stages (lawsuit_id, stage_type, case_number, case_year) VALUES (?, 'PRIMARY', '616', 2024)", lawsuit);
        int opponent = Probe.exec("INSERT INTO litigants (name, litigant_type, created_date) VALUES (?, 'فرد', ?)", name + " خصم", System.currentTimeMillis());
        new LegalDAOImpl().saveLitigantRoles(lawsuit, Map.of(opponent, "مدعى عليه"));
        Probe.exec("INSERT INTO judgments (lawsuit_id, case_number, type, judgment_date) VALUES (?, '616', 'قطعي', ?)", lawsuit, LocalDate.now().toString());
        ClientsListController c = Probe.openClient(name);
        Probe.host(TestAccess.field(c, "rootPane"));
        TestAccess.waitFor(() -> TestAccess.<List<Lawsuit>>field(c, "selectedClientCases").size() == 1);
        Lawsuit shown = TestAccess.<List<Lawsuit>>field(c, "selectedClientCases").get(0);
        // Confirmation dialogs are accepted, so the delete proceeds without a user.
        FxTestSupport.acceptDialogs = true;
        TestAccess.callOnFx(c, "handleDeleteJudgment", shown.getJudgments().get(0), shown);
        assertEquals(0, Probe.count("SELECT COUNT(*) FROM judgments WHERE lawsuit_id = ?", lawsuit));
        // After the card reloads, its first stage tab must not be the no-stages placeholder and
        // the opponent's name must still show.
        TestAccess.waitFor(() -> {
            VBox cases = TestAccess.field(c, "clientCasesContainer");
            return cases.lookup(".stages-tab-pane") instanceof TabPane stages && !stages.getTabs().get(0).getText().equals("لا توجد درجات تقاضي")
                    && Probe.shows(cases, name + " خصم");
        });
    }

    @Test
    void sessionAddedFromALawsuitCardKeepsItsFileAndShowsItOnTheCard() throws Exception {
        int[] l = Court.lawsuit(Probe.uniq("جلسة بطاقة"), "PRIMARY");
        // l[1] is the PRIMARY stage, so the session form opens for that stage of the lawsuit.
        VBox form = Court.cardForm("handleAddSessionInternal", l[0], l[1]);
        FxTestSupport.onFx(() -> ((DatePicker) form.lookup("#sessionDatePicker")).setValue(LocalDate.now()));
        // Adds a file to the form's window before saving, so the session is saved with one
        // attachment.
        Court.attach((Stage) form.getScene().getWindow());
        Probe.save(form);
        int session = ((Number) Probe.value("SELECT id FROM judicial_sessions WHERE lawsuit_id = ?", l[0])).intValue();
        // Waits until one attachment is stored for the new session and the card header shows a
        // count of one.
        TestAccess.waitFor(() -> Court.stored("SESSION", session) == 1 && Probe.shows(form.getScene().getRoot(), "📎 المرفقات (1)"));
    }

    @Test
    void editClientRefusesEmptyNameAndUpdatesRow() {
        String name = Probe.uniq("موكل تعديل");
        int id = Probe.client(name);
        ClientsListController c = Probe.openClient(name);
        Probe.host(TestAccess.field(c, "rootPane"));
        TestAccess.callOnFx(c, "handleUpdateClient");
        FxTestSupport.settle(300);
        String renamed = name + " المعدل";
        FxTestSupport.onFx(() -> {
            VBox form = TestAccess.field(c, "formContentContainer");
            TextField nameField = (TextField) form.lookup("#nameField");
            Button save = (Button) form.lookup("#saveButton");
            // A name of a single space must disable save, so whitespace alone counts as empty.
            nameField.setText(" ");
            assertTrue(save.isDisabled());
            nameField.setText(renamed);
            ((TextField) form.lookup("#emailField")).setText("new@example.com");
            save.fire();
        });
        TestAccess.waitFor(() -> renamed.equals(Probe.value("SELECT name FROM clients WHERE id = ?", id)));
        assertEquals("new@example.com", Probe.value("SELECT email FROM clients WHERE id = ?", id));
    }

    @Test
    void deleteClientRemovesRowAndItsLawsuits() {
        String name = Probe.uniq("موكل حذف");
        int id = Probe.client(name);
        Probe.lawsuit(id, "77");
        ClientsListController c = Probe.openClient(name);
        FxTestSupport.acceptDialogs = true;
        TestAccess.callOnFx(c, "handleDeleteClient");
        TestAccess.waitFor(() -> Probe.count("SELECT COUNT(*) FROM clients WHERE id = ?", id) == 0);
        // Deleting the client must also remove every lawsuit that referenced it.
        assertEquals(0, Probe.count("SELECT COUNT(*) FROM lawsuits WHERE client_id = ?", id));
    }

    @Test
    void profileShowsClientWithCountsAndAttachmentSection() throws Exception {
        String name = Probe.uniq("موكل ملف");
        int id = Probe.client(name);
        Probe.lawsuit(id, "9");
        new LegalDAOImpl().addPowerOfAttorney(new PowerOfAttorney("P1", id, 0, LocalDate.now(), "خاص"));
        ClientProfileController p = FxTestSupport.load("/com/example/demo/client-profile-view.fxml");
        // Setting the id starts the profile load, finished when the name label shows the client.
        FxTestSupport.onFx(() -> p.setClientId(id));
        TestAccess.waitFor(() -> name.equals(TestAccess.<Label>field(p, "clientNameLabel").getText()));
        FxTestSupport.onFx(() -> {
            assertEquals("1", TestAccess.<Label>field(p, "lawsuitsCountLabel").getText());
            assertEquals("1", TestAccess.<Label>field(p, "poaCountLabel").getText());
            // The host holds one child, the attachment section added by the profile.
            assertEquals(1, TestAccess.<VBox>field(p, "attachmentComponentHost").getChildren().size());
        });
    }

    @Test
    void attachmentSectionListsAndDeletesClientFile() throws Exception {
        int id = Probe.client(Probe.uniq("موكل مرفقات"));
        File file = Files.writeString(Files.createTempFile("att", ".txt"), "x").toFile();
        Attachment a = new Attachment(file.getName(), file.getPath(), 1, "CLIENT", id);
        new LegalDAOImpl().addAttachment(a);
        AttachmentSectionController s = FxTestSupport.load("/com/example/demo/attachment-section.fxml");
        // Initializes the section for this client's attachments before its list is read.
        TestAccess.callOnFx(s, "init", "CLIENT", id, "موكل", null, null, false);
        ObservableList<Attachment> rows = TestAccess.field(s, "attachmentsList");
        TestAccess.waitFor(() -> rows.size() == 1);
        Probe.host(TestAccess.field(s, "rootPane"));
        FxTestSupport.acceptDialogs = true;
        TestAccess.callOnFx(s, "deleteAttachment", rows.get(0));
        // The row goes first and the file right after it, on the same background task.
        TestAccess.waitFor(() -> Probe.count("SELECT COUNT(*) FROM attachments WHERE entity_type = 'CLIENT' AND entity_id = ?", id) == 0 && !file.exists());
    }

    /** Picking a client and then another before the first one's cases arrive keeps the second one's cases. */
    @Test
    void slowCaseLoadOfTheClientLeftBehindDoesNotReplaceTheNextOnesCases() throws Exception {
        String first = Probe.uniq("موكل سابق"), second = Probe.uniq("موكل تال");
        int firstId = Probe.client(first), secondId = Probe.client(second);
        Probe.lawsuit(firstId, "101");
        int secondCase = Probe.lawsuit(secondId, "202");
        ClientsListController c = Probe.openClient(first);
        TestAccess.waitFor(() -> TestAccess.<List<Lawsuit>>field(c, "selectedClientCases").size() == 1);
        // entered signals that the load for the first client has started; gate holds that load
        // until the test releases it.
        CountDownLatch entered = new CountDownLatch(1), gate = new CountDownLatch(1);
        TestAccess.setField(c, "legalDAO", new LegalDAOImpl() {
            @Override
            public List<Lawsuit> getCasesByClientId(int clientId) throws SQLException {
                // Only the first client's load blocks; the second client's cases load at once.
                if (clientId == firstId) {
                    entered.countDown();
                    // Restores the interrupt flag if waiting is interrupted, then lets the load go
                    // on.
                    try { gate.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                }
                return super.getCasesByClientId(clientId);
            }
        });
        // Reselecting the first client starts a case load that blocks in the DAO.
        TestAccess.callOnFx(c, "selectAndDisplayClient", TestAccess.<Client>field(c, "selectedClient"));
        assertTrue(entered.await(10, TimeUnit.SECONDS));
        // The second client is picked while the first client's load is still blocked.
        TestAccess.callOnFx(c, "selectAndDisplayClient", new LegalDAOImpl().getClientById(secondId));
        TestAccess.waitFor(() -> TestAccess.<List<Lawsuit>>field(c, "selectedClientCases").size() == 1
                && TestAccess.<List<Lawsuit>>field(c, "selectedClientCases").get(0).getId() == secondCase);
        // Releasing the gate lets the first client's load finish late; the pause gives its result
        // time to arrive before the final check.
        gate.countDown();
        FxTestSupport.settle(1000);
        FxTestSupport.onFx(() -> assertEquals(List.of(secondCase),
                TestAccess.<List<Lawsuit>>field(c, "selectedClientCases").stream().map(Lawsuit::getId).toList()));
    }
}
