/*
 * Tests the power-of-attorney screens against the real database. It covers the list view, the add
 * flow through a client picker window and a form window, card actions for details, edit, delete
 * and a linked lawsuit, and the POA cards in the clients list. Rows are seeded through poa(),
 * which saves through the DAO, or through Probe's SQL helpers, each tagged with Probe.uniq so that
 * a list search narrows to the current test's rows. Modal windows are found by their titles, and
 * outcomes are confirmed by polling database queries.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Client;
import com.example.demo.model.Lawyer;
import com.example.demo.model.LitigationStage;
import com.example.demo.model.PowerOfAttorney;
import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Powers of attorney: add through the client picker and form, list and cards, edit and delete from a card. */
class PowerOfAttorneyTest {

    @BeforeAll
    static void database() throws Exception {
        Probe.db();
    }

    /**
     * Saves through LegalDAOImpl with today as the issue date and returns the id the DAO gives
     * back; tests that need no lawyer pass 0 as lawyerId.
     */
    private static int poa(int clientId, int lawyerId, String number, String status) throws Exception {
        PowerOfAttorney p = new PowerOfAttorney(number, clientId, lawyerId, LocalDate.now(), "عام");
        p.setIssuingAuthority("الشهر العقاري");
        p.setStatus(status);
        return new LegalDAOImpl().addPowerOfAttorney(p);
    }

    /** The POA list, shown in a window, once its data has loaded and narrowed to the search text. */
    private static PoaListViewController list(String search) {
        // Order matters: the scene is shown first, the search text is set only after the loading
        // pane hides so the filter runs over loaded data, and handleSearch is then called
        // explicitly.
        PoaListViewController c = FxTestSupport.load("/com/example/demo/poa-listview.fxml");
        Probe.host(TestAccess.field(c, "mainContainer"));
        TestAccess.waitFor(() -> !TestAccess.<VBox>field(c, "loadingPane").isVisible());
        FxTestSupport.onFx(() -> TestAccess.<TextField>field(c, "searchField").setText(search));
        TestAccess.callOnFx(c, "handleSearch");
        return c;
    }

    /** Picks the lawyer in the form's lawyer selector once the selector has loaded it. */
    private static void pickLawyer(Parent form, int lawyerId) {
        // The selector is found by its style class; its items arrive later, so the wait polls
        // until the lawyer with this id is present, skipping null entries, before it is set as the
        // value.
        ComboBox<Lawyer> box = FxTestSupport.onFx(() -> (ComboBox<Lawyer>) form.lookup(".lawyer-selector-combo"));
        TestAccess.waitFor(() -> box.getItems().stream().anyMatch(l -> l != null && l.getId() == lawyerId));
        FxTestSupport.onFx(() -> box.getItems().stream().filter(l -> l != null && l.getId() == lawyerId).findFirst().ifPresent(box::setValue));
    }

    @Test
    void addPicksClientRefusesMissingFieldsAndSavesPoa() {
        String name = Probe.uniq("موكل توكيل");
        int clientId = Probe.client(name);
        int lawyerId = Probe.lawyer(Probe.uniq("محامي توكيل"), null);
        PoaListViewController c = list("");
        // Started without waiting because the picker is modal. The test then finds the picker by
        // its title, selects the client by id and presses its continue button, which must open a
        // form whose title carries the client's name.
        Probe.start(c, "handleAddPoa");
        Stage picker = Probe.window(s -> "اختيار الموكل".equals(s.getTitle()));
        FxTestSupport.onFx(() -> {
            ListView<Client> clients = (ListView<Client>) picker.getScene().getRoot().lookup(".poa-client-list");
            clients.getItems().stream().filter(x -> x.getId() == clientId).findFirst().ifPresent(clients.getSelectionModel()::select);
            Probe.button(picker.getScene().getRoot(), "متابعة").fire();
        });
        Parent form = Probe.window(s -> ("إضافة توكيل للموكل: " + name).equals(s.getTitle())).getScene().getRoot();
        FxTestSupport.clearDialogs();
        // This first save, with the number, type and authority fields empty, must raise the
        // required-fields message. The fields are then filled and the lawyer picked, and success
        // is exactly one row matching number, client and lawyer.
        Probe.save(form);
        assertTrue(FxTestSupport.allDialogText().contains("يرجى ملء جميع الحقول المطلوبة"));

        String number = Probe.uniq("ت-");
        FxTestSupport.onFx(() -> {
            ((TextField) form.lookup("#poaNumberField")).setText(number);
            ((TextField) form.lookup("#poaTypeField")).setText("عام قضايا");
            ((TextField) form.lookup("#issuingAuthorityField")).setText("الشهر العقاري");
        });
        pickLawyer(form, lawyerId);
        Probe.save(form);
        TestAccess.waitFor(() -> Probe.count("SELECT COUNT(*) FROM power_of_attorney WHERE poa_number = ? AND client_id = ? AND lawyer_id = ?",
                number, clientId, lawyerId) == 1);
    }

