/*
 * Drives the lawyers screens against the test database prepared in database(). Each test seeds
 * rows through Probe, loads the list view through FxTestSupport, acts on it on the FX thread, then
 * checks the stored rows or the windows that opened. The helpers build on each other: list() loads
 * and hosts the list and waits for its count, details() narrows the list to one card and clicks
 * it, and addForm() with save() open and fill the add window. The one test that changes the
 * logged-in lawyer logs out in a finally block, so later tests never run as that admin.
 */
package com.example.demo;

import com.example.demo.model.Lawsuit;
import com.example.demo.model.Lawyer;
import com.example.demo.utilities.AuthService;
import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Lawyers: add with its checks, search and details, edit, admin-only delete, a lawyer's lawsuits, back from settings. */
class LawyersTest {

    @BeforeAll
    static void database() throws Exception {
        // Runs once before any test; every seeding call and every loaded view below relies on the
        // database this prepares.
        Probe.db();
    }

    private static LawyersListController list() {
        // The list is loaded by its absolute resource path and hosted by its mainContainer. The
        // wait ends only once totalCountLabel holds text, so the list's first load has run before
        // a test acts on it.
        LawyersListController c = FxTestSupport.load("/com/example/demo/lawyers-listview.fxml");
        Probe.host(TestAccess.field(c, "mainContainer"));
        TestAccess.waitFor(() -> !TestAccess.<Label>field(c, "totalCountLabel").getText().isEmpty());
        return c;
    }

    /** Searches the name, clicks the one card and returns the details panel. */
    private static VBox details(LawyersListController c, String name) {
        // The search text is set, then handleSearch runs as a separate FX call. The check below
        // demands exactly one card, so the name passed in must match only the seeded lawyer.
        FxTestSupport.onFx(() -> TestAccess.<TextField>field(c, "searchField").setText(name));
        TestAccess.callOnFx(c, "handleSearch");
        FxTestSupport.onFx(() -> {
            VBox cards = TestAccess.field(c, "lawyersListContainer");
            assertEquals(1, cards.getChildren().size());
            HBox card = (HBox) cards.getChildren().get(0);
            // The click handler is invoked directly with a null event, which works only while that
            // handler never reads its event.
            card.getOnMouseClicked().handle(null);
        });
        // This is read after the click has finished on the FX thread, so it holds the panel filled
        // for the clicked lawyer.
        return TestAccess.field(c, "detailsContent");
    }

    /** Fills the form, presses save and returns the error shown, or "" when none. */
    private static String save(Parent form, String name, String username, String password) {
        // Filling, firing and reading all happen in one FX call, so the error label is read as
        // soon as the save handler returns. A hidden label counts as no error and yields "".
        return FxTestSupport.onFx(() -> {
            ((TextField) form.lookup("#nameField")).setText(name);
            ((TextField) form.lookup("#usernameField")).setText(username);
            ((PasswordField) form.lookup("#passwordField")).setText(password);
            ((Button) form.lookup("#saveButton")).fire();
            Label error = (Label) form.lookup("#errorLabel");
            return error.isVisible() ? error.getText() : "";
        });
    }

    private static Parent addForm(LawyersListController c) {
        Probe.start(c, "handleAddLawyer");
        // The add form is found only by its window title, so any change to that title makes this
        // lookup fail.
        return Probe.window(s -> "➕ إضافة محامي جديد".equals(s.getTitle())).getScene().getRoot();
    }

    @Test
    void addRefusesMissingNameTakenUsernameAndShortPasswordThenSavesLawyersWithoutBarNumber() {
        String taken = Probe.uniq("user");
        Probe.lawyer(Probe.uniq("محامي قديم"), taken);
        LawyersListController c = list();
        Parent form = addForm(c);
        // With every field empty, the test expects the full-name error ahead of any other check.
        assertEquals("الرجاء إدخال الاسم الكامل", save(form, "", "", ""));
        String name = Probe.uniq("محامي جديد");
        // The same form is reused: a username already stored by Probe.lawyer above must give the
        // taken-username error, even with a valid password.
        assertEquals("اسم المستخدم موجود بالفعل", save(form, name, taken, "secret1"));
        // A three-character password is refused; only the six-character part of the message is
        // matched.
        assertTrue(save(form, name, Probe.uniq("user"), "123").contains("6 أحرف"));
        save(form, name, "", "");
        // The save result is not returned, so the row count is polled until exactly one LAWYER row
        // with the new name exists.
        TestAccess.waitFor(() -> Probe.count("SELECT COUNT(*) FROM lawyers WHERE name = ? AND role = 'LAWYER'", name) == 1);

        // A second lawyer without a bar number must save too (the bar number column is unique).
        String second = Probe.uniq("محامي ثان");
        // A fresh add form is opened for a second lawyer who also has no bar number, so this save
        // must not clash on the unique bar number column.
        save(addForm(c), second, "", "");
        TestAccess.waitFor(() -> Probe.count("SELECT COUNT(*) FROM lawyers WHERE name = ?", second) == 1);
    }

