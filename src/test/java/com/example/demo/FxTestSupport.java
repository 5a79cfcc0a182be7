package com.example.demo;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Test helper: starts the JavaFX toolkit once, loads views through the same getResource path the
 * program uses, runs actions on the FX thread, and answers the dialogs a handler opens so that a
 * test never hangs. Each dialog's header and content text is kept in {@link #dialogTexts}.
 */
public final class FxTestSupport {

    /** Texts of the dialogs answered since the last {@link #clearDialogs()}. */
    public static final List<String> dialogTexts = new ArrayList<>();
    /** Whether a dialog is answered with its OK/Yes button (true) or its cancel button (false). */
    public static volatile boolean acceptDialogs = true;

    private static boolean started;

    private FxTestSupport() {
    }

    /**
     * Synchronized so only one caller starts the toolkit. Platform.startup throws
     * IllegalStateException when the toolkit is already running, and that case counts as ready
     * too.
     */
    public static synchronized void startToolkit() {
        if (started) return;
        CompletableFuture<Void> ready = new CompletableFuture<>();
        try {
            Platform.startup(() -> ready.complete(null));
        } catch (IllegalStateException alreadyRunning) {
            ready.complete(null);
        }
        // Closing a test's last window must not end the FX runtime, because it cannot be started
        // again in the same JVM.
        Platform.setImplicitExit(false);
        ready.join();
        started = true;
    }

    /** Loads a view exactly as the program does: HelloApplication.class.getResource(name). */
    public static <C> C load(String name) {
        return onFx(() -> {
            FXMLLoader loader = new FXMLLoader(HelloApplication.class.getResource(name));
            Object root = loader.load();
            // A root with no scene is given one so that controller code calling getScene() on it
            // does not get null.
            if (root instanceof javafx.scene.Parent parent && parent.getScene() == null) {
                new javafx.scene.Scene(parent);
            }
            return loader.getController();
        });
    }

    /** Runs the action on the FX thread and waits, answering every dialog that opens meanwhile. */
    public static <T> T onFx(Callable<T> action) {
        startToolkit();
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        // Polls for up to 60 s in 100 ms steps. The action may be blocked in a dialog's
        // showAndWait, whose nested event loop still runs runLater tasks, so answering dialogs
        // lets it return.
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            try {
                return result.get(100, TimeUnit.MILLISECONDS);
            } catch (TimeoutException waiting) {
                if (System.currentTimeMillis() > deadline) throw new AssertionError("FX action timed out");
                Platform.runLater(FxTestSupport::answerDialogs);
            } catch (ExecutionException e) {
                // Unwraps the cause so the test reports the original exception or assertion
                // failure. Checked causes are wrapped in RuntimeException.
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException re) throw re;
                if (cause instanceof Error err) throw err;
                throw new RuntimeException(cause);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
        }
    }

    public static void onFx(Runnable action) {
        onFx(() -> {
            action.run();
            return null;
        });
    }

    /** Waits until background work posts back to the FX thread and the dialogs it opened are answered. */
    public static void settle(long millis) {
        // Keeps answering for at least the given number of milliseconds. Each round is an FX round
        // trip plus 50 ms. Interruption ends it early and keeps the interrupt flag set.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            onFx(FxTestSupport::answerDialogs);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public static synchronized void clearDialogs() {
        dialogTexts.clear();
    }

    public static synchronized String allDialogText() {
        return String.join("\n", dialogTexts);
    }

    private static void answerDialogs() {
        // A copy, because firing a button closes its window and so changes Window.getWindows()
        // during the loop.
        for (Window window : new ArrayList<>(Window.getWindows())) {
            if (!(window instanceof Stage stage) || stage.getScene() == null) continue;
            if (!(stage.getScene().getRoot() instanceof DialogPane pane)) continue;
            // Same monitor as clearDialogs and allDialogText, which the test thread calls. A null
            // header or content is recorded as "null".
            synchronized (FxTestSupport.class) {
                dialogTexts.add(pane.getHeaderText() + " " + pane.getContentText());
            }
            Button answer = null;
            // The first button is the fallback. A later button replaces it whenever its OK/Yes
            // status equals acceptDialogs.
            for (ButtonType type : pane.getButtonTypes()) {
                Node node = pane.lookupButton(type);
                boolean ok = type.getButtonData() == ButtonBar.ButtonData.OK_DONE
                        || type.getButtonData() == ButtonBar.ButtonData.YES
                        || type.getButtonData().isDefaultButton();
                if (node instanceof Button b && (answer == null || ok == acceptDialogs)) answer = b;
            }
            // With no button to press, the dialog stage is closed instead.
            if (answer != null) answer.fire();
            else stage.close();
        }
    }
}
