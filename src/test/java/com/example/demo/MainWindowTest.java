/*
 * Drives the main window end to end on the JavaFX thread. Each test builds a fresh stage through
 * showMain and finds controls by id or through reflective field access. It then waits for the
 * resulting scene swap, window, dialog text or state change, and closes the stage in a finally
 * block. The lawsuit inserted once in lawsuit() carries a code that differs on each run, so the
 * header search can expect exactly one match even when earlier runs left rows in the same
 * database.
 */
package com.example.demo;

import com.example.demo.utilities.AppSettings;
import com.example.demo.utilities.ThemeManager;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.example.demo.TestAccess.call;
import static com.example.demo.TestAccess.field;
import static com.example.demo.TestAccess.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The main window: navigation buttons, header live search, file-number search, theme toggle, back from the archive, the tour's box. */
class MainWindowTest {

    /**
     * Suffixing the nanosecond clock makes the code differ between runs, which the one-result wait
     * in the header search test depends on.
     */
    private static final String CODE = "MW-" + System.nanoTime();
    /**
     * Id returned by the insert in lawsuit(); the search result's lawsuit and the details window
     * title are both checked against it.
     */
    private static int lawsuitId;

    @BeforeAll
    static void lawsuit() throws Exception {
        // The schema must exist before the insert; Probe.db() prepares it at most once per JVM.
        Probe.db();
        // The client row is created first and its generated id becomes client_id; the case number
        // and year are literals, so only case_code makes this row unique.
        lawsuitId = Probe.exec("INSERT INTO lawsuits(client_id, case_code, case_number, case_year) VALUES(?,?,'1',2024)",
                Probe.client("موكل البحث"), CODE);
    }

    @Test
    void navigationButtonsOpenTheirScreens() throws Exception {
        // Each button gets its own newly shown main window, because opening a screen swaps the
        // stage's scene and the old main scene would no longer be on screen to fire from.
        for (String button : new String[]{"#clientsList", "#calendarButton", "#documentLibraryButton"}) {
            // Cleared per button so the empty-dialog assertion sees only dialogs raised by this
            // button's screen.
            FxTestSupport.clearDialogs();
            Stage stage = showMain();
            Scene main = stage.getScene();
            try {
                FxTestSupport.onFx(() -> ((ButtonBase) main.lookup(button)).fire());
                // Success is the stage moving to another scene; the assertion then requires that
                // no dialog text appeared, using the button id as the failure message.
                waitFor(() -> stage.getScene() != main);
                assertEquals("", FxTestSupport.allDialogText(), button);
            } finally {
                FxTestSupport.onFx(stage::close);
            }
        }
    }

    @Test
    void headerSearchFindsLawsuitByCodeAndFileNumberSearchOpensIt() throws Exception {
        Stage stage = showMain();
        // showMain stores the controller in the stage's user data, which is how the test reaches
        // its private fields.
        HelloController c = (HelloController) stage.getUserData();
        TextField field = field(c, "fileNumberSearchField");
        ListView<?> results = field(c, "searchListView");
        try {
            FxTestSupport.onFx(() -> field.setText(CODE));
            // Setting the text alone triggers the live search; the wait passes only once the list
            // is visible and holds exactly one result.
            waitFor(() -> results.isVisible() && results.getItems().size() == 1);
            assertEquals(lawsuitId, ((HelloController.SearchResult) results.getItems().get(0)).lawsuit().getId());

            // The handler opens the details window for the typed code; details() finds it by the
            // title carrying lawsuitId, and it is closed so it stays out of later window lookups.
            FxTestSupport.onFx(() -> call(c, "handleFileNumberSearch"));
            waitFor(() -> details() != null);
            FxTestSupport.onFx(() -> details().close());

            // Cleared so the following wait can only be met by the message raised for the prefixed
            // code, which matches no lawsuit.
            FxTestSupport.clearDialogs();
            FxTestSupport.onFx(() -> field.setText("لا-يوجد-" + CODE));
            FxTestSupport.onFx(() -> call(c, "handleFileNumberSearch"));
            waitFor(() -> FxTestSupport.allDialogText().contains("لم يتم العثور على قضية"));
        } finally {
            FxTestSupport.onFx(stage::close);
        }
    }

