/*
 * Checks that the settings dialog persists every section it edits and that a settings bundle puts
 * the earlier settings back. The test first saves the current settings and exports them to a
 * temporary zip. It then changes each section in one dialog and saves, and checks the values in a
 * second, freshly loaded dialog. Its finally block imports the bundle into the live locations,
 * empties the in-memory properties and reloads them, so the shared AppSettings state the other
 * tests rely on is restored even when an assertion fails.
 */
package com.example.demo;

import com.example.demo.jurisdiction.JurisdictionDefaultsFactory;
import com.example.demo.utilities.AppSettings;
import com.example.demo.utilities.CaseTypeManager;
import com.example.demo.utilities.DateManager;
import com.example.demo.utilities.SettingsBundleManager;
import com.example.demo.utilities.ThemeManager;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import static com.example.demo.TestAccess.call;
import static com.example.demo.TestAccess.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The settings dialog: sections save and reload; the settings bundle exports and imports back. */
class SettingsTest {

    @Test
    void sectionsSaveAndReloadAndBundleImportRestoresThem() throws Exception {
        AppSettings.saveSettings(); // as the program does on exit; every setter saves too, so the file holds what is in use
        // The bundle is taken before any field is touched, so it holds only the settings that were
        // in use before the test.
        File bundle = Files.createTempFile("settings", ".zip").toFile();
        SettingsBundleManager.exportCurrentSettings(bundle); // what handleExportSettings does with the chosen file
        String office = AppSettings.getOfficeName();
        // The nanoTime stamp makes each run's values unique, so the reload checks cannot pass on
        // text left by an earlier run.
        String stamp = String.valueOf(System.nanoTime());
        // Choosing a country other than the selected one guarantees the combo box really changes;
        // sorting makes the choice repeatable, and orElseThrow fails the test if only one country
        // is supported.
        String country = CaseTypeManager.getSupportedCountries().stream()
                .filter(x -> !x.equals(AppSettings.getSelectedCountry())).sorted().findFirst().orElseThrow();
        // The expected theme after the toggle below is fired exactly once.
        boolean dark = !ThemeManager.isDarkTheme();
        int imported;
        try {
            SettingsController c = open();
            FxTestSupport.onFx(() -> {
                ((TextField) field(c, "officeNameField")).setText("مكتب " + stamp);
                ((TextField) field(c, "officeAddressField")).setText("عنوان " + stamp);
                ((TextField) field(c, "officePhoneField")).setText("0100" + stamp);
                ((ComboBox<String>) field(c, "countrySelectionComboBox")).setValue(country);
                ((TextField) field(c, "currencyField")).setText("عملة" + stamp);
                ((TextField) field(c, "newCaseTypeField")).setText("نوع " + stamp);
                ((ButtonBase) field(c, "addCaseTypeButton")).fire();
                ((TextField) field(c, "newClassificationField")).setText("تصنيف " + stamp);
                ((ButtonBase) field(c, "addClassificationButton")).fire();
                ((ComboBox<?>) field(c, "calendarTypeComboBox")).getSelectionModel().select(1);
                ((ComboBox<?>) field(c, "hijriOffsetComboBox")).getSelectionModel().select(3);
                ((TextField) field(c, "vatRateField")).setText("12.5");
                // VAT has its own save handler, and it runs before handleSave so the rate is
                // stored together with the rest.
                call(c, "handleSaveVat");
                ((ToggleButton) field(c, "themeToggle")).fire();
                return call(c, "handleSave");
            });
            // The whole dialog text is passed as the failure message, so a different dialog shows
            // up in the report.
            assertTrue(FxTestSupport.allDialogText().contains("تم حفظ الإعدادات بنجاح"), FxTestSupport.allDialogText());

            // A new controller reads from stored settings, so these checks prove persistence
            // rather than reading the first dialog's fields.
            SettingsController r = open();
            FxTestSupport.onFx(() -> {
                assertEquals("مكتب " + stamp, ((TextField) field(r, "officeNameField")).getText());
                assertEquals("0100" + stamp, ((TextField) field(r, "officePhoneField")).getText());
                assertEquals(country, ((ComboBox<?>) field(r, "countrySelectionComboBox")).getValue());
                assertEquals("عملة" + stamp, ((TextField) field(r, "currencyField")).getText());
                assertTrue(((ListView<?>) field(r, "allCaseTypesListView")).getItems().contains("نوع " + stamp));
                assertTrue(((ListView<?>) field(r, "caseClassificationsListView")).getItems().contains("تصنيف " + stamp));
                // Indexes 1 and 3 are the ones selected in the first dialog.
                assertEquals(1, ((ComboBox<?>) field(r, "calendarTypeComboBox")).getSelectionModel().getSelectedIndex());
                assertEquals(3, ((ComboBox<?>) field(r, "hijriOffsetComboBox")).getSelectionModel().getSelectedIndex());
                assertEquals(dark, ((ToggleButton) field(r, "themeToggle")).isSelected());
                TextField vat = field(r, "vatRateField");
                assertEquals("12.5", vat.getText());
                call(r, "handleRestoreVat");
                // The field shows a percentage while the jurisdiction default is a fraction, so a
                // default of 0.1 must appear as 10; the 1e-9 delta absorbs floating-point error
                // from the division.
                assertEquals(JurisdictionDefaultsFactory.get(country).getVatRateDefault(), Double.parseDouble(vat.getText()) / 100, 1e-9);
                return call(r, "handleCancel");
            });
        } finally {
            // The import count is kept for the check after the finally block, which runs whether
            // or not the assertions passed.
            imported = SettingsBundleManager.importIntoLiveLocations(bundle);
            ((Properties) field(AppSettings.class, "properties")).clear();
            AppSettings.loadSettings(); // as at the next start, which reads the imported file
            // Theme and date handling are re-initialised so they follow the reloaded settings.
            ThemeManager.initialize();
            DateManager.getInstance().refresh();
        }
        assertTrue(imported >= 1);
        assertEquals(office, AppSettings.getOfficeName());
        // The case type added through the dialog must be gone, showing the import replaced the
        // case-type list as well.
        assertFalse(AppSettings.getCustomCaseTypes().contains("نوع " + stamp));
    }

    /** Opens settings-dialog.fxml in a window, as HelloController.openSettings does. */
    private static SettingsController open() throws Exception {
        // Dialogs from earlier steps are dropped, so the later allDialogText check sees only what
        // this dialog produced.
        FxTestSupport.clearDialogs();
        SettingsController c = FxTestSupport.load("settings-dialog.fxml");
        Probe.host(field(c, "saveButton"));
        return c;
    }
}
