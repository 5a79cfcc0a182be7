package com.example.demo;

import com.example.demo.utilities.AppPaths;
import com.example.demo.utilities.DatabaseManager;
import com.example.demo.model.Client;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import javafx.scene.Scene;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Small test helper: the database with its rows, windows, buttons and written PDFs. */
public final class Probe {

    /**
     * Set only after both setup steps succeed, so a setup that throws is tried again on the next
     * call.
     */
    private static boolean dbReady;

    private Probe() {
    }

    /** The database the program prepares at start, once per JVM. */
    public static synchronized void db() throws Exception {
        // Holding the class lock keeps tests on other threads from running the setup twice.
        if (dbReady) return;
        AppPaths.ensureAppFoldersExist();
        DatabaseManager.initializeDatabaseSchema();
        dbReady = true;
    }

    static String uniq(String prefix) {
        // The nanoTime suffix in base 36 keeps names short and unlikely to repeat; for example
        // nanoTime 1,000,000 turns uniq("x") into "x lfls".
        return prefix + " " + Long.toString(System.nanoTime(), 36);
    }

    /** Runs the handler on the FX thread without waiting for it, so the modal window it opens can be driven. */
    static void start(Object target, String handler, Object... args) {
        FxTestSupport.startToolkit();
        // The handler is posted rather than waited on, because a handler that opens a modal window
        // blocks until that window closes, and the test must drive that window meanwhile.
        Platform.runLater(() -> TestAccess.call(target, handler, args));
    }

    /** Puts the node's scene into a shown window, as the program's screens are. */
    static Stage host(Node node) {
        return FxTestSupport.onFx(() -> {
            Stage s = new Stage();
            // The node must already belong to a scene; that scene is moved into the new stage.
            s.setScene(node.getScene());
            s.show();
            return s;
        });
    }

    /** Waits for a shown window that matches and returns it. */
    static Stage window(Predicate<Stage> match) {
        // The array lets the lambda record the match. The loop does not stop early, so the last
        // matching window in the list is the one returned.
        Stage[] found = new Stage[1];
        TestAccess.waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof Stage s && s.isShowing() && match.test(s)) found[0] = s;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** First button under the node whose text contains the given text. */
    static Button button(Node root, String text) {
        // Searches depth-first, checking a node before its children. Returns null when no button
        // matches.
        if (root instanceof Button b && b.getText() != null && b.getText().contains(text)) return b;
        if (root instanceof Parent p) {
            for (Node child : p.getChildrenUnmodifiable()) {
                Button b = button(child, text);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** Whether some labelled node under the root shows text containing the given text. */
    static boolean shows(Node root, String text) {
        if (root instanceof Labeled l && l.getText() != null && l.getText().contains(text)) return true;
        if (root instanceof Parent p) {
            for (Node child : p.getChildrenUnmodifiable()) if (shows(child, text)) return true;
        }
        return false;
    }

    /** Presses the form's save button, answering the alerts it opens. */
    static void save(Node form) {
        // The form must hold a Button with id saveButton.
        FxTestSupport.onFx(() -> ((Button) form.lookup("#saveButton")).fire());
    }

    /**
     * Call on the FX thread: once a shown window holds a node matching the selector (tried on every
     * later pulse until the deadline), acts on its scene. Lets a test drive a modal window whose
     * handler is still waiting.
     */
    static void whenShown(String selector, long deadline, Consumer<Scene> act) {
        // The method posts itself again instead of blocking, so the FX thread keeps running pulses
        // and any nested modal loop. act runs at most once. When the deadline passes, the method
        // stops without acting.
        Platform.runLater(() -> Window.getWindows().stream()
                .filter(w -> w.isShowing() && w.getScene().lookup(selector) != null).findFirst()
                .ifPresentOrElse(w -> act.accept(w.getScene()),
                        () -> { if (System.currentTimeMillis() < deadline) whenShown(selector, deadline, act); }));
    }

    /** The text of every page of a written PDF. */
    public static String pdfText(File pdf) throws Exception {
        // An empty or missing file fails here with a clear message rather than inside the PDF
        // reader.
        assertTrue(pdf.isFile() && Files.size(pdf.toPath()) > 0, pdf + " not written");
        try (PdfReader reader = new PdfReader(pdf.getPath())) {
            PdfTextExtractor extractor = new PdfTextExtractor(reader);
            StringBuilder sb = new StringBuilder();
            // PDF pages are numbered from 1.
            for (int p = 1; p <= reader.getNumberOfPages(); p++) sb.append(extractor.getTextFromPage(p)).append('\n');
            return sb.toString();
        }
    }

    public static long count(String sql, Object... params) {
        Object v = value(sql, params);
        // Both "no row" and SQL NULL count as 0.
        return v == null ? 0 : ((Number) v).longValue();
    }

    public static Object value(String sql, Object... params) {
        try (Connection c = DatabaseManager.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            // JDBC parameters are numbered from 1.
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        } catch (Exception e) {
            // Checked exceptions are wrapped so these helpers can be called inside lambdas.
            throw new RuntimeException(e);
        }
    }

    /** Runs an INSERT or UPDATE and returns the new row id (0 if none). */
    public static int exec(String sql, Object... params) {
        try (Connection c = DatabaseManager.getConnection();
             PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                // Returns 0 when the statement produced no generated key, as with an UPDATE.
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The first column of every row, as text. */
    static List<String> column(String sql, Object... params) {
        try (Connection c = DatabaseManager.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            List<String> out = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(rs.getString(1));
            }
            return out;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static int client(String name) {
        // created_date is stored as epoch milliseconds.
        return exec("INSERT INTO clients (name, phone, address, client_type, created_date) VALUES (?, '0100000000', 'القاهرة', 'فرد', ?)",
                name, System.currentTimeMillis());
    }

    static int lawsuit(int clientId, String caseNumber) {
        return exec("INSERT INTO lawsuits (client_id, case_number, case_year, court_name, case_subject) VALUES (?, ?, 2024, 'محكمة القاهرة', 'نزاع')",
                clientId, caseNumber);
    }

    static int lawyer(String name, String username) {
        return exec("INSERT INTO lawyers (name, phone, username, password_hash, is_active, created_date) VALUES (?, '0100', ?, 'hash', 1, ?)",
                name, username, System.currentTimeMillis());
    }

    /** Opens the clients list, searches the name and selects the one match, as a user does. */
    static ClientsListController openClient(String name) {
        ClientsListController c = FxTestSupport.load("/com/example/demo/client-listview.fxml");
        // The controller's live list is used, so the wait below sees the search filter take
        // effect.
        ObservableList<Client> shown = TestAccess.field(c, "displayedClients");
        FxTestSupport.onFx(() -> TestAccess.<TextField>field(c, "searchField").setText(name));
        // The name must be unique among clients, or this wait never holds. One match makes
        // select(0) pick that client.
        TestAccess.waitFor(() -> shown.size() == 1 && shown.get(0).getName().equals(name));
        FxTestSupport.onFx(() -> TestAccess.<ListView<Client>>field(c, "clientListView").getSelectionModel().select(0));
        // Waits until the details pane shows the chosen client.
        TestAccess.waitFor(() -> name.equals(TestAccess.<Label>field(c, "clientNameDetailsLabel").getText()));
        return c;
    }
}
