/*
 * Exercises the document library controller against the test database. Most tests seed a client, a
 * lawsuit and an appeal stage through Probe, load the library into a window and call its handlers
 * through TestAccess. They then check both the stored legal_documents or document_templates rows
 * and what the editor, combos and tables show. The library helper waits for the client combo to
 * fill so that no handler runs before loading ends. One test calls the Word export utility
 * directly and opens the file it writes as a zip.
 */
package com.example.demo;

import com.example.demo.model.Client;
import com.example.demo.model.Lawsuit;
import com.example.demo.utilities.LegalDocumentGenerator;
import javafx.collections.ListChangeListener;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.web.HTMLEditor;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Legal documents library: merge a lawsuit's data, save a draft and read it back, delete it, save as a new template. */
class DocumentsTest {

    /**
     * Runs Probe.db once before the first test, so the database the controllers read is prepared
     * before any library is loaded.
     */
    @BeforeAll
    static void database() throws Exception {
        Probe.db();
    }

    /** The library in a window once its clients, lawsuits and drafts have loaded. */
    private static DocumentLibraryController library() {
        DocumentLibraryController c = FxTestSupport.load("/com/example/demo/document-library.fxml");
        Probe.host(TestAccess.field(c, "mainBorderPane"));
        // A filled client combo marks the end of loading. Without this wait a test could look for
        // its lawsuit in an empty combo and set nothing.
        TestAccess.waitFor(() -> !TestAccess.<ComboBox<?>>field(c, "clientComboBox").getItems().isEmpty());
        return c;
    }

    private static HTMLEditor editor(DocumentLibraryController c) {
        return TestAccess.field(c, "htmlEditor");
    }

    /** Writes the text into the editor and picks the lawsuit, which brings its client and first stage. */
    private static void draft(DocumentLibraryController c, String html, int lawsuitId) {
        FxTestSupport.onFx(() -> {
            editor(c).setHtmlText(html);
            ComboBox<Lawsuit> box = TestAccess.field(c, "lawsuitComboBox");
            // ifPresent leaves the combo unchanged when the id is not among the loaded lawsuits,
            // so such a case surfaces only as a failed wait or assertion later.
            box.getItems().stream().filter(l -> l.getId() == lawsuitId).findFirst().ifPresent(box::setValue);
        });
    }

    /**
     * Seeds a client and lawsuit, then one live APPEAL stage whose case number is the lawsuit's
     * plus a suffix letter, with its own court. A merge can then show whether a value came from
     * the stage or from the lawsuit.
     */
    private static int lawsuitWithStage(String client, String caseNumber) {
        int lawsuitId = Probe.lawsuit(Probe.client(client), caseNumber);
        Probe.exec("INSERT INTO litigation_stages (lawsuit_id, stage_type, case_number, case_year, court_name, status, is_deleted) "
                + "VALUES (?, 'APPEAL', ?, 2025, 'محكمة الاستئناف', 'جارية', 0)", lawsuitId, caseNumber + "س");
        return lawsuitId;
    }

    @Test
    void mergeFillsThePlaceholdersFromTheClientLawsuitAndStage() {
        String name = Probe.uniq("موكل مستند");
        String caseNumber = Probe.uniq("ق");
        int lawsuitId = lawsuitWithStage(name, caseNumber);
        DocumentLibraryController c = library();
        draft(c, "<p>${clientName} / ${clientPhone} / ${caseNumber} / ${courtName} / ${stageName} / ${stageCaseNumber} / ${stageCourtName}</p>", lawsuitId);
        TestAccess.callOnFx(c, "handleMergeData", (Object) null);
        // The phone and the lawsuit's court are not set in this file, so they must match what the
        // Probe seeding helpers store. The stage's case number is the lawsuit's plus the suffix
        // added in lawsuitWithStage.
        String merged = name + " / 0100000000 / " + caseNumber + " / محكمة القاهرة / الاستئناف / " + caseNumber + "س / محكمة الاستئناف";
        // Polls instead of asserting at once, because the merged HTML may reach the editor after
        // handleMergeData returns.
        TestAccess.waitFor(() -> editor(c).getHtmlText().contains(merged));
    }

