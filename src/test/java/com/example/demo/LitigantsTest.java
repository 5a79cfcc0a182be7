/*
 * Exercises the opponents screens against the test database. Rows are seeded with plain SQL
 * through Probe or litigant(), views are loaded and hosted through FxTestSupport and Probe, and
 * results are read back from controller fields through TestAccess or from the database. search()
 * loads a fresh list and waits for exactly the expected rows under the typed prefix, and select()
 * builds on it to pick that single match and wait for its details. The last test swaps in a DAO
 * subclass that blocks on a latch, holding a page load open while a new search is typed.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.Litigant;
import com.example.demo.model.OpposingCounsel;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Litigants (opponents): add to a lawsuit from the clients screen, list and search, edit, delete. */
class LitigantsTest {

    @BeforeAll
    static void database() throws Exception {
        Probe.db();
    }

    private static int litigant(String name) {
        // Inserts an opponent of the individual type with a fixed phone and the current time as
        // created_date. The value Probe.exec returns is used by the callers as the new row's id.
        return Probe.exec("INSERT INTO litigants (name, phone, litigant_type, created_date) VALUES (?, '01112223334', 'فرد', ?)",
                name, System.currentTimeMillis());
    }

    /** The litigants list, searched for the text, once exactly the expected rows show. */
    private static LitigantListController search(String text, int expected) {
        // Each call loads a new controller, so tests never share one list view or its search
        // state.
        LitigantListController c = FxTestSupport.load("/com/example/demo/litigant-listview.fxml");
        Probe.host(TestAccess.field(c, "rootPane"));
        ObservableList<Litigant> shown = TestAccess.field(c, "displayedLitigants");
        FxTestSupport.onFx(() -> TestAccess.<TextField>field(c, "searchField").setText(text));
        // The wait passes only when exactly the expected number of rows show and every one starts
        // with the search text. For example, two seeded names under one prefix give 2, and the
        // full second name gives 1.
        TestAccess.waitFor(() -> shown.size() == expected && shown.stream().allMatch(l -> l.getName().startsWith(text)));
        return c;
    }

    private static LitigantListController select(String name) {
        LitigantListController c = search(name, 1);
        // Index 0 is the only row, since search() was asked for exactly one.
        FxTestSupport.onFx(() -> TestAccess.<ListView<Litigant>>field(c, "litigantListView").getSelectionModel().select(0));
        // Selection is confirmed by the details label, which shows the name after a fixed prefix.
        TestAccess.waitFor(() -> ("الاسم: " + name).equals(TestAccess.<Label>field(c, "litigantNameDetailsLabel").getText()));
        return c;
    }

    @Test
    void addToLawsuitFromClientScreenRefusesEmptyNameAndLinksLitigantWithTypedRoles() throws Exception {
        String client = Probe.uniq("موكل خصوم");
        int lawsuitId = Probe.lawsuit(Probe.client(client), "31");
        ClientsListController c = Probe.openClient(client);
        Probe.host(TestAccess.field(c, "rootPane"));
        // The lawsuit is read back through the DAO and handed to the private openAddLitigantForm
        // on the FX thread, as the clients screen would do.
        TestAccess.callOnFx(c, "openAddLitigantForm", new LegalDAOImpl().getLawsuitById(lawsuitId));
        FxTestSupport.settle(300);
        VBox form = TestAccess.field(c, "formContentContainer");
        // Dialog texts are cleared so the check below sees only what this empty save produces.
        FxTestSupport.clearDialogs();
        // Saving with no name opens a dialog, which FxTestSupport answers and records in its
        // texts.
        FxTestSupport.onFx(() -> Probe.button(form, "حفظ").fire());
        FxTestSupport.settle(300);
        assertTrue(FxTestSupport.allDialogText().contains("الرجاء إدخال اسم الخصم"));

        String name = Probe.uniq("خصم جديد");
        FxTestSupport.onFx(() -> {
            ((TextField) form.lookup("#litigantNameField")).setText(name);
            ((TextField) form.lookup("#litigantRoleField")).setText("متهم");
            ((TextField) form.lookup("#litigantAppealRoleField")).setText("مستأنف ضده");
            Probe.button(form, "حفظ").fire();
        });
        // The three roles are joined with '|' in SQL so a single string compares. Primary and
        // appeal hold the typed values, while the cassation role, never typed, must come back as
        // the default text.
        assertEquals(List.of("متهم|مستأنف ضده|غير محدد"), Probe.column("SELECT r.primary_role || '|' || r.appeal_role || '|' || r.cassation_role"
                + " FROM lawsuit_litigant_roles r JOIN litigants l ON l.id = r.litigant_id WHERE l.name = ? AND r.lawsuit_id = ?", name, lawsuitId));
        // The Litigants screen lists the lawsuit for her.
        LitigantListController list = select(name);
        // The lawsuits of the selected opponent are filled after selection, so the field is polled
        // for this lawsuit's id.
        TestAccess.waitFor(() -> TestAccess.<List<Lawsuit>>field(list, "selectedLitigantCases").stream().anyMatch(l -> l.getId() == lawsuitId));
    }

