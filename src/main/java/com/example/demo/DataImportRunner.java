/*
 * Builds a JavaFX window that loads sample data into the application database from a SQL file, or
 * deletes the clients tagged as sample data. On startup it prepares the app folders and the
 * database schema, builds the right-to-left layout, and sends System.out and System.err into the
 * log text area. The import and delete actions each run on a new background thread and post UI
 * work back with Platform.runLater. Both action buttons are disabled before a thread starts and
 * re-enabled inside runLater on every path that ends normally or through a caught exception.
 */
package com.example.demo;

import com.example.demo.utilities.DatabaseManager;
import com.example.demo.utilities.SqlImporter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * أداة لاستيراد البيانات التجريبية إلى قاعدة البيانات
 */
public class DataImportRunner extends Application {
    /**
     * Static so that main can log before launch creates the application instance.
     */
    private static final Logger logger = LoggerFactory.getLogger(DataImportRunner.class);

    /**
     * Created in start and written to by appendToTextArea, so it must be assigned before
     * redirectSystemStreams installs the new streams.
     */
    private TextArea logTextArea;
    /**
     * The buttons are fields so that the background threads can re-enable them through
     * Platform.runLater when an operation ends.
     */
    private Button importButton;
    private Button deleteButton;

    @Override
    public void start(Stage primaryStage) {
        primaryStage.setTitle("استيراد بيانات تجريبية");

        // التأكد من تهيئة AppPaths وقاعدة البيانات أولاً
        try {
            // Loading the class by name runs its static initialisation first, so a failure there
            // is caught by the same handler as the folder and schema setup.
            Class.forName("com.example.demo.utilities.AppPaths");
            com.example.demo.utilities.AppPaths.ensureAppFoldersExist();
            DatabaseManager.initializeDatabaseSchema();
            logger.info("[DataImportRunner] Schema initialization attempted.");
        } catch (Exception e) {
            // A failed setup is reported but does not stop the method, so the window is still
            // built and shown.
            logger.error("[DataImportRunner] CRITICAL ERROR during initial setup:");
            e.printStackTrace();
            // showAndWait blocks here until the dialog is dismissed, before the main stage has
            // been shown.
            showErrorAlert("فشل التهيئة", "فشل في تهيئة مسارات التطبيق أو قاعدة البيانات:\n" + e.getMessage());
        }

        // إنشاء الواجهة الرسومية
        BorderPane root = new BorderPane();
        // Right-to-left orientation is applied at the root, so every child node inherits it.
        root.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        root.setPadding(new Insets(20));

        // رأس الصفحة
        Label headerLabel = new Label("أداة استيراد البيانات التجريبية");
        headerLabel.setStyle("-fx-font-size: 18; -fx-font-weight: bold; -fx-text-fill: #2c3e50;");

        // وصف الأداة
        Label descriptionLabel = new Label(
                "ستقوم هذه الأداة بإضافة بيانات تجريبية للنظام تتضمن موكلين، قضايا، خصوم، وجلسات قضائية.\n\n" +
                        "ملاحظة هامة: \n" +
                        "1. تأكد من وجود ملف `sample-data.sql` في المجلد الرئيسي للمشروع.\n" +
                        "2. يفضل تشغيل هذه الأداة مرة واحدة فقط على قاعدة بيانات فارغة أو بعد حذف البيانات القديمة لتجنب التكرار."
        );
        descriptionLabel.setStyle("-fx-font-size: 14; -fx-text-fill: #34495e;");
        descriptionLabel.setWrapText(true);
        descriptionLabel.setMaxWidth(550);

        VBox headerBox = new VBox(10, headerLabel, descriptionLabel);
        headerBox.setAlignment(Pos.CENTER_RIGHT);

        // منطقة النص للسجلات
        logTextArea = new TextArea();
        // The area is read-only and is filled only by appendToTextArea, whether from the
        // redirected streams or from direct calls.
        logTextArea.setEditable(false);
        logTextArea.setPrefHeight(300);
        logTextArea.setStyle("-fx-font-family: 'Consolas', 'Courier New', monospace; -fx-font-size: 12; " +
                "-fx-background-color: #ecf0f1; -fx-text-fill: #2c3e50;");

        // إعادة توجيه مخرجات النظام إلى منطقة النص
        redirectSystemStreams();

        // أزرار التحكم
        importButton = new Button("بدء استيراد البيانات");
        importButton.setStyle("-fx-font-size: 14; -fx-padding: 8 15; -fx-base: #27ae60; -fx-text-fill: white; -fx-cursor: hand;");
        // Both buttons are disabled before the worker thread starts, so a second click cannot
        // start a concurrent import or delete. deleteButton is read when the click happens, by
        // which time it has been assigned below.
        importButton.setOnAction(e -> {
            importButton.setDisable(true);
            deleteButton.setDisable(true);
            importData();
        });

        deleteButton = new Button("حذف البيانات التجريبية");
        deleteButton.setStyle("-fx-font-size: 14; -fx-padding: 8 15; -fx-base: #e74c3c; -fx-text-fill: white; -fx-cursor: hand;");
        // Mirrors the import handler: both buttons stay disabled until deleteMockData re-enables
        // them on the FX thread.
        deleteButton.setOnAction(e -> {
            importButton.setDisable(true);
            deleteButton.setDisable(true);
            deleteMockData();
        });

        Button closeButton = new Button("إغلاق");
        closeButton.setStyle("-fx-font-size: 14; -fx-padding: 8 15; -fx-base: #bdc3c7; -fx-cursor: hand;");
        // Closing only hides the stage and does not wait for a running worker thread.
        closeButton.setOnAction(e -> primaryStage.close());

        HBox buttonBox = new HBox(15, importButton, deleteButton, closeButton);
        buttonBox.setAlignment(Pos.CENTER);
        buttonBox.setPadding(new Insets(20, 0, 0, 0));

        // تجميع عناصر الواجهة
        VBox contentBox = new VBox(20);
        contentBox.getChildren().addAll(
                headerBox,
                logTextArea,
                buttonBox
        );

        root.setCenter(contentBox);

        // إعداد المشهد وعرضه
        Scene scene = new Scene(root, 600, 550);
        primaryStage.setScene(scene);
        primaryStage.show();
    }