    @Test
    void themeToggleSwitchesThemeAndSavesIt() throws Exception {
        Stage stage = showMain();
        ButtonBase toggle = (ButtonBase) stage.getScene().lookup("#themeToggle");
        // The starting theme is recorded so the loop flips it and then flips it back, leaving the
        // saved setting as it was found.
        boolean wasDark = ThemeManager.isDarkTheme();
        try {
            // Two presses: the expected state is first the opposite of the start, then the start
            // itself. Each press must at once update ThemeManager's flag, the saved AppSettings
            // value ("dark" or "light") and the root's dark-theme style class, since the
            // assertions run without waiting.
            for (boolean dark : new boolean[]{!wasDark, wasDark}) {
                FxTestSupport.onFx(toggle::fire);
                assertEquals(dark, ThemeManager.isDarkTheme());
                assertEquals(dark ? "dark" : "light", AppSettings.getTheme());
                assertEquals(dark, stage.getScene().getRoot().getStyleClass().contains("dark-theme"));
            }
        } finally {
            FxTestSupport.onFx(stage::close);
        }
    }

    @Test
    void archiveScreenGoesBackToTheMainView() throws Exception {
        Stage stage = showMain();
        Scene main = stage.getScene();
        try {
            FxTestSupport.onFx(() -> ((ButtonBase) main.lookup("#archiveLawsuitsButton")).fire());
            // The archive screen replaces the scene; its back button is found by its text, and
            // returning is done once the scene holds a node with the main layout's id.
            waitFor(() -> stage.getScene() != main);
            FxTestSupport.onFx(() -> Probe.button(stage.getScene().getRoot(), "رجوع").fire());
            waitFor(() -> stage.getScene().lookup("#mainBorderPane") != null);
        } finally {
            FxTestSupport.onFx(stage::close);
        }
    }

    @Test
    void tourBoxesTheControlItNames() throws Exception {
        Stage stage = showMain();
        Node poa = stage.getScene().lookup("#poaButton");
        try {
            // The tour is built and started on the FX thread with one step aimed at the POA
            // button. The spotlight rectangle is read reflectively and must become visible with
            // positive width. Both bounds are then taken in scene coordinates, and the rectangle
            // must contain the button's centre point.
            OnboardingManager tour = FxTestSupport.onFx(() -> new OnboardingManager(stage));
            FxTestSupport.onFx(() -> {
                tour.addStep(poa, "التوكيلات", "", "التالي", false, "");
                tour.startTour();
            });
            Rectangle box = field(tour, "spotlightRect");
            waitFor(() -> box.isVisible() && box.getWidth() > 0);
            Bounds target = FxTestSupport.onFx(() -> poa.localToScene(poa.getBoundsInLocal()));
            Bounds drawn = FxTestSupport.onFx(() -> box.localToScene(box.getBoundsInLocal()));
            assertTrue(drawn.contains(target.getCenterX(), target.getCenterY()), drawn + " should box " + target);
        } finally {
            FxTestSupport.onFx(stage::close);
        }
    }

    /**
     * Scans every open window for the details stage whose title ends with this lawsuit's id;
     * returns null while none is showing, which callers poll through waitFor.
     */
    private static Stage details() {
        return Window.getWindows().stream().filter(w -> w instanceof Stage s && ("تفاصيل القضية #" + lawsuitId).equals(s.getTitle()))
                .map(w -> (Stage) w).findFirst().orElse(null);
    }

    /** Loads main-view.fxml as HelloApplication does and shows it; the controller rides in the stage's user data. */
    private static Stage showMain() throws Exception {
        // The controller is loaded first, and the scene already attached to its injected root is
        // moved into a new stage; the theme is applied before show so its style classes are in
        // place when the window appears.
        HelloController c = FxTestSupport.load("main-view.fxml");
        BorderPane root = field(c, "mainBorderPane");
        Stage stage = FxTestSupport.onFx(() -> {
            Stage s = new Stage();
            s.setUserData(c);
            s.setScene(root.getScene());
            ThemeManager.applyTheme(s.getScene());
            s.show();
            return s;
        });
        FxTestSupport.settle(500); // initialize() finishes its set-up (toggle state, live search) on later pulses
        return stage;
    }
}
