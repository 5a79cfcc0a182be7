/*
 * Exercises the companies feature end to end against a real database and live JavaFX controls.
 * Fixtures are inserted directly with LegalDAOImpl or SQL, screens are loaded and hosted through
 * the Probe, FxTestSupport and TestAccess helpers, controls are driven on the FX thread by fx:id
 * or private field name, and results are checked with SQL counts and values. Private fields and
 * handlers are reached by name through TestAccess, so renaming a controller field or method breaks
 * these tests at run time, not at compile time. Each test builds its names from Probe.uniq and
 * filters its queries by those names.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Company;
import com.example.demo.model.Partner;
import javafx.collections.ObservableList;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Companies: establishment and commercial register forms, the companies list, edit, delete, expiry colour. */
class CompaniesTest {

    /**
     * One DAO shared by the class and used only by companies(), which writes fixtures straight to
     * the database without going through any form.
     */
    private static final LegalDAOImpl dao = new LegalDAOImpl();

    /**
     * Runs once before any test, so Probe.db() is called before any DAO call or SQL query below
     * touches the database.
     */
    @BeforeAll
    static void database() throws Exception {
        Probe.db();
    }

    /** Opens the given form from the client's detail pane and returns the window showing it. */
    private static Parent formFromClient(int clientId, String name, String handler) {
        // The client is opened by name, not by id, so the name passed in must be the one the
        // client was created with.
        ClientsListController c = Probe.openClient(name);
        // The stage is kept because the form is later read from this stage's scene root, so the
        // handler is expected to show its form in the same stage.
        Stage stage = Probe.host(TestAccess.field(c, "rootPane"));
        TestAccess.callOnFx(c, handler);
        // Gives the FX thread 300 ms to build the form before the scene root is taken.
        FxTestSupport.settle(300);
        return stage.getScene().getRoot();
    }

    /** A client with one establishment (one partner) and one commercial register, all named after prefix. */
    private static int[] companies(String prefix) throws Exception {
        // The client name is the prefix plus a fixed suffix, and the list test checks the client
        // label against exactly that text.
        int clientId = Probe.client(prefix + " موكل");
        Company est = new Company(clientId, "تأسيس شركة");
        est.setProposedName(prefix + " تأسيس");
        est.setMainActivity("مقاولات");
        // addCompany returns the new id, which the partner needs as its company id and which the
        // caller gets back.
        int estId = dao.addCompany(est);
        Partner partner = new Partner();
        partner.setCompanyId(estId);
        partner.setName("شريك");
        partner.setSharePercentage(50);
        dao.addPartner(partner);
        Company reg = new Company(clientId, "سجل تجاري");
        reg.setProposedName(prefix + " سجل");
        // The register number is built from the prefix's hashCode, so a prefix hashing to 12345
        // gives CR-12345 and a negative hash gives CR- followed by a minus sign.
        reg.setCommercialRegisterNumber("CR-" + prefix.hashCode());
        // The expiry is set a year ahead so the register is not already expired.
        reg.setRegisterExpiryDate(LocalDate.now().plusYears(1));
        // Returns {establishmentId, registerId}, which is why tests use [0] for the establishment
        // and [1] for the register.
        return new int[]{estId, dao.addCompany(reg)};
    }

    /** Opens the companies list filtered to one type and name, with its single row selected. */
    private static CompaniesListViewController select(String text, String type) {
        CompaniesListViewController c = FxTestSupport.load("/com/example/demo/companies-listview.fxml");
        // Taken before filtering because it is the list the controller narrows, and the wait below
        // polls its size.
        ObservableList<Company> shown = TestAccess.field(c, "displayedCompanies");
        Probe.host(TestAccess.field(c, "rootPane"));
        // Waits until allCompanies is non-empty, so the filter below runs over loaded data and not
        // over an empty list.
        TestAccess.waitFor(() -> !TestAccess.<java.util.List<?>>field(c, "allCompanies").isEmpty());
        FxTestSupport.onFx(() -> {
            TestAccess.<TextField>field(c, "searchField").setText(text);
            TestAccess.<ComboBox<String>>field(c, "typeFilterCombo").setValue(type);
        });
        // Needs exactly one match: a search text matching several companies or none never
        // satisfies this wait, so no wrong row gets selected.
        TestAccess.waitFor(() -> shown.size() == 1);
        // With row 0 selected, the callers read the detail labels or fire edit and delete against
        // this company.
        FxTestSupport.onFx(() -> TestAccess.<ListView<Company>>field(c, "companiesListView").getSelectionModel().select(0));
        return c;
    }