    @Test
    void editKeepsPasswordWhenBlankAndUpdatesRow() {
        String name = Probe.uniq("محامي تعديل");
        int id = Probe.lawyer(name, Probe.uniq("user"));
        LawyersListController c = list();
        Button edit = Probe.button(details(c, name), "تعديل");
        // runLater returns at once instead of waiting like onFx, which leaves the test thread free
        // to find the edit window even if firing blocks until that window closes.
        Platform.runLater(edit::fire);
        Parent form = Probe.window(s -> "✏ تعديل محامي".equals(s.getTitle())).getScene().getRoot();
        FxTestSupport.onFx(() -> {
            // The edit form must open already filled with the lawyer's stored name. Only the phone
            // is changed, and the password stays blank.
            assertEquals(name, ((TextField) form.lookup("#nameField")).getText());
            ((TextField) form.lookup("#phoneField")).setText("0155");
            ((Button) form.lookup("#saveButton")).fire();
        });
        TestAccess.waitFor(() -> "0155".equals(Probe.value("SELECT phone FROM lawyers WHERE id = ?", id)));
        // The hash must still be the "hash" value the test expects Probe.lawyer to seed, which
        // shows that a blank password keeps the old one.
        assertEquals("hash", Probe.value("SELECT password_hash FROM lawyers WHERE id = ?", id));
    }

    @Test
    void deleteIsOfferedOnlyToAnAdminAndRemovesLawyer() {
        String name = Probe.uniq("محامي حذف");
        int id = Probe.lawyer(name, null);
        LawyersListController c = list();
        // With nobody logged in, the details panel must not offer a delete button.
        AuthService.logout();
        assertNull(Probe.button(details(c, name), "حذف"));
        // An in-memory lawyer with the ADMIN role is made current, and details() rebuilds the
        // panel so the role is checked again.
        Lawyer admin = new Lawyer();
        admin.setId(-1);
        admin.setName("مدير");
        admin.setRole("ADMIN");
        AuthService.setCurrentLawyer(admin);
        try {
            Button delete = Probe.button(details(c, name), "حذف");
            assertNotNull(delete);
            // The confirmation that delete opens is answered with its OK/Yes button by
            // FxTestSupport while onFx waits.
            FxTestSupport.acceptDialogs = true;
            FxTestSupport.onFx(delete::fire);
            // The count is read once, with no polling, so the row must already be gone when the
            // fired handler returns.
            assertEquals(0, Probe.count("SELECT COUNT(*) FROM lawyers WHERE id = ?", id));
        } finally {
            // Logging out in finally keeps the admin from leaking into later tests, even when an
            // assertion fails.
            AuthService.logout();
        }
    }

    @Test
    void viewCasesOpensLawsuitsListForTheLawyer() {
        String name = Probe.uniq("محامي قضايا");
        int id = Probe.lawyer(name, null);
        int own = Probe.lawsuit(Probe.client(Probe.uniq("موكل")), Probe.uniq("قضية"));
        // Only the first lawsuit is given to this lawyer; the second stays unassigned, so the
        // window must filter it out.
        Probe.exec("UPDATE lawsuits SET responsible_lawyer_id = ? WHERE id = ?", id, own);
        Probe.lawsuit(Probe.client(Probe.uniq("موكل")), Probe.uniq("قضية أخرى"));
        LawyersListController c = list();
        Button cases = Probe.button(details(c, name), "عرض القضايا");
        FxTestSupport.onFx(cases::fire);
        Stage window = Probe.window(s -> ("قضايا المحامي: " + name).equals(s.getTitle()));
        TableView<Lawsuit> table = (TableView<Lawsuit>) window.getScene().lookup("#lawsuitsTable");
        // The wait checks for the one own lawsuit. settle then lets later FX work finish before
        // the size is checked again, so a later load that added the other lawsuit would fail the
        // test.
        TestAccess.waitFor(() -> table.getItems().size() == 1 && table.getItems().get(0).getId() == own);
        FxTestSupport.settle(300);
        assertEquals(1, table.getItems().size());
        FxTestSupport.onFx(window::close);
    }

    @Test
    void backFromTheScreenOpenedInSettingsClosesItsWindow() {
        // This relative name resolves against HelloApplication's package, the same as the absolute
        // paths used above.
        SettingsController settings = FxTestSupport.load("settings-dialog.fxml");
        Stage settingsWindow = Probe.host(TestAccess.field(settings, "resetButton"));
        TestAccess.callOnFx(settings, "handleManageLawyers");
        Stage window = Probe.window(s -> "إدارة المحامين".equals(s.getTitle()));
        // Back is fired from the lawyers window that settings opened. The window must stop showing
        // as soon as the handler returns, while the settings window stays open until the next line
        // closes it.
        FxTestSupport.onFx(() -> ((Button) window.getScene().lookup("#backButton")).fire());
        assertFalse(window.isShowing());
        FxTestSupport.onFx(settingsWindow::close);
    }
}
