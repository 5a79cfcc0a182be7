/*
 * Drives the licence activation screen with no key and then with a made-up key, checking the
 * dialog and status text each time. After both refusals, the controller, the LicenseManager
 * singleton and the licence file must all show that no licence was activated.
 */
package com.example.demo.licensing;

import com.example.demo.FxTestSupport;
import com.example.demo.utilities.AppPaths;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static com.example.demo.TestAccess.call;
import static com.example.demo.TestAccess.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The activation screen shows this machine's id and refuses an empty or wrong key; the gate stays closed. */
class LicenseActivationTest {

    @Test
    void activationScreenRefusesEmptyAndWrongKey() throws Exception {
        LicenseActivationController c = FxTestSupport.load("license-activation.fxml");
        // Dialogs are cleared after loading, so only the one raised by the empty-key attempt is
        // checked.
        FxTestSupport.clearDialogs();
        Label status = FxTestSupport.onFx(() -> {
            // The device id has to be filled in as soon as the screen loads.
            assertFalse(((TextField) field(c, "deviceIdField")).getText().isBlank());
            call(c, "handleActivate");
            // The same label is read again after the second attempt.
            return field(c, "statusLabel");
        });
        assertTrue(FxTestSupport.allDialogText().contains("الرجاء إدخال مفتاح الترخيص"));
        assertEquals("مفتاح الترخيص مطلوب.", status.getText());

        FxTestSupport.onFx(() -> {
            ((TextField) field(c, "licenseKeyField")).setText("AAAA-not-a-licence-key-BBBB");
            return call(c, "handleActivate");
        });
        assertEquals("مفتاح الترخيص غير صالح أو لا يتطابق مع هذا الجهاز.", status.getText());
        assertFalse(c.isActivatedSuccessfully());
        assertFalse(LicenseManager.getInstance().isLicensed());
        // A refused key must leave nothing written to disk.
        assertFalse(Files.exists(AppPaths.LICENSE_FILE));
    }
}