    @Test
    void listShowsCardsWithCountsAndFiltersByStatus() throws Exception {
        String prefix = Probe.uniq("قائمة");
        int clientId = Probe.client(prefix + " موكل");
        // Two POAs with different statuses under one client: each count label must read 1, and the
        // filter value set below must leave only the second card.
        poa(clientId, 0, prefix + "-1", "ساري");
        poa(clientId, 0, prefix + "-2", "ملغي");
        PoaListViewController c = list(prefix);
        VBox cards = TestAccess.field(c, "cardsContainer");
        FxTestSupport.onFx(() -> {
            assertEquals(2, cards.getChildren().size());
            assertEquals("1", TestAccess.<Label>field(c, "activeCountLabel").getText());
            assertEquals("1", TestAccess.<Label>field(c, "revokedCountLabel").getText());
            assertTrue(Probe.shows(cards, prefix + " موكل"));
            TestAccess.<ComboBox<String>>field(c, "statusFilterCombo").setValue("ملغاة");
        });
        // handleFilter is called explicitly after the combo value is set; afterwards exactly one
        // card remains, and it shows the second number.
        TestAccess.callOnFx(c, "handleFilter");
        FxTestSupport.onFx(() -> {
            assertEquals(1, cards.getChildren().size());
            assertTrue(Probe.shows(cards, "توكيل رقم: " + prefix + "-2"));
        });
    }

    @Test
    void cardListsAndOpensALawsuitLinkedThroughItsStage() throws Exception {
        String number = Probe.uniq("مرحلة");
        int clientId = Probe.client(number + " موكل");
        int lawsuitId = Probe.lawsuit(clientId, number);
        LitigationStage stage = new LitigationStage(); // the wizard stores the chosen POA on the stage
        stage.setLawsuitId(lawsuitId);
        stage.setPowerOfAttorneyId(poa(clientId, 0, number, "ساري"));
        // The POA reaches the lawsuit only through this stage row. The card must show a button
        // with the case number and the 2024 year stored by Probe.lawsuit, and pressing it must
        // open the details window titled with the lawsuit id.
        new LegalDAOImpl().addLitigationStage(stage);
        PoaListViewController c = list(number);
        FxTestSupport.onFx(() -> Probe.button(TestAccess.field(c, "cardsContainer"), "⚖️ " + number + "/2024").fire());
        Stage details = Probe.window(s -> ("تفاصيل القضية #" + lawsuitId).equals(s.getTitle()));
        FxTestSupport.onFx(details::close);
    }

    @Test
    void clientsAndPoaListCardsOpenItsDetails() throws Exception {
        String number = Probe.uniq("تفاصيل");
        poa(Probe.client(number + " موكل"), 0, number, "ساري");
        // The same details action is checked from two places, the client's POA section in the
        // clients list and then a card in the POA list. Dialogs are cleared before each, and each
        // must produce text containing the POA number.
        ClientsListController c = Probe.openClient(number + " موكل");
        FxTestSupport.clearDialogs();
        FxTestSupport.onFx(() -> ((Button) TestAccess.<VBox>field(c, "poaContainer").lookup("#viewDetailsButton")).fire());
        assertTrue(FxTestSupport.allDialogText().contains("توكيل رقم: " + number));

        PoaListViewController l = list(number);
        FxTestSupport.clearDialogs();
        FxTestSupport.onFx(() -> ((Button) TestAccess.<VBox>field(l, "cardsContainer").lookup("#viewDetailsButton")).fire());
        assertTrue(FxTestSupport.allDialogText().contains("توكيل رقم: " + number));
    }

    @Test
    void editFromCardUpdatesPoa() throws Exception {
        String number = Probe.uniq("تعديل");
        int lawyerId = Probe.lawyer(Probe.uniq("محامي تعديل"), null);
        int id = poa(Probe.client(number + " موكل"), lawyerId, number, "ساري");
        PoaListViewController c = list(number);
        Button edit = FxTestSupport.onFx(() -> (Button) TestAccess.<VBox>field(c, "cardsContainer").lookup("#editButton"));
        // Fired through runLater instead of onFx because the edit form is modal and the handler
        // does not return while it is open; the form is then found by its title.
        Platform.runLater(edit::fire);
        Parent form = Probe.window(s -> ("تعديل التوكيل - " + number).equals(s.getTitle())).getScene().getRoot();
        FxTestSupport.onFx(() -> {
            assertEquals(number, ((TextField) form.lookup("#poaNumberField")).getText());
            ((TextField) form.lookup("#poaTypeField")).setText("خاص");
        });
        // The form fills the lawyer selector later than its text fields, so the test waits until
        // the selector shows the stored lawyer before saving. Success is the stored type changing
        // in the database.
        TestAccess.waitFor(() -> form.lookup(".lawyer-selector-combo") instanceof ComboBox<?> box
                && box.getValue() instanceof Lawyer l && l.getId() == lawyerId);
        Probe.save(form);
        TestAccess.waitFor(() -> "خاص".equals(Probe.value("SELECT poa_type FROM power_of_attorney WHERE id = ?", id)));
    }

    @Test
    void deleteFromCardRemovesPoa() throws Exception {
        String number = Probe.uniq("حذف");
        int id = poa(Probe.client(number + " موكل"), 0, number, "ساري");
        PoaListViewController c = list(number);
        // Confirmation dialogs are answered yes, so the delete proceeds; the row count for that id
        // must reach zero.
        FxTestSupport.acceptDialogs = true;
        FxTestSupport.onFx(() -> ((Button) TestAccess.<VBox>field(c, "cardsContainer").lookup("#deleteButton")).fire());
        TestAccess.waitFor(() -> Probe.count("SELECT COUNT(*) FROM power_of_attorney WHERE id = ?", id) == 0);
    }
}