    /**
     * بدء عملية استيراد البيانات من ملف SQL.
     */
    private void importData() {
        // Keeps file lookup and SQL execution off the FX thread. All control changes go through
        // Platform.runLater.
        new Thread(() -> {
            String finalDataFilePath = null;
            try {
                // The working directory is checked first, falling back to "." if user.dir is
                // unset. For example, with /home/u/proj/app it checks
                // /home/u/proj/app/sample-data.sql, then /home/u/proj/sample-data.sql.
                java.nio.file.Path pathInRoot = java.nio.file.Paths.get(System.getProperty("user.dir", ".")).resolve("sample-data.sql");
                logger.info("Checking for data file at: " + pathInRoot.toAbsolutePath());
                
                if (java.nio.file.Files.exists(pathInRoot)) {
                    finalDataFilePath = pathInRoot.toString();
                } else {
                    java.nio.file.Path pathInParent = java.nio.file.Paths.get(System.getProperty("user.dir", ".")).getParent();
                    // getParent returns null for a filesystem root or a single-name relative path
                    // such as ".", and then only the first location is tried.
                    if (pathInParent != null) {
                        pathInParent = pathInParent.resolve("sample-data.sql");
                        logger.info("Checking for data file at: " + pathInParent.toAbsolutePath());
                        if (java.nio.file.Files.exists(pathInParent)) {
                            finalDataFilePath = pathInParent.toString();
                        }
                    }
                }

                // When neither location exists, the user is told, the buttons are re-enabled, and
                // the thread returns without touching the database.
                if (finalDataFilePath == null) {
                    Platform.runLater(() -> {
                        showErrorAlert("لم يتم العثور على ملف البيانات", "لم يتم العثور على ملف `sample-data.sql` في المجلد الرئيسي للمشروع.\nيرجى التأكد من وجود الملف في المسار الصحيح وإعادة المحاولة.");
                        importButton.setDisable(false);
                        deleteButton.setDisable(false);
                    });
                    return;
                }

                // Runnables posted with runLater run in posting order, so text that this thread
                // later appends through appendToTextArea is queued behind the clear and is not
                // wiped.
                Platform.runLater(() -> logTextArea.clear());
                logger.info("====================================");
                logger.info("بدء استيراد البيانات من: " + finalDataFilePath);
                logger.info("====================================");

                // The returned count decides the outcome below: a positive value means success,
                // and zero or less is reported as an empty file or a failure.
                int successCount = SqlImporter.importSqlFile(finalDataFilePath);

                Platform.runLater(() -> {
                    if (successCount > 0) {
                        showSuccessAlert("تم الاستيراد بنجاح", "تم استيراد البيانات التجريبية بنجاح.\nتم تنفيذ " + successCount + " استعلام.");
                    } else {
                        showErrorAlert("فشل الاستيراد أو لا يوجد بيانات", "لم يتم تنفيذ أي استعلامات بنجاح. قد يكون الملف فارغاً أو حدث خطأ.\nيرجى مراجعة السجلات أعلاه للتفاصيل.");
                    }
                    importButton.setDisable(false);
                    deleteButton.setDisable(false);
                });
            } catch (Exception e) {
                logger.error("\n!!! خطأ غير متوقع أثناء عملية الاستيراد !!!");
                e.printStackTrace();
                Platform.runLater(() -> {
                    showErrorAlert("خطأ فادح في استيراد البيانات", "حدث خطأ غير متوقع: " + e.getClass().getSimpleName() + "\n" + e.getMessage() + "\n\nيرجى مراجعة السجلات لمزيد من التفاصيل.");
                    importButton.setDisable(false);
                    deleteButton.setDisable(false);
                });
            }
        }).start();
    }