    @Test
    void savedDraftReadsBackInTheLibraryAndDeleteRemovesIt() {
        String name = Probe.uniq("موكل مسودة");
        int lawsuitId = lawsuitWithStage(name, Probe.uniq("ق"));
        String title = Probe.uniq("مذكرة دفاع");
        DocumentLibraryController c = library();
        draft(c, "<p>نص المسودة</p>", lawsuitId);
        FxTestSupport.onFx(() -> TestAccess.<TextField>field(c, "documentTitleField").setText(title));
        TestAccess.callOnFx(c, "handleSaveDraft", (Object) null);
        // The join also requires the draft's stage to belong to the same lawsuit, not merely to be
        // some stage id. Exactly one matching row is expected.
        assertEquals(1L, Probe.count("SELECT COUNT(*) FROM legal_documents d JOIN litigation_stages s ON s.id = d.stage_id "
                + "WHERE d.title = ? AND d.lawsuit_id = ? AND s.lawsuit_id = ? AND d.html_content LIKE '%نص المسودة%'", title, lawsuitId, lawsuitId));

        // A second, fresh controller reads the draft back from the database, so the check covers
        // the stored copy and not the first window's state.
        DocumentLibraryController again = library();
        TableView<Map<String, Object>> table = TestAccess.field(again, "documentsTable");
        // Selecting the row is what loads it into the editor. If the title is missing nothing is
        // selected, and the wait below times out.
        FxTestSupport.onFx(() -> table.getItems().stream().filter(d -> title.equals(d.get("title"))).findFirst()
                .ifPresent(table.getSelectionModel()::select));
        // All four must hold at once: the content, the title, and the lawsuit and client combos
        // restored from the stored ids.
        TestAccess.waitFor(() -> editor(again).getHtmlText().contains("نص المسودة")
                && title.equals(TestAccess.<TextField>field(again, "documentTitleField").getText())
                && TestAccess.<ComboBox<Lawsuit>>field(again, "lawsuitComboBox").getValue().getId() == lawsuitId
                && name.equals(TestAccess.<ComboBox<Client>>field(again, "clientComboBox").getValue().getName()));

        TestAccess.callOnFx(again, "handleDeleteDocument", (Object) null);
        assertEquals(0L, Probe.count("SELECT COUNT(*) FROM legal_documents WHERE title = ?", title));
        // The row must also leave the table of this second controller, not only the database.
        assertTrue(FxTestSupport.onFx(() -> table.getItems().stream().noneMatch(d -> title.equals(d.get("title")))));
    }

    @Test
    void resavingADraftStoresTheLawsuitClientAndStagePickedAfterTheFirstSave() {
        int lawsuitId = lawsuitWithStage(Probe.uniq("موكل إعادة حفظ"), Probe.uniq("ق"));
        String title = Probe.uniq("صحيفة دعوى");
        DocumentLibraryController c = library();
        FxTestSupport.onFx(() -> {
            TestAccess.<TextField>field(c, "documentTitleField").setText(title);
            editor(c).setHtmlText("<p>نص الصحيفة</p>");
        });
        // This first save has no lawsuit picked. The draft call then picks one, and the second
        // save must attach lawsuit, client and stage to that same document.
        TestAccess.callOnFx(c, "handleSaveDraft", (Object) null);
        draft(c, "<p>نص الصحيفة</p>", lawsuitId);
        TestAccess.callOnFx(c, "handleSaveDraft", (Object) null);
        // Matches only if the stored lawsuit, the stage's lawsuit and the client all agree with
        // the lawsuit picked after the first save.
        assertEquals(1L, Probe.count("SELECT COUNT(*) FROM legal_documents d JOIN litigation_stages s ON s.id = d.stage_id JOIN lawsuits l ON l.id = d.lawsuit_id "
                + "WHERE d.title = ? AND d.lawsuit_id = ? AND s.lawsuit_id = ? AND d.client_id = l.client_id", title, lawsuitId, lawsuitId));
    }

    @Test
    void wordExportIsAWordPackageWhoseDocumentCarriesTheText() throws Exception {
        String text = Probe.uniq("نص المذكرة");
        // Includes a head style block. This shows that the body text still lands whole inside a
        // single preserved w:t run of word/document.xml.
        File docx = LegalDocumentGenerator.saveAsDocx("<html><head><style>p { color: red; }</style></head><body><p>" + text + "</p></body></html>", "مذكرة");
        try (ZipFile zip = new ZipFile(docx)) {
            // These two entries are required parts of any Office Open XML package, so their
            // presence is the check that the zip is a Word package.
            assertTrue(zip.getEntry("[Content_Types].xml") != null && zip.getEntry("_rels/.rels") != null);
            String document = new String(zip.getInputStream(zip.getEntry("word/document.xml")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(document.contains("<w:t xml:space=\"preserve\">" + text + "</w:t>"), document);
        }
    }

    @Test
    void saveAsNewTemplateStoresTheEditorTextUnderTheGivenName() {
        String name = Probe.uniq("قالب إنذار");
        DocumentLibraryController c = library();
        FxTestSupport.onFx(() -> editor(c).setHtmlText("<p>إنذار إلى ${clientName}</p>"));
        // The name is typed into the name dialog as it opens; the dialog is then answered with OK.
        ListChangeListener<Window> typeName = change -> Window.getWindows().forEach(w -> {
            // Every change to the window list rescans all windows, so the field is filled
            // whichever window turns out to hold the dialog. The selector matches only a
            // TextInputDialog's text field.
            if (w.getScene() != null && w.getScene().lookup(".text-input-dialog .text-field") instanceof TextField field) field.setText(name);
        });
        FxTestSupport.onFx(() -> Window.getWindows().addListener(typeName));
        TestAccess.callOnFx(c, "handleSaveNewCustomTemplate", (Object) null);
        // Removed once the handler returns, so that dialogs opened by later tests are not filled
        // with this name.
        FxTestSupport.onFx(() -> Window.getWindows().removeListener(typeName));
        // The template just saved is expected to be the selected item in the templates list.
        assertEquals(name, FxTestSupport.onFx(() -> TestAccess.<ListView<DocumentLibraryController.TemplateItem>>field(c, "templatesListView")
                .getSelectionModel().getSelectedItem().getName()));
        assertTrue(((String) Probe.value("SELECT html_content FROM document_templates WHERE name = ? AND is_custom = 1", name))
                .contains("إنذار إلى ${clientName}"));
    }
}
