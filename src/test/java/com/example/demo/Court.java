package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.LitigationStage;
import com.example.demo.model.Attachment;
import com.example.demo.utilities.AppPaths;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;

/**
 * Drives the modal windows the court screens open: a handler is started without waiting (Probe.start),
 * its window is found by title and filled through its fx:ids, and the lawsuit pickers are answered.
 * Unlike FxTestSupport.onFx, fx() answers no dialog, so a picker stays open until it is driven.
 */
final class Court {

    static final LegalDAO DAO = new LegalDAOImpl();

    private Court() {
    }

    /** A lawsuit whose year tops all others (so it heads the pickers' first page) with stages of the given types: {lawsuit, stages...}. */
    static synchronized int[] lawsuit(String caseNumber, String... stageTypes) throws Exception {
        Probe.db();
        int[] ids = new int[stageTypes.length + 1];
        long year = Probe.count("SELECT MAX(COALESCE(MAX(case_year), 0), 3000) + 1 FROM lawsuits");
        ids[0] = Probe.exec("INSERT INTO lawsuits (client_id, case_number, case_year, court_name, case_subject) VALUES (?, ?, ?, 'محكمة الجيزة', 'نزاع')",
                Probe.client(Probe.uniq("موكل")), caseNumber, year);
        for (int i = 0; i < stageTypes.length; i++) {
            ids[i + 1] = Probe.exec("INSERT INTO litigation_stages (lawsuit_id, stage_type, case_number, case_year) VALUES (?, ?, ?, ?)",
                    ids[0], stageTypes[i], caseNumber, year);
        }
        return ids;
    }

    /** Opens the lawsuit's card on the clients screen, runs the card's form opener and chooses the stage in that form. */
    @SuppressWarnings("unchecked")
    static VBox cardForm(String opener, int lawsuitId, int stageId) throws Exception {
        ClientsListController c = Probe.openClient((String) Probe.value("SELECT c.name FROM clients c JOIN lawsuits l ON l.client_id = c.id WHERE l.id = ?", lawsuitId));
        Probe.host(TestAccess.field(c, "rootPane"));
        TestAccess.callOnFx(c, opener, DAO.getLawsuitById(lawsuitId));
        VBox form = TestAccess.field(c, "formContentContainer");
        FxTestSupport.onFx(() -> {
            ComboBox<LitigationStage> stages = (ComboBox<LitigationStage>) form.lookup("#stageComboBox");
            stages.setValue(stages.getItems().stream().filter(s -> s.getId() == stageId).findFirst().orElseThrow());
        });
        return form;
    }

    static <T> T fx(Callable<T> action) {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            return result.get(20, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Error err) throw err;
            throw new RuntimeException(e.getCause());
        } catch (InterruptedException | TimeoutException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits, answering nothing, for a shown window whose title starts with the text. */
    static Stage window(String title) {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            Stage found = fx(() -> Window.getWindows().stream()
                    .filter(w -> w instanceof Stage s && w.isShowing() && s.getTitle() != null && s.getTitle().startsWith(title))
                    .map(w -> (Stage) w).findFirst().orElse(null));
            if (found != null) return found;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("no window " + title);
    }

    @SuppressWarnings("unchecked")
    static <T> T node(Stage window, String fxId) {
        return (T) window.getScene().lookup("#" + fxId);
    }

    /** Fires the window's save button, answering the alerts it opens. */
    static void save(Stage window) {
        Probe.save(window.getScene().getRoot());
    }

    /** Adds a new file to the form's attachments, as its add-attachment button does once a file is chosen. */
    static void attach(Stage form) throws Exception {
        Attachment a = new Attachment();
        a.setSourceFile(Files.writeString(Files.createTempFile("مرفق", ".txt"), "مرفق").toFile());
        a.setFileName(a.getSourceFile().getName());
        fx(() -> Court.<TableView<Attachment>>node(form, "attachmentsTable").getItems().add(a));
    }

    /** How many attachments of the entity are stored, each a file copied into the attachments folder. */
    static long stored(String entityType, int entityId) {
        return Probe.column("SELECT file_path FROM attachments WHERE entity_type = ? AND entity_id = ?", entityType, entityId).stream()
                .filter(p -> Path.of(p).startsWith(AppPaths.ATTACHMENTS_DIR.toAbsolutePath()) && Files.isRegularFile(Path.of(p))).count();
    }

    /**
     * Answers the picker dialog with the title: types the search text (Enter) when given, selects the
     * first item that matches and presses its OK button; with no item it presses the other button.
     */
    static void pick(String title, String search, Predicate<Object> item) {
        Stage window = window(title);
        DialogPane pane = (DialogPane) window.getScene().getRoot();
        fx(() -> {
            if (search != null) {
                TextField field = (TextField) pane.lookup(".text-field");
                field.setText(search);
                field.fireEvent(new ActionEvent());
            }
            if (item != null) select(pane, item);
            return null;
        });
        press(window, item != null);
    }

    /** Presses the dialog's OK button, or its other button. */
    static void press(Stage dialog, boolean ok) {
        DialogPane pane = (DialogPane) dialog.getScene().getRoot();
        fx(() -> {
            for (ButtonType type : pane.getButtonTypes()) {
                if ((type.getButtonData() == ButtonBar.ButtonData.OK_DONE) == ok) {
                    ((Button) pane.lookupButton(type)).fire();
                    return null;
                }
            }
            throw new AssertionError("no button");
        });
    }

    /** Sends a row a primary-button click event with the given click count, as a user's click delivers it. */
    static void click(Node row, int count) {
        Platform.runLater(() -> row.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, count,
                false, false, false, false, true, false, false, true, false, true, null)));
    }

    @SuppressWarnings("unchecked")
    private static void select(DialogPane pane, Predicate<Object> item) {
        if (pane.lookup(".tree-view") instanceof TreeView<?> tree) {
            TreeItem<?> found = tree.getRoot().getChildren().stream().flatMap(lawsuit -> lawsuit.getChildren().stream())
                    .filter(stage -> item.test(stage.getValue())).findFirst().orElseThrow();
            ((TreeView<Object>) tree).getSelectionModel().select((TreeItem<Object>) found);
        } else if (pane.lookup(".list-view") instanceof ListView<?> list) {
            ((ListView<Object>) list).getSelectionModel().select(list.getItems().stream().filter(item).findFirst().orElseThrow());
        } else {
            TableView<Object> table = (TableView<Object>) pane.lookup(".table-view");
            table.getSelectionModel().select(table.getItems().stream().filter(item).findFirst().orElseThrow());
        }
    }
}