    @Test
    void addEstablishmentRefusesMissingNameAndSavesCompanyForClient() {
        String name = Probe.uniq("موكل تأسيس");
        int clientId = Probe.client(name);
        Parent form = formFromClient(clientId, name, "handleAddCompanyEstablishment");
        // Clears earlier dialog text so the assertion sees only what this save produces.
        FxTestSupport.clearDialogs();
        // The first save runs with the proposed name still empty and must be refused.
        Probe.save(form);
        assertTrue(FxTestSupport.allDialogText().contains("يرجى إدخال اسم الشركة المقترح"));

        String company = Probe.uniq("شركة");
        FxTestSupport.onFx(() -> {
            ((TextField) form.lookup("#proposedNameField")).setText(company);
            ((ComboBox<String>) form.lookup("#legalFormCombo")).setValue("شركة مساهمة");
            ((TextField) form.lookup("#mainActivityField")).setText("تجارة");
            ((TextField) form.lookup("#capitalField")).setText("5000");
        });
        // This second save on the same form now has every field filled.
        Probe.save(form);
        // The capital typed as the text 5000 must be stored as a number equal to 5000, and the
        // company type comes from the establishment handler, since no field here sets it.
        assertEquals(1, Probe.count("SELECT COUNT(*) FROM companies WHERE client_id = ? AND proposed_name = ? AND company_type = 'تأسيس شركة' AND capital = 5000", clientId, company));
    }

    @Test
    void addCommercialRegisterRefusesMissingOrBackwardDatesAndSavesRegister() {
        String name = Probe.uniq("موكل سجل");
        int clientId = Probe.client(name);
        Parent form = formFromClient(clientId, name, "handleAddCommercialRegister");
        String number = Probe.uniq("CR");
        FxTestSupport.clearDialogs();
        FxTestSupport.onFx(() -> ((TextField) form.lookup("#registerNumberField")).setText(number));
        // Only the number is set and both dates are empty, so the save is refused for the missing
        // expiry date.
        Probe.save(form);
        assertTrue(FxTestSupport.allDialogText().contains("يرجى إدخال تاريخ انتهاء السجل"));
        // The expiry is set one day before the issue date to trigger the date-order refusal.
        FxTestSupport.onFx(() -> {
            ((DatePicker) form.lookup("#registerIssueDatePicker")).setValue(LocalDate.now());
            ((DatePicker) form.lookup("#registerExpiryDatePicker")).setValue(LocalDate.now().minusDays(1));
        });
        Probe.save(form);
        assertTrue(FxTestSupport.allDialogText().contains("لا يمكن أن يكون قبل تاريخ الإصدار"));
        // Neither refused save wrote a row with this number.
        assertEquals(0, Probe.count("SELECT COUNT(*) FROM companies WHERE commercial_register_number = ?", number));

        FxTestSupport.onFx(() -> ((DatePicker) form.lookup("#registerExpiryDatePicker")).setValue(LocalDate.now().plusYears(2)));
        Probe.save(form);
        // Expects the column to hold the date as the ISO text LocalDate.toString gives, in
        // yyyy-MM-dd form, two years from today.
        assertEquals(LocalDate.now().plusYears(2).toString(), Probe.value(
                "SELECT register_expiry_date FROM companies WHERE client_id = ? AND commercial_register_number = ? AND company_type = 'سجل تجاري'",
                clientId, number));
    }

    @Test
    void listFiltersByTextAndTypeAndShowsDetailsWithPartners() throws Exception {
        String prefix = Probe.uniq("قائمة");
        companies(prefix);
        // Both fixture companies share the prefix, so only the type filter leaves the register as
        // the single row.
        CompaniesListViewController reg = select(prefix, "سجل تجاري");
        FxTestSupport.onFx(() -> {
            assertEquals(prefix + " سجل", TestAccess.<Label>field(reg, "companyNameLabel").getText());
            assertEquals("الموكل: " + prefix + " موكل", TestAccess.<Label>field(reg, "clientNameLabel").getText());
        });
        CompaniesListViewController est = select(prefix, "تأسيس شركة");
        // The single partner added by companies() shows as a count in parentheses.
        FxTestSupport.onFx(() -> assertEquals("(1)", TestAccess.<Label>field(est, "partnersCountLabel").getText()));
    }