    /** In the new-lawsuit wizard's parties step, «تعديل» on the opponent's and the counsel's card opens the form filled and saving replaces that party. */
    @Test
    void editInWizardPartiesStepReplacesOpponentAndCounsel() {
        // The wizard's parties step is loaded on its own and hosted through its backButton.
        AddLitigantsController c = FxTestSupport.load("/com/example/demo/add-litigants.fxml");
        Probe.host(TestAccess.field(c, "backButton"));
        FxTestSupport.settle(300);
        VBox form = TestAccess.field(c, "formContentContainer");
        StackPane overlay = TestAccess.field(c, "formOverlayContainer");
        VBox cards = TestAccess.field(c, "litigantCardsContainer");
        String name = Probe.uniq("خصم المعالج");
        TestAccess.callOnFx(c, "showAddLitigantForm");
        // The form is built into the container after the call, so the wait lasts until its name
        // field exists.
        TestAccess.waitFor(() -> form.lookup("#litigantNameField") != null);
        FxTestSupport.onFx(() -> {
            ((TextField) form.lookup("#litigantNameField")).setText(name);
            ((TextField) form.lookup("#litigantAppealRoleField")).setText("مستأنف ضده");
            Probe.button(form, "حفظ").fire();
        });
        // The new card showing and the overlay hidden together mean the save finished and the form
        // closed.
        TestAccess.waitFor(() -> Probe.shows(cards, name) && !overlay.isVisible());
        // The opponent's card is the only card so far, so the first editButton under the container
        // is its own.
        FxTestSupport.onFx(() -> ((Button) cards.lookup("#editButton")).fire());
        TestAccess.waitFor(() -> form.lookup("#litigantNameField") != null);
        FxTestSupport.onFx(() -> {
            // The reopened form must carry the appeal role saved before, not only the name.
            assertEquals("مستأنف ضده", ((TextField) form.lookup("#litigantAppealRoleField")).getText());
            ((TextField) form.lookup("#litigantNameField")).setText(name + " معدل");
            Probe.button(form, "حفظ").fire();
        });
        TestAccess.waitFor(() -> Probe.shows(cards, name + " معدل") && !overlay.isVisible());
        // Editing replaces the entry: the list still holds one opponent, and the database holds
        // only the edited name under this prefix, with no second row.
        assertEquals(1, TestAccess.<List<Litigant>>field(c, "litigantList").size());
        assertEquals(List.of(name + " معدل"), Probe.column("SELECT name FROM litigants WHERE name LIKE ?", name + "%"));

        String counsel = Probe.uniq("محامي المعالج");
        TestAccess.callOnFx(c, "showAddCounselForm");
        FxTestSupport.onFx(() -> {
            ((TextField) form.lookup("#counselNameField")).setText(counsel);
            Probe.button(form, "حفظ").fire();
        });
        TestAccess.waitFor(() -> Probe.shows(cards, counsel) && !overlay.isVisible());
        // The counsel's card is the second child once both parties exist, so its edit button is
        // looked up from child 1.
        FxTestSupport.onFx(() -> ((Button) cards.getChildren().get(1).lookup("#editButton")).fire());
        FxTestSupport.onFx(() -> {
            assertEquals(counsel, ((TextField) form.lookup("#counselNameField")).getText());
            ((TextField) form.lookup("#counselNameField")).setText(counsel + " معدل");
            Probe.button(form, "حفظ").fire();
        });
        TestAccess.waitFor(() -> Probe.shows(cards, counsel + " معدل"));
        // The held counsel object itself must carry the new name, not just its card.
        assertEquals(counsel + " معدل", TestAccess.<OpposingCounsel>field(c, "currentOpposingCounsel").getName());
    }

