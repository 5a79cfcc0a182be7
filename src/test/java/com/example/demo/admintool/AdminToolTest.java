package com.example.demo.admintool;

import com.example.demo.FxTestSupport;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import org.junit.jupiter.api.Test;

import static com.example.demo.TestAccess.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/** The vendor's key generator (admin-tool-view.fxml as AdminToolApplication loads it), with a made-up device id only. */
class AdminToolTest {

    @Test
    void generatesKeyForDeviceIdAndRefusesEmptyOne() throws Exception {
        AdminToolController c = FxTestSupport.load("/com/example/demo/admin-tool-view.fxml");
        TextArea key = field(c, "generatedKeyArea");
        Label status = field(c, "statusLabel");
        for (String id : new String[]{"  ", "MADE-UP-DEVICE-0001"}) {
            FxTestSupport.onFx(() -> {
                ((TextField) field(c, "fingerprintField")).setText(id);
                ((ButtonBase) field(c, "generateButton")).fire();
                return null;
            });
            if (id.isBlank()) {
                assertEquals("خطأ: الرجاء إدخال معرف الجهاز الخاص بالمستخدم.", status.getText());
                assertTrue(key.getText().isEmpty());
            } else {
                // SecureKeyManager takes a class path ending in ".jar" for a packaged install that must ship
                // conf/securestore.jks; the admin tool's own run (and a test run with a directory last) is a dev run.
                assumeFalse(System.getProperty("java.class.path").toLowerCase().endsWith(".jar"), "class path ends in a jar: no dev keystore");
                assertEquals("تم توليد مفتاح الترخيص بنجاح.", status.getText());
                assertTrue(key.getText().matches("[A-Za-z0-9_-]{40,}=*"), key.getText());
            }
        }
    }
}