    @Test
    void editFromListOpensFilledFormAndUpdatesCompanyKeepingPartners() throws Exception {
        String prefix = Probe.uniq("تعديل");
        int estId = companies(prefix)[0];
        // The prefix plus the establishment suffix narrows the list to the establishment, with the
        // type filter left on all types.
        CompaniesListViewController c = select(prefix + " تأسيس", "الكل");
        // The window is taken before edit fires because the edit form is then read from this
        // stage's scene root.
        Stage stage = (Stage) FxTestSupport.onFx(() -> TestAccess.<Button>field(c, "editButton").getScene().getWindow());
        // Sets the optional text columns to empty strings before editing, so the form opens and
        // saves with those values empty.
        Probe.exec("UPDATE companies SET purpose = '', headquarters = '', governorate = '', city = '', manager_name = '',"
                + " manager_national_id = '', manager_phone = '', manager_email = '', notes = '' WHERE id = ?", estId);
        FxTestSupport.onFx(() -> TestAccess.<Button>field(c, "editButton").fire());
        FxTestSupport.settle(300);
        Parent form = stage.getScene().getRoot();
        FxTestSupport.onFx(() -> {
            assertEquals(prefix + " تأسيس", ((TextField) form.lookup("#proposedNameField")).getText());
            ((ComboBox<String>) form.lookup("#legalFormCombo")).setValue("شركة تضامنية");
            ((TextField) form.lookup("#mainActivityField")).setText("استيراد");
        });
        Probe.save(form);
        assertEquals("استيراد", Probe.value("SELECT main_activity FROM companies WHERE id = ?", estId));
        // The partner count stays at 1, so updating the company neither drops nor duplicates its
        // partners.
        assertEquals(1, Probe.count("SELECT COUNT(*) FROM partners WHERE company_id = ?", estId));
    }

    @Test
    void deleteFromListRemovesCompanyAndPartners() throws Exception {
        String prefix = Probe.uniq("حذف");
        int estId = companies(prefix)[0];
        CompaniesListViewController c = select(prefix + " تأسيس", "الكل");
        // Switches FxTestSupport to accept dialogs, which the delete needs in order to go through.
        FxTestSupport.acceptDialogs = true;
        FxTestSupport.onFx(() -> TestAccess.<Button>field(c, "deleteButton").fire());
        assertEquals(0, Probe.count("SELECT COUNT(*) FROM companies WHERE id = ?", estId));
        // The company's partners are removed along with it.
        assertEquals(0, Probe.count("SELECT COUNT(*) FROM partners WHERE company_id = ?", estId));
    }

    @Test
    void expiryColourIsDangerWhenPastWarningWithinThirtyDaysElseSuccess() {
        // Created with new rather than from FXML, because only the style method is called.
        ClientsListController c = new ClientsListController();
        LocalDate today = LocalDate.now();
        // Together these assertions fix the boundaries: yesterday gives danger, today and 29 days
        // ahead give warning, and 30 days ahead gives success, so warning covers days 0 through
        // 29.
        assertTrue(TestAccess.<String>callOnFx(c, "getExpiryDateStyle", today.minusDays(1)).contains("danger"));
        assertTrue(TestAccess.<String>callOnFx(c, "getExpiryDateStyle", today).contains("warning"));
        assertTrue(TestAccess.<String>callOnFx(c, "getExpiryDateStyle", today.plusDays(29)).contains("warning"));
        assertTrue(TestAccess.<String>callOnFx(c, "getExpiryDateStyle", today.plusDays(30)).contains("success"));
    }

    @Test
    void editRegisterFromListKeepsItsAttachmentsFolder() throws Exception {
        String prefix = Probe.uniq("مجلد");
        int regId = companies(prefix)[1];
        // Points the register at a folder named after its id, so id 42 gives companies/42.
        Probe.exec("UPDATE companies SET attachments_folder = 'companies/" + regId + "' WHERE id = ?", regId);
        CompaniesListViewController c = select(prefix + " سجل", "الكل");
        Stage stage = (Stage) FxTestSupport.onFx(() -> TestAccess.<Button>field(c, "editButton").getScene().getWindow());
        FxTestSupport.onFx(() -> TestAccess.<Button>field(c, "editButton").fire());
        FxTestSupport.settle(300);
        Parent form = stage.getScene().getRoot();
        FxTestSupport.onFx(() -> ((TextField) form.lookup("#mainActivityField")).setText("تجارة"));
        Probe.save(form);
        assertEquals("تجارة", Probe.value("SELECT main_activity FROM companies WHERE id = ?", regId));
        // The folder value survives an edit that never touches it.
        assertEquals("companies/" + regId, Probe.value("SELECT attachments_folder FROM companies WHERE id = ?", regId));
    }
}