    @Test
    void listLoadsAndLiveSearchNarrowsIt() {
        String prefix = Probe.uniq("خصم بحث");
        litigant(prefix + " أول");
        litigant(prefix + " ثان");
        // Two rows share the prefix, then the full second name narrows the list to one.
        search(prefix, 2);
        search(prefix + " ثان", 1);
    }

    @Test
    void editSelectedLitigantUpdatesRow() {
        String name = Probe.uniq("خصم تعديل");
        int id = litigant(name);
        LitigantListController c = select(name);
        // The update form is opened through the private handler for the selected row, and settle
        // gives it time to fill.
        TestAccess.callOnFx(c, "handleUpdateLitigant");
        FxTestSupport.settle(300);
        VBox form = TestAccess.field(c, "formContentContainer");
        FxTestSupport.onFx(() -> {
            assertEquals(name, ((TextField) form.lookup("#litigantNameField")).getText());
            ((TextField) form.lookup("#litigantNameField")).setText(name + " معدل");
            ((TextField) form.lookup("#litigantAddressField")).setText("طنطا");
            Probe.button(form, "حفظ").fire();
        });
        // Read once, right after the FX call, so the update must be stored by the time the save
        // handler returns.
        assertEquals(name + " معدل", Probe.value("SELECT name FROM litigants WHERE id = ?", id));
        assertEquals("طنطا", Probe.value("SELECT address FROM litigants WHERE id = ?", id));
    }

    @Test
    void deleteSelectedLitigantRemovesRow() {
        String name = Probe.uniq("خصم حذف");
        int id = litigant(name);
        LitigantListController c = select(name);
        // The delete confirmation is answered with its OK/Yes button by FxTestSupport.
        FxTestSupport.acceptDialogs = true;
        TestAccess.callOnFx(c, "handleDeleteLitigant");
        TestAccess.waitFor(() -> Probe.count("SELECT COUNT(*) FROM litigants WHERE id = ?", id) == 0);
    }

    @Test
    void editedLitigantsRowShowsTheNewName() {
        String name = Probe.uniq("خصم صف");
        litigant(name);
        LitigantListController c = select(name);
        TestAccess.callOnFx(c, "handleUpdateLitigant");
        FxTestSupport.settle(300);
        VBox form = TestAccess.field(c, "formContentContainer");
        FxTestSupport.onFx(() -> {
            ((TextField) form.lookup("#litigantNameField")).setText(name + " معدل");
            Probe.button(form, "حفظ").fire();
        });
        // The row text is the new name followed by a fixed suffix in parentheses, so the wait also
        // checks the row format.
        TestAccess.waitFor(() -> Probe.shows(TestAccess.field(c, "litigantListView"), name + " معدل (خصم)"));
    }

    /** A search typed while a page is still loading runs once that load ends. */
    @Test
    void searchTypedWhileAPageLoadsIsRunWhenItEnds() {
        String prefix = Probe.uniq("خصم انتظار");
        litigant(prefix + " أول");
        litigant(prefix + " ثان");
        LitigantListController c = search(prefix, 2);
        CountDownLatch gate = new CountDownLatch(1);
        // Every search made through the DAO now blocks until the latch opens, holding any load
        // started after this point.
        TestAccess.setField(c, "legalDAO", new LegalDAOImpl() {
            @Override
            public List<Litigant> searchLitigants(String term, int offset, int limit) throws SQLException {
                try { gate.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                return super.searchLitigants(term, offset, limit);
            }
        });
        // Starts a page load that stays stuck in the DAO.
        TestAccess.callOnFx(c, "filterAndDisplayLitigants");
        // The search text changes while that load is still running.
        FxTestSupport.onFx(() -> TestAccess.<TextField>field(c, "searchField").setText(prefix + " ثان"));
        FxTestSupport.settle(800);
        // After 800 ms the first load is still blocked, so isLoading stays true and the typed
        // search cannot have run yet.
        assertTrue(TestAccess.<Boolean>field(c, "isLoading"));
        gate.countDown();
        ObservableList<Litigant> shown = TestAccess.field(c, "displayedLitigants");
        // Once the latch opens, only the second name shows, proving the search typed during the
        // load ran after it ended.
        TestAccess.waitFor(() -> shown.size() == 1 && shown.get(0).getName().equals(prefix + " ثان"));
    }
}
