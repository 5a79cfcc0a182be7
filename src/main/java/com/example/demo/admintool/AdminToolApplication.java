/*
 * Starts the license admin tool. It first makes sure the keystore key is loaded or generated, and
 * if that fails it shows a blocking alert and ends the process. Only after that does it load the
 * FXML view and show it. main sets the format locale before launching, so dates and numbers are
 * formatted in English.
 */
package com.example.demo.admintool;

import com.example.demo.licensing.SecureKeyManager;

import java.io.IOException;
import java.util.Locale;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main JavaFX application class for the license admin tool,
 * which generates license keys.
 */
public class AdminToolApplication extends Application {

    private static final Logger logger = LoggerFactory.getLogger(AdminToolApplication.class);

    @Override
    public void start(Stage stage) throws IOException {
        try {
            // This must succeed before the view is built, since key generation in the tool needs
            // the keystore.
            SecureKeyManager.loadOrGenerateKey();
            logger.info("[ADMIN-TOOL] Keystore key loaded/checked successfully.");
        } catch (SecurityException e) {
            logger.error("[ADMIN-TOOL-CRITICAL] Failed to initialize keystore: " + e.getMessage());
            showInitializationError(e);
            return;
        }

        FXMLLoader fxmlLoader = new FXMLLoader(AdminToolApplication.class.getResource("/com/example/demo/admin-tool-view.fxml"));

        // getResource yields null for a missing file, which leaves the location null; the window
        // is then never shown.
        if (fxmlLoader.getLocation() == null) {
            logger.error("Cannot find admin-tool-view.fxml");
            return;
        }

        Scene scene = new Scene(fxmlLoader.<Parent>load());
        stage.setTitle("أداة توليد التراخيص"); // Arabic title
        stage.setScene(scene);
        stage.show();
    }

    private void showInitializationError(Exception e) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("خطأ حرج في الإعداد");
        alert.setHeaderText("فشل في تهيئة نظام الأمان (Keystore)");
        alert.setContentText("لا يمكن تشغيل أداة التوليد.\nالسبب: " + e.getMessage() + "\n\n" +
                "تأكد من وجود ملف 'securestore.jks' في مجلد 'conf' بجوار الأداة، أو قم بحذف المجلد للسماح للأداة بتوليده (للتطوير فقط).");
        alert.showAndWait();
        Platform.exit();
        // Platform.exit alone gives no exit status, so System.exit(1) also ends the process with a
        // failure code.
        System.exit(1);
    }

    public static void main(String[] args) {
        // Set locale for consistent date/number formatting
        Locale.setDefault(Locale.Category.FORMAT, Locale.ENGLISH);
        launch(args);
    }
}
