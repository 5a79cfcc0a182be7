package com.example.demo;

import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Attachment;
import com.example.demo.model.Client;
import com.example.demo.model.Company;
import com.example.demo.model.PowerOfAttorney;
import com.example.demo.utilities.AttachmentSectionController;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;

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
        Probe.host(Probe.<TextField>get(c, "clientNameField"));
        String name = Probe.uniq("موكل جديد");
        FxTestSupport.clearDialogs();
        FxTestSupport.onFx(() -> {
            Probe.<TextField>get(c, "clientPhoneField").setText("01012345678");
            Probe.<TextField>get(c, "clientAddressField").setText("الجيزة");
            Probe.<TextField>get(c, "clientEmailField").setText("not-an-email");
        });
        Probe.call(c, "handleSaveClient", (Object) null);
        FxTestSupport.settle(500);
        assertTrue(FxTestSupport.allDialogText().contains("الرجاء إدخال اسم الموكل"));

        FxTestSupport.onFx(() -> Probe.<TextField>get(c, "clientNameField").setText(name));
        Probe.call(c, "handleSaveClient", (Object) null);
        Probe.until("email refused", () -> FxTestSupport.allDialogText().contains("البريد الإلكتروني غير صحيح"));
        assertEquals(0, Probe.count("SELECT COUNT(*) FROM clients WHERE name = ?", name));

        FxTestSupport.onFx(() -> Probe.<TextField>get(c, "clientEmailField").setText("client@example.com"));
        Probe.call(c, "handleSaveClient", (Object) null);
        Probe.until("client row", () -> Probe.count("SELECT COUNT(*) FROM clients WHERE name = ?", name) == 1);
        assertEquals("client@example.com", Probe.value("SELECT email FROM clients WHERE name = ?", name));
        assertEquals("فرد", Probe.value("SELECT client_type FROM clients WHERE name = ?", name));
    }

    @Test
    void listLoadsPagesOfTwentyAndLiveSearchNarrowsIt() {
        String prefix = Probe.uniq("صفحة");
        for (int i = 0; i < 21; i++) Probe.client(prefix + " #" + i);
        ClientsListController c = FxTestSupport.load("/com/example/demo/client-listview.fxml");
        ObservableList<Client> shown = Probe.get(c, "displayedClients");
        Probe.until("first page", () -> !Probe.<Boolean>get(c, "isLoading") && !shown.isEmpty());
        assertEquals(20, shown.size());
        Probe.call(c, "loadMoreClients");
        Probe.until("second page", () -> shown.size() > 20);

        FxTestSupport.onFx(() -> Probe.<TextField>get(c, "searchField").setText(prefix + " #7"));
        Probe.until("search", () -> shown.size() == 1 && shown.get(0).getName().equals(prefix + " #7"));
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
        Probe.until("case card", () -> "1 / 1".equals(Probe.<Label>get(c, "caseCounterLabel").getText()));
        FxTestSupport.onFx(() -> {
            assertEquals("(1)", Probe.<Label>get(c, "poaCountLabel").getText());
            assertEquals("(1)", Probe.<Label>get(c, "companiesCountLabel").getText());
            assertTrue(Probe.shows(Probe.get(c, "companiesContainer"), name + " للتجارة"));
            assertFalse(Probe.shows(Probe.get(c, "clientCasesContainer"), "لا توجد دعاوى"));
        });
    }

    @Test
    void editClientRefusesEmptyNameAndUpdatesRow() {
        String name = Probe.uniq("موكل تعديل");
        int id = Probe.client(name);
        ClientsListController c = Probe.openClient(name);
        Probe.host(Probe.get(c, "rootPane"));
        Probe.call(c, "handleUpdateClient");
        FxTestSupport.settle(300);
        String renamed = name + " المعدل";
        FxTestSupport.onFx(() -> {
            VBox form = Probe.get(c, "formContentContainer");
            TextField nameField = (TextField) form.lookup("#nameField");
            Button save = (Button) form.lookup("#saveButton");
            nameField.setText(" ");
            assertTrue(save.isDisabled());
            nameField.setText(renamed);
            ((TextField) form.lookup("#emailField")).setText("new@example.com");
            save.fire();
        });
        Probe.until("update", () -> renamed.equals(Probe.value("SELECT name FROM clients WHERE id = ?", id)));
        assertEquals("new@example.com", Probe.value("SELECT email FROM clients WHERE id = ?", id));
    }

    @Test
    void deleteClientRemovesRowAndItsLawsuits() {
        String name = Probe.uniq("موكل حذف");
        int id = Probe.client(name);
        Probe.lawsuit(id, "77");
        ClientsListController c = Probe.openClient(name);
        FxTestSupport.acceptDialogs = true;
        Probe.call(c, "handleDeleteClient");
        Probe.until("delete", () -> Probe.count("SELECT COUNT(*) FROM clients WHERE id = ?", id) == 0);
        assertEquals(0, Probe.count("SELECT COUNT(*) FROM lawsuits WHERE client_id = ?", id));
    }

    @Test
    void profileShowsClientWithCountsAndAttachmentSection() throws Exception {
        String name = Probe.uniq("موكل ملف");
        int id = Probe.client(name);
        Probe.lawsuit(id, "9");
        new LegalDAOImpl().addPowerOfAttorney(new PowerOfAttorney("P1", id, 0, LocalDate.now(), "خاص"));
        ClientProfileController p = FxTestSupport.load("/com/example/demo/client-profile-view.fxml");
        FxTestSupport.onFx(() -> p.setClientId(id));
        Probe.until("profile", () -> name.equals(Probe.<Label>get(p, "clientNameLabel").getText()));
        FxTestSupport.onFx(() -> {
            assertEquals("1", Probe.<Label>get(p, "lawsuitsCountLabel").getText());
            assertEquals("1", Probe.<Label>get(p, "poaCountLabel").getText());
            assertEquals(1, Probe.<VBox>get(p, "attachmentComponentHost").getChildren().size());
        });
    }

    @Test
    void attachmentSectionListsAndDeletesClientFile() throws Exception {
        int id = Probe.client(Probe.uniq("موكل مرفقات"));
        File file = Files.writeString(Files.createTempFile("att", ".txt"), "x").toFile();
        Attachment a = new Attachment(file.getName(), file.getPath(), 1, "CLIENT", id);
        new LegalDAOImpl().addAttachment(a);
        AttachmentSectionController s = FxTestSupport.load("/com/example/demo/attachment-section.fxml");
        Probe.call(s, "init", "CLIENT", id, "موكل", null, null, false);
        ObservableList<Attachment> rows = Probe.get(s, "attachmentsList");
        Probe.until("listed", () -> rows.size() == 1);
        Probe.host(Probe.get(s, "rootPane"));
        FxTestSupport.acceptDialogs = true;
        Probe.call(s, "deleteAttachment", rows.get(0));
        Probe.until("deleted", () -> Probe.count("SELECT COUNT(*) FROM attachments WHERE entity_type = 'CLIENT' AND entity_id = ?", id) == 0);
        assertFalse(file.exists());
    }
}
