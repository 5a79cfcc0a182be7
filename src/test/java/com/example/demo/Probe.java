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

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.fail;

/** Small test helper for the record screens: reflection on controllers, windows, buttons and SQL. */
final class Probe {

    private static boolean dbReady;

    private Probe() {
    }

    /** The database the program prepares at start, once per JVM. */
    static synchronized void db() throws Exception {
        if (dbReady) return;
        AppPaths.ensureAppFoldersExist();
        DatabaseManager.initializeDatabaseSchema();
        dbReady = true;
    }

    static String uniq(String prefix) {
        return prefix + " " + Long.toString(System.nanoTime(), 36);
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object target, String name) {
        try {
            for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return (T) f.get(target);
                } catch (NoSuchFieldException ignored) {
                }
            }
            throw new NoSuchFieldException(name);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a (private) method by name and argument count on the FX thread. */
    @SuppressWarnings("unchecked")
    static <T> T call(Object target, String name, Object... args) {
        return FxTestSupport.onFx(() -> (T) invoke(target, name, args));
    }

    static Object invoke(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(target, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Starts a handler that opens a modal window; the test then drives that window. */
    static void start(Object controller, String handler) {
        Platform.runLater(() -> {
            try {
                invoke(controller, handler);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** Puts the node's scene into a shown window, as the program's screens are. */
    static Stage host(Node node) {
        return FxTestSupport.onFx(() -> {
            Stage s = new Stage();
            s.setScene(node.getScene());
            s.show();
            return s;
        });
    }

    /** Waits until the condition, checked on the FX thread, holds. */
    static void until(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            if (FxTestSupport.onFx(condition)) return;
            FxTestSupport.settle(100);
        }
        fail("timed out waiting for " + what);
    }

    /** Waits for a shown window that matches and returns it. */
    static Stage window(Predicate<Stage> match) {
        Stage[] found = new Stage[1];
        until("window", () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof Stage s && s.isShowing() && match.test(s)) found[0] = s;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** First button under the node whose text contains the given text. */
    static Button button(Node root, String text) {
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

    static long count(String sql, Object... params) {
        Object v = value(sql, params);
        return v == null ? 0 : ((Number) v).longValue();
    }

    static Object value(String sql, Object... params) {
        try (Connection c = DatabaseManager.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs an INSERT or UPDATE and returns the new row id (0 if none). */
    static int exec(String sql, Object... params) {
        try (Connection c = DatabaseManager.getConnection();
             PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int client(String name) {
        return exec("INSERT INTO clients (name, phone, address, client_type, created_date) VALUES (?, '0100000000', 'القاهرة', 'فرد', ?)",
                name, System.currentTimeMillis());
    }

    static int lawsuit(int clientId, String caseNumber) {
        return exec("INSERT INTO lawsuits (client_id, case_number, case_year, court_name, case_subject) VALUES (?, ?, 2024, 'محكمة القاهرة', 'نزاع')",
                clientId, caseNumber);
    }

    /** Opens the clients list, searches the name and selects the one match, as a user does. */
    static ClientsListController openClient(String name) {
        ClientsListController c = FxTestSupport.load("/com/example/demo/client-listview.fxml");
        ObservableList<Client> shown = Probe.get(c, "displayedClients");
        FxTestSupport.onFx(() -> Probe.<TextField>get(c, "searchField").setText(name));
        Probe.until("search result", () -> shown.size() == 1 && shown.get(0).getName().equals(name));
        FxTestSupport.onFx(() -> Probe.<ListView<Client>>get(c, "clientListView").getSelectionModel().select(0));
        Probe.until("details", () -> name.equals(Probe.<Label>get(c, "clientNameDetailsLabel").getText()));
        return c;
    }
}