    /**
     * حذف البيانات التجريبية من قاعدة البيانات
     */
    private void deleteMockData() {
        // Runs the delete on its own thread. The log area is cleared first through runLater, just
        // as in importData.
        new Thread(() -> {
            Platform.runLater(() -> logTextArea.clear());
            logger.info("====================================");
            logger.info("بدء عملية حذف البيانات التجريبية...");
            logger.info("====================================");

            // Only client rows whose client_source equals this literal are removed. Other tables
            // change only through the database's own constraints.
            String sql = "DELETE FROM clients WHERE client_source = 'بيانات تجريبية'";

            // Try-with-resources closes the statement and then the connection, even when
            // executeUpdate throws.
            try (Connection conn = DatabaseManager.getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                
                // Returns the number of client rows removed. Zero still takes the success path and
                // reports a count of 0.
                int deletedCount = ps.executeUpdate();
                
                logger.info("تم حذف جميع السجلات المرتبطة بالبيانات التجريبية بنجاح.");
                logger.info("عدد الموكلين التجريبيين المحذوفين: " + deletedCount);
                logger.info("بسبب قيود CASCADE، تم حذف كافة القضايا والجلسات والشركات والمهام التابعة لهم تلقائياً.");
                logger.info("====================================");

                // إعادة حساب عدادات قاعدة البيانات بعد الحذف
                try {
                    // Has its own try block, so a recalculation failure is only logged and the
                    // deletion is still reported as successful.
                    com.example.demo.utilities.CounterService.recalculateAllCounts();
                    logger.info("تم إعادة حساب عدادات قاعدة البيانات بنجاح.");
                } catch (Exception ex) {
                    logger.error("تحذير: فشل إعادة حساب العدادات: " + ex.getMessage());
                }

                Platform.runLater(() -> {
                    showSuccessAlert("تم الحذف بنجاح", "تم حذف البيانات التجريبية بالكامل من قاعدة البيانات.\nعدد الموكلين المحذوفين: " + deletedCount);
                    importButton.setDisable(false);
                    deleteButton.setDisable(false);
                });

            } catch (SQLException e) {
                logger.error("\n!!! خطأ أثناء عملية حذف البيانات !!!");
                e.printStackTrace();
                Platform.runLater(() -> {
                    showErrorAlert("خطأ في حذف البيانات", "حدث خطأ أثناء الاتصال بقاعدة البيانات أو تنفيذ الحذف:\n" + e.getMessage());
                    importButton.setDisable(false);
                    deleteButton.setDisable(false);
                });
            }
        }).start();
    }

