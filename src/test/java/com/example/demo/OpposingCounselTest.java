/*
 * Exercises opposing counsel in two places: the add-litigants step of the lawsuit form and the
 * counsel directory. The first test stays on one form controller and checks, in order, the
 * empty-name refusal, a save that shows a card and sets the controller's current counsel, and a
 * confirmed delete that clears both. The second test seeds rows through counsel(), then checks the
 * directory's search, details pane and refresh, and the empty state.
 */
package com.example.demo;

import com.example.demo.model.OpposingCounsel;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Opposing counsel: add and delete in the lawsuit's litigants step; the directory's search, details and refresh. */
class OpposingCounselTest {

    @BeforeAll
    static void database() throws Exception {
        Probe.db();
    }

    /**
     * Each call creates its own client and lawsuit, so two calls with the same name give one
     * counsel name linked to two lawsuits, which the refresh check expects to see counted as 2.
     */
    private static void counsel(String name, String caseNumber) {
        int lawsuitId = Probe.lawsuit(Probe.client(Probe.uniq("موكل")), caseNumber);
        Probe.exec("INSERT INTO opposing_counsel (lawsuit_id, name, phone, specialization, created_date) VALUES (?, ?, '0120', 'مدني', ?)",
                lawsuitId, name, System.currentTimeMillis());
    }

    @Test
    void addInLitigantsStepRefusesEmptyNameShowsCardAndDeleteRemovesIt() {
        AddLitigantsController c = FxTestSupport.load("/com/example/demo/add-litigants.fxml");
        // The form's scene is hosted in a shown window, reached through the back button's scene,
        // before the add form is opened.
        Probe.host(TestAccess.field(c, "backButton"));
        FxTestSupport.settle(300);
        TestAccess.callOnFx(c, "showAddCounselForm");
        VBox form = TestAccess.field(c, "formContentContainer");
        FxTestSupport.clearDialogs();
        // Saved with the name field still empty; the dialog text must then contain the validation
        // message.
        FxTestSupport.onFx(() -> ((Button) form.lookup("#saveButton")).fire());
        FxTestSupport.settle(300);
        assertTrue(FxTestSupport.allDialogText().contains("الرجاء إدخال اسم المحامي"));

        String name = Probe.uniq("محامي خصم");
        FxTestSupport.onFx(() -> {
            ((TextField) form.lookup("#counselNameField")).setText(name);
            ((Button) form.lookup("#saveButton")).fire();
        });
        VBox cards = TestAccess.field(c, "litigantCardsContainer");
        TestAccess.waitFor(() -> Probe.shows(cards, name));
        assertEquals(name, TestAccess.<OpposingCounsel>field(c, "currentOpposingCounsel").getName());

        // Makes the test dialogs confirm, so the delete confirmation proceeds; once the card is
        // gone the controller's current counsel must be null as well.
        FxTestSupport.acceptDialogs = true;
        FxTestSupport.onFx(() -> ((Button) cards.lookup("#deleteButton")).fire());
        TestAccess.waitFor(() -> !Probe.shows(cards, name));
        assertNull(TestAccess.field(c, "currentOpposingCounsel"));
    }

    @Test
    void directorySearchesShowsLinkedLawsuitsAndRefreshes() {
        String name = Probe.uniq("محامي دليل");
        counsel(name, "4242");
        OpposingCounselDirectoryController c = FxTestSupport.load("/com/example/demo/opposing-counsel-directory.fxml");
        // A filled-in total count label shows the directory has finished its first load.
        TestAccess.waitFor(() -> TestAccess.<Label>field(c, "totalCountLabel").getText().endsWith("محامي خصم"));
        VBox list = TestAccess.field(c, "counselListContainer");
        FxTestSupport.onFx(() -> TestAccess.<TextField>field(c, "searchField").setText(name));
        // Filtering has already happened synchronously by this point, so the list holds exactly
        // one row; its click handler is called directly with a null event, and the details pane
        // must then list the seeded case number with the court name that Probe.lawsuit stores.
        FxTestSupport.onFx(() -> {
            assertEquals(1, list.getChildren().size());
            ((HBox) list.getChildren().get(0)).getOnMouseClicked().handle(null);
        });
        VBox details = TestAccess.field(c, "detailsContent");
        TestAccess.waitFor(() -> Probe.shows(details, "• 4242 — محكمة القاهرة"));

        // A second lawsuit for the same name is added straight to the database; handleRefresh must
        // reload it, still showing one row, now with a lawsuit count of 2.
        counsel(name, "4343");
        TestAccess.callOnFx(c, "handleRefresh");
        TestAccess.waitFor(() -> list.getChildren().size() == 1 && Probe.shows(list, "📊 2 قضية"));
        // Text that matches nothing must empty the list and make the empty-state label visible.
        FxTestSupport.onFx(() -> TestAccess.<TextField>field(c, "searchField").setText(name + " غير موجود"));
        FxTestSupport.onFx(() -> assertTrue(list.getChildren().isEmpty() && TestAccess.<Label>field(c, "emptyState").isVisible()));
    }
}
