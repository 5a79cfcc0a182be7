package com.example.demo.admintool;

import com.example.demo.FxTestSupport;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static com.example.demo.TestAccess.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The vendor's key generator (admin-tool-view.fxml as AdminToolApplication loads it), with a made-up device id only. */
class AdminToolTest {

    @Test
    void generatesKeyForDeviceIdAndRefusesEmptyOne(@TempDir Path workDir) throws Exception {
        // as the README's `mvn -f app.xml javafx:run` on a clean clone: the class path ends in a dependency's
        // jar, and the working folder has no conf/securestore.jks yet (a development run makes it there)
        System.setProperty("java.class.path", System.getProperty("java.class.path") + File.pathSeparator + "logback-classic-1.5.18.jar");
        // The key store lands under user.dir, here an empty temporary folder, so each run starts
        // without one.
        System.setProperty("user.dir", workDir.toString());
        AdminToolController c = FxTestSupport.load("/com/example/demo/admin-tool-view.fxml");
        TextArea key = field(c, "generatedKeyArea");
        Label status = field(c, "statusLabel");
        // A blank id comes first: whitespace alone must count as empty. The real-looking id then
        // yields a key in the same controller.
        for (String id : new String[]{"  ", "MADE-UP-DEVICE-0001"}) {
            FxTestSupport.onFx(() -> {
                ((TextField) field(c, "fingerprintField")).setText(id);
                ((ButtonBase) field(c, "generateButton")).fire();
                return null;
            });
            if (id.isBlank()) {
                assertEquals("خطأ: الرجاء إدخال معرف الجهاز الخاص بالمستخدم.", status.getText());
                // A refused id leaves the key area empty.
                assertTrue(key.getText().isEmpty());
            } else {
                assertEquals("تم توليد مفتاح الترخيص بنجاح.", status.getText());
                // A key of at least 40 characters in the URL-safe Base64 alphabet, with optional
                // padding.
                assertTrue(key.getText().matches("[A-Za-z0-9_-]{40,}=*"), key.getText());
            }
        }
        // Generating a key created the key store.
        assertTrue(Files.exists(workDir.resolve("conf/securestore.jks")));
    }
}