    /**
     * إعادة توجيه مخرجات النظام (stdout و stderr) إلى منطقة النص في الواجهة
     */
    private void redirectSystemStreams() {
        // A single stream shared by stdout and stderr, so both sets of output arrive interleaved
        // in the same text area.
        OutputStream out = new OutputStream() {
            // Holds bytes that arrive one at a time until a line ends or the size limit is passed.
            private StringBuilder buffer = new StringBuilder();

            @Override
            public void write(int b) throws IOException {
                // Each byte is appended as one char. The buffer is pushed on a trailing newline or
                // carriage return, or once it passes 100 characters, that is, at the 101st.
                buffer.append((char) b);
                // إذا وصلنا إلى نهاية السطر أو تم تجميع عدد كبير من الأحرف، قم بتحديث منطقة النص
                String text = buffer.toString();
                if (text.endsWith("\n") || text.endsWith("\r")) {
                    appendToTextArea(text);
                    buffer.setLength(0);
                } else if (buffer.length() > 100) { // تحديث النص عند تجاوز 100 حرف
                    appendToTextArea(text);
                    buffer.setLength(0);
                }
            }
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Array writes are decoded with the platform default charset and forwarded whole,
                // without waiting for a line end.
                String text = new String(b, off, len);
                appendToTextArea(text);
                buffer.setLength(0);
            }
            @Override
            public void flush() throws IOException {
                // Pushes any partial line that is still waiting in the buffer.
                if (buffer.length() > 0) {
                    appendToTextArea(buffer.toString());
                    buffer.setLength(0);
                }
            }
        };
        // With autoflush on, println and byte-array writes flush straight away, so output reaches
        // the area without an explicit flush call.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(out, true));
    }

    /**
     * إضافة نص إلى منطقة النص مع التمرير التلقائي
     */
    private void appendToTextArea(String text) {
        // TextArea must be changed on the FX thread. Calls already on that thread append directly,
        // and others are posted with runLater.
        if (Platform.isFxApplicationThread()) {
            logTextArea.appendText(text);
            // Placing the caret at the end keeps the view scrolled to the newest text.
            logTextArea.positionCaret(logTextArea.getLength()); // مهم للتمرير التلقائي
        } else {
            Platform.runLater(() -> {
                logTextArea.appendText(text);
                logTextArea.positionCaret(logTextArea.getLength());
            });
        }
    }

    /**
     * عرض رسالة نجاح
     */
    private void showSuccessAlert(String title, String content) {
        // Thin wrapper that fixes the alert type to INFORMATION.
        showAlert(Alert.AlertType.INFORMATION, title, content);
    }

    /**
     * عرض رسالة خطأ
     */
    private void showErrorAlert(String title, String content) {
        // Thin wrapper that fixes the alert type to ERROR. Background callers always invoke it
        // inside Platform.runLater.
        showAlert(Alert.AlertType.ERROR, title, content);
    }

    /**
     * عرض مربع حوار
     */
    private void showAlert(Alert.AlertType type, String title, String content) {
        // The dialog must be created on the FX thread, which is why the worker threads post these
        // calls with runLater.
        Alert alert = new Alert(type);
        alert.setTitle(title);
        // A null header leaves only the title bar and the content text.
        alert.setHeaderText(null);
        alert.setContentText(content);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        // تعيين ألوان للأزرار
        alert.getDialogPane().lookupButton(ButtonType.OK)
                .setStyle("-fx-base: #3498db; -fx-text-fill: white;");

        // Blocks the calling FX event until the user dismisses the dialog. The buttons are
        // re-enabled only after that.
        alert.showAndWait();
    }

    /**
     * launch creates the Application instance and calls start on the FX application thread.
     */
    public static void main(String[] args) {
        logger.info("Launching Data Import Runner...");
        launch(args);
    }
}
