/*
 * Tests the attachments library view against files stored through AttachmentService into the
 * attachments folder, using a JUnit temporary directory as the source. Each test writes small text
 * files, opens the library and waits until the controller's loaded list holds their ids, then
 * drives the search field and entity-type combo, reset, single delete or bulk delete. Results are
 * checked in the visible table, in the attachments table rows and on disk. A base-36 tag from
 * System.nanoTime makes the file names unique, so searching for it shows only the current test's
 * files.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Attachment;
import com.example.demo.service.AttachmentService;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** Attachments library: filter and search, delete one, bulk delete. */
class AttachmentsTest {

    /**
     * Static so the static helper and every test share one directory, created once for the class.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void database() throws Exception {
        Probe.db();
    }

    /** Stores a file as the program does (AttachmentService into the attachments folder) and returns it. */
    private static Attachment attach(String fileName, String entityType, int entityId, Integer lawsuitId, String entityName) throws Exception {
        Attachment a = new Attachment();
        a.setFileName(fileName);
        // Each source file holds its own name as content; writeString returns the path, turned
        // into the File the service reads from.
        a.setSourceFile(Files.writeString(dir.resolve(fileName), fileName).toFile());
        // Later steps read getId and getFilePath from the returned object, so they rely on the
        // service having set them on this same instance.
        new AttachmentService(new LegalDAOImpl()).saveAttachmentsForEntity(List.of(a), null, entityType, entityId, lawsuitId, null, entityName);
        return a;
    }

    /** The library in a window, once it has loaded the given attachments. */
    private static AttachmentsViewController library(Attachment... expected) {
        // The view loads its attachments in the background.
        AttachmentsViewController c = FxTestSupport.load("/com/example/demo/attachments-view.fxml");
        Probe.host(TestAccess.field(c, "attachmentsTable"));
        Set<Integer> ids = Arrays.stream(expected).map(Attachment::getId).collect(Collectors.toSet());
        // Polls until every expected id is loaded; the shared database may hold other attachments
        // too, so containment is checked, not equality.
        TestAccess.waitFor(() -> TestAccess.<List<Attachment>>field(c, "allAttachments").stream().map(Attachment::getId)
                .collect(Collectors.toSet()).containsAll(ids));
        return c;
    }

    private static void filter(AttachmentsViewController c, String search, String type) {
        // Both values are set in one FX task, and together they decide which rows the table keeps.
        FxTestSupport.onFx(() -> {
            TestAccess.<TextField>field(c, "searchField").setText(search);
            TestAccess.<ComboBox<String>>field(c, "entityTypeFilterCombo").setValue(type);
        });
    }

    /**
     * Collects the visible file names on the FX thread, so the set reflects the table after
     * filtering.
     */
    private static Set<String> shown(AttachmentsViewController c) {
        return FxTestSupport.onFx(() -> TestAccess.<TableView<Attachment>>field(c, "attachmentsTable").getItems().stream()
                .map(Attachment::getFileName).collect(Collectors.toSet()));
    }

    @Test
    void filterBySearchTextTypeAndCaseNumberThenReset() throws Exception {
        // The tag appears in both file names, so searching it with type الكل matches exactly the
        // two files made here.
        String tag = Long.toString(System.nanoTime(), 36);
        int clientId = Probe.client(Probe.uniq("موكل مرفقات"));
        String caseNumber = Probe.uniq("ق");
        int lawsuitId = Probe.lawsuit(clientId, caseNumber);
        attach("عقد-" + tag + ".txt", "CLIENT", clientId, null, "موكل");
        Attachment pleading = attach("صحيفة-" + tag + ".txt", "LAWSUIT", lawsuitId, lawsuitId, "قضية");
        AttachmentsViewController c = library(pleading);

        filter(c, tag, "الكل");
        assertEquals(Set.of("عقد-" + tag + ".txt", "صحيفة-" + tag + ".txt"), shown(c));
        // The lawsuit type leaves only the pleading, since the contract was attached to the
        // client.
        filter(c, tag, "⚖️ قضية");
        assertEquals(Set.of("صحيفة-" + tag + ".txt"), shown(c));
        // Searching the case number finds the pleading through its lawsuit, because neither file
        // name contains that number.
        filter(c, caseNumber, "الكل");
        assertEquals(Set.of("صحيفة-" + tag + ".txt"), shown(c));
        // After reset, the table must show as many rows as the controller has loaded, so no filter
        // remains.
        TestAccess.callOnFx(c, "handleResetFilters", (Object) null);
        assertEquals(FxTestSupport.onFx(() -> TestAccess.<List<Attachment>>field(c, "allAttachments").size()),
                FxTestSupport.onFx(() -> TestAccess.<TableView<Attachment>>field(c, "attachmentsTable").getItems().size()));
    }

    @Test
    void deleteOneRemovesTheRowAndTheFile() throws Exception {
        int clientId = Probe.client(Probe.uniq("موكل حذف مرفق"));
        Attachment a = attach("حذف-" + System.nanoTime() + ".txt", "CLIENT", clientId, null, "موكل");
        AttachmentsViewController c = library(a);
        TableView<Attachment> table = TestAccess.field(c, "attachmentsTable");
        // Selects the row whose id matches the stored attachment; the delete handler acts on the
        // selection.
        FxTestSupport.onFx(() -> table.getItems().stream().filter(x -> x.getId() == a.getId()).findFirst().ifPresent(table.getSelectionModel()::select));
        TestAccess.callOnFx(c, "handleDetailDelete", (Object) null);
        assertEquals(0L, Probe.count("SELECT COUNT(*) FROM attachments WHERE id = ?", a.getId()));
        // The stored copy at getFilePath must be gone as well as the database row.
        assertFalse(Files.exists(Path.of(a.getFilePath())));
        assertFalse(shown(c).contains(a.getFileName()));
    }

    @Test
    void bulkDeleteRemovesTheSelectedRowsAndFiles() throws Exception {
        String tag = Long.toString(System.nanoTime(), 36);
        int clientId = Probe.client(Probe.uniq("موكل حذف جماعي"));
        Attachment one = attach("أول-" + tag + ".txt", "CLIENT", clientId, null, "موكل");
        Attachment two = attach("ثان-" + tag + ".txt", "CLIENT", clientId, null, "موكل");
        AttachmentsViewController c = library(one, two);
        // Filtering by the tag first leaves just this test's two rows in the table before
        // select-all and bulk delete.
        filter(c, tag, "الكل");
        TestAccess.callOnFx(c, "handleBulkSelectAll", (Object) null);
        TestAccess.callOnFx(c, "handleBulkDelete", (Object) null);
        assertEquals(0L, Probe.count("SELECT COUNT(*) FROM attachments WHERE id IN (?, ?)", one.getId(), two.getId()));
        assertFalse(Files.exists(Path.of(one.getFilePath())) || Files.exists(Path.of(two.getFilePath())));
        // The filter is still active, so an empty table means both rows were removed from the
        // view.
        assertEquals(Set.of(), shown(c));
    }
}
