/*
 * Checks the login flow against the test database. It covers the first-setup form's validation
 * messages and the admin account it saves, the login screen's response to a wrong and a right
 * password, and how AuthService.hasAnyLawyer treats lawyers without credentials. Controllers are
 * loaded through FxTestSupport and driven by setting their private fields and calling their
 * handlers by name on the FX thread. The first test restores the current lawyer and the currency
 * afterwards, and the second undoes its updates by rolling back its transaction.
 */
package com.example.demo;

import com.example.demo.dao.impl.LawyerDAOImpl;
import com.example.demo.model.Lawyer;
import com.example.demo.utilities.AppSettings;
import com.example.demo.utilities.AuthService;
import com.example.demo.utilities.DatabaseManager;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import static com.example.demo.TestAccess.call;
import static com.example.demo.TestAccess.field;
import static com.example.demo.TestAccess.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Login enabled: first setup registers the first lawyer, then the login screen checks the password. */
class LoginTest {

    @Test
    void firstSetupRegistersLawyerThenLoginAcceptsRightPasswordOnly() throws Exception {
        Probe.db(); // HelloApplication.start does this when login is enabled
        Lawyer before = AuthService.getCurrentLawyer();
        String currency = AppSettings.getCurrency();
        // The nanoTime suffix gives each run a fresh username, so setup never hits a taken one.
        String user = "setup" + System.nanoTime();
        try {
            FirstSetupController setup = FxTestSupport.load("first-setup.fxml");
            // One controller is reused for each case in turn: a username under 3 characters, a
            // password under 6, mismatched confirmation, and finally a valid form that must show
            // no error.
            assertEquals("اسم المستخدم يجب أن يكون 3 أحرف على الأقل", setupError(setup, "ab", "secret1", "secret1"));
            assertEquals("كلمة المرور يجب أن تكون 6 أحرف على الأقل", setupError(setup, user, "12345", "12345"));
            assertEquals("كلمتا المرور غير متطابقتين", setupError(setup, user, "secret1", "secret2"));
            assertEquals("", setupError(setup, user, "secret1", "secret1"));
            // Success is polled because the save may finish after the FX call returns.
            waitFor(setup::isSetupSuccessful);
            Lawyer saved = LawyerDAOImpl.getInstance().getLawyerByUsername(user);
            assertEquals("ADMIN", saved.getRole());
            // The first account set up becomes an ADMIN, and its password is stored in the form
            // AuthService.isPbkdf2Hash accepts.
            assertTrue(AuthService.isPbkdf2Hash(saved.getPasswordHash()));

            LoginController login = FxTestSupport.load("login.fxml");
            Label error = field(login, "errorLabel");
            login(login, user, "wrong-pass");
            // The error label is polled until visible, since the check may end after handleLogin
            // returns.
            waitFor(() -> error.isVisible());
            assertEquals("اسم المستخدم أو كلمة المرور غير صحيحة", error.getText());
            assertFalse(login.isLoginSuccessful());
            login(login, user, "secret1");
            waitFor(login::isLoginSuccessful);
            // A right password logs in and makes the new user the current lawyer.
            assertEquals(user, AuthService.getCurrentLawyer().getUsername());
        } finally {
            // The lawyer and currency read before the try are put back, so later tests see them
            // unchanged.
            AuthService.setCurrentLawyer(before);
            AppSettings.setCurrency(currency);
        }
    }

    @Test
    void lawyersWithoutUsernameAndPasswordLeaveFirstSetupOpen() throws Exception {
        Probe.db();
        // in a rolled-back transaction, so the other tests' lawyers stay: only a name, as imported lawsuits' lawyer names arrive
        DatabaseManager.beginTransaction();
        try {
            // Inside the transaction, every lawyer loses both username and password hash.
            Probe.exec("UPDATE lawyers SET username = NULL, password_hash = NULL");
            // Adds a name-only lawyer; INSERT OR IGNORE skips the insert instead of failing when
            // it would break a constraint.
            Probe.exec("INSERT OR IGNORE INTO lawyers (name, is_active, role, created_date) VALUES ('مكتب المحاماة', 1, 'LAWYER', ?)",
                    System.currentTimeMillis());
            assertFalse(AuthService.hasAnyLawyer()); // HelloApplication then shows first setup, not login
            // A single lawyer with both a username and a hash is enough for hasAnyLawyer to return
            // true.
            Probe.exec("UPDATE lawyers SET username = 'office', password_hash = 'hash' WHERE name = 'مكتب المحاماة'");
            assertTrue(AuthService.hasAnyLawyer());
        } finally {
            // The rollback restores every lawyer's credentials, even when an assertion fails.
            DatabaseManager.rollbackTransaction();
        }
    }

    /** Fills the setup form, presses save, and answers the error shown ("" when none). */
    private static String setupError(FirstSetupController c, String user, String pass, String confirm) {
        return FxTestSupport.onFx(() -> {
            // A new Stage is given before each save, and the handler runs in the same FX call, so
            // the error label read next reflects this save alone.
            c.setStage(new Stage());
            ((TextField) field(c, "nameField")).setText("محامٍ تجريبي");
            ((TextField) field(c, "usernameField")).setText(user);
            ((TextField) field(c, "passwordField")).setText(pass);
            ((TextField) field(c, "confirmPasswordField")).setText(confirm);
            call(c, "handleSave");
            Label error = field(c, "errorLabel");
            return error.isVisible() ? error.getText() : "";
        });
    }

    private static void login(LoginController c, String user, String pass) {
        FxTestSupport.onFx(() -> {
            // A new Stage is set before each login; the outcome is checked by the caller through
            // the error label or isLoginSuccessful.
            c.setStage(new Stage());
            ((TextField) field(c, "usernameField")).setText(user);
            ((TextField) field(c, "passwordField")).setText(pass);
            call(c, "handleLogin");
            return null;
        });
    }
}
