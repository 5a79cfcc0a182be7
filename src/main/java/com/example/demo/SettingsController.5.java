package com.example.demo;
import com.example.demo.utilities.AppSettings;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;

/**
 * Controller for the Settings window.
 */
public class SettingsController {
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(SettingsController.class);


    @FXML private Button saveButton;

    // ── Case Classification Management ──────────────────────────────────────

    @FXML ListView<String> caseClassificationsListView;
    @FXML private TextField newClassificationField;
    @FXML private TextField editClassificationField;
    @FXML private Button addClassificationButton;
    @FXML private Button editClassificationButton;
    @FXML private Button removeClassificationButton;
    @FXML private Button clearAllClassificationsButton;
    @FXML private Button resetClassificationsButton;
    @FXML private Label classificationsCountLabel;

    private Runnable onReplayTourRequested;

    private ObservableList<String> caseClassificationsData;

    private String selectedClassificationForEdit = null;

    // ── VAT Management ───────────────────────────────────────────────────

    /**
     * Restore the official default VAT rate for the currently selected region
     * by clearing the user override.
     */
    @FXML
    private void handleRestoreVat() {
        String country = currentSelectedCountry();
        // Clearing the override rather than writing a value lets the official default for the
        // region apply again. The fields are refreshed next so they show that default.
        com.example.demo.jurisdiction.UserCustomizationService.getInstance().clearVatRate(country);
        refreshVatFields();
        logger.info("استعادة VAT الافتراضي للدولة {} من الإعدادات", country);
        showAlert(Alert.AlertType.INFORMATION, "نجح", "تمت استعادة النسبة الافتراضية الرسمية");
    }

    // ── Jurisdiction Reset ────────────────────────────────────────────────

    /**
     * Reset the official jurisdiction configuration (courts, case types, VAT)
     * to its defaults for the currently selected region.
     */
    @FXML
    private void handleResetJurisdiction() {
        String country = currentSelectedCountry();

        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("استعادة الإعدادات الرسمية");
        confirmAlert.setHeaderText("استعادة إعدادات الدولة الرسمية بالكامل");
        confirmAlert.setContentText("هل أنت متأكد من استعادة الإعدادات الرسمية لدولة: " + country + "؟\n\n" +
                "سيتم حذف جميع التخصيصات: أنواع القضايا والمحاكم وصفات الأطراف ونسبة الضريبة.\n" +
                "ملاحظة: القضايا والبيانات المسجلة لن تتأثر إطلاقاً.");

        // Everything below happens only on OK. Cancel or closing the dialog leaves the
        // configuration untouched.
        confirmAlert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                // Reset the official jurisdiction configuration for the selected region
                com.example.demo.jurisdiction.UserCustomizationService.getInstance().resetCountry(country);

                refreshAllCaseTypes();

                // Update UI to reflect the reset
                updateCaseTypeStatistics();
                updateButtonStates();
                refreshJurisdictionSection();

                logger.info("استعادة الإعدادات الرسمية الكاملة للدولة {} من الإعدادات", country);
                showAlert(Alert.AlertType.INFORMATION, "نجح",
                        "تمت استعادة الإعدادات الرسمية بنجاح");
            }
        });
    }

    // ── Settings Bundle Export / Import ───────────────────────────────────

    /**
     * Export the current settings as a single portable ZIP bundle the user can
     * move to another device.
     */
    @FXML
    private void handleExportSettings() {
        try {
            javafx.stage.FileChooser chooser = new javafx.stage.FileChooser();
            chooser.setTitle("تصدير حزمة الإعدادات");
            chooser.getExtensionFilters().add(
                    new javafx.stage.FileChooser.ExtensionFilter("حزمة الإعدادات (zip)", "*.zip"));
            chooser.setInitialFileName("almohamy-settings-" + java.time.LocalDate.now() + ".zip");

            // With no saveButton the dialog opens without an owner window. If saveButton exists
            // but is not yet in a scene, getScene() returns null and the exception is caught below
            // as an export failure.
            java.io.File target = chooser.showSaveDialog(
                    saveButton != null ? saveButton.getScene().getWindow() : null);
            // A null target means the user cancelled the dialog. The method returns without any
            // message or log.
            if (target == null) {
                return;
            }

            com.example.demo.utilities.SettingsBundleManager.exportCurrentSettings(target);
            logger.info("تصدير حزمة الإعدادات إلى {}", target.getAbsolutePath());
            showAlert(Alert.AlertType.INFORMATION, "نجح التصدير",
                    "تم حفظ حزمة الإعدادات في:\n" + target.getAbsolutePath());
        } catch (Exception e) {
            logger.error("فشل تصدير حزمة الإعدادات", e);
            showAlert(Alert.AlertType.ERROR, "خطأ", "فشل تصدير الإعدادات: " + e.getMessage());
        }
    }

    /**
     * Import a settings bundle and overwrite the live settings files. Requires an
     * app restart to take effect (warn the user up front).
     */
    @FXML
    private void handleImportSettings() {
        try {
            javafx.stage.FileChooser chooser = new javafx.stage.FileChooser();
            chooser.setTitle("استيراد حزمة الإعدادات");
            chooser.getExtensionFilters().add(
                    new javafx.stage.FileChooser.ExtensionFilter("حزمة الإعدادات (zip)", "*.zip"));

            java.io.File source = chooser.showOpenDialog(
                    saveButton != null ? saveButton.getScene().getWindow() : null);
            if (source == null) {
                return;
            }

            Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
            confirmAlert.setTitle("استيراد الإعدادات");
            confirmAlert.setHeaderText("استبدال الإعدادات الحالية");
            confirmAlert.setContentText(
                    "سيتم استبدال إعدادات التطبيق وتخصيصات النظام القضائي بمحتوى الحزمة.\n" +
                    "تتطلب التغييرات إعادة تشغيل البرنامج. هل تريد المتابعة؟");

            // The import runs only after an explicit OK. Closing the dialog gives an empty result
            // and nothing changes.
            confirmAlert.showAndWait().ifPresent(response -> {
                if (response == ButtonType.OK) {
                    // This inner try is needed because exceptions thrown inside the lambda do not
                    // reach the outer catch, which only covers the chooser and dialog setup.
                    try {
                        int count = com.example.demo.utilities.SettingsBundleManager
                                .importIntoLiveLocations(source);
                        logger.info("استيراد حزمة الإعدادات: {} ملفاً من {}", count, source.getName());
                        // The files are replaced on disk right away, but this window and the rest
                        // of the app keep their loaded values until a restart.
                        showAlert(Alert.AlertType.INFORMATION, "تم الاستيراد",
                                "تم استبدال " + count + " ملف إعدادات.\n" +
                                "أعد تشغيل البرنامج لتطبيق الإعدادات المستوردة.");
                    } catch (Exception e) {
                        logger.error("فشل استيراد حزمة الإعدادات", e);
                        showAlert(Alert.AlertType.ERROR, "خطأ",
                                "فشل استيراد الحزمة: " + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            logger.error("خطأ في نافذة استيراد الإعدادات", e);
            showAlert(Alert.AlertType.ERROR, "خطأ", "تعذر فتح الحزمة: " + e.getMessage());
        }
    }

    /**
     * Replay the onboarding tour.
     * <p>If a replay callback is set, brings up the main application window and replays
     * the onboarding tour immediately; otherwise sets the first-launch flag so the tour
     * starts on the next launch.</p>
     */
    @FXML
    private void handleReplayOnboarding() {
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("إعادة الجولة التعريفية");
        confirmAlert.setHeaderText("إعادة تشغيل الجولة التعريفية");
        confirmAlert.setContentText("ستُغلق نافذة الإعدادات وتبدأ الجولة التعريفية فوراً.\nهل تريد المتابعة؟");

        confirmAlert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                // With a callback, the main view is shown first so the tour starts in that window,
                // not in Settings. Without one, the fallback only sets the first-launch flag and
                // does nothing now.
                if (onReplayTourRequested != null) {
                    logger.info("إعادة تشغيل الجولة التعريفية فوراً من الإعدادات");
                    
                    // Navigate to the main application window and start onboarding
                    navigateToMainView();
                    onReplayTourRequested.run();
                } else {
                    // Fallback when no replay callback is set
                    AppSettings.setFirstLaunch(true);
                    logger.info("تم تفعيل إعادة الجولة التعريفية — ستبدأ في التشغيل القادم");
                    showAlert(Alert.AlertType.INFORMATION, "تم",
                            "ستبدأ الجولة التعريفية تلقائياً عند إعادة تشغيل البرنامج");
                }
            }
        });
    }

    // ── Case Classification Management Methods ─────────────────────────────────────


    /**
     * Setup the case classifications ListView with initial data and event handlers
     */
    private void setupCaseClassifications() {
        // Initialize the observable list with data from AppSettings
        caseClassificationsData = FXCollections.observableArrayList();
        // This copies the saved list into the observable list once. Later changes reach
        // AppSettings only through saveClassificationsToSettings.
        List<String> savedClassifications = AppSettings.getCaseClassifications();
        caseClassificationsData.addAll(savedClassifications);
        
        // Set the data source for the ListView if it exists in the FXML
        if (caseClassificationsListView != null) {
            caseClassificationsListView.setItems(caseClassificationsData);
            
            // Add selection listener to enable/disable buttons based on selection
            caseClassificationsListView.getSelectionModel().selectedItemProperty().addListener(
                (obs, oldSelection, newSelection) -> _lambda$setupCaseClassifications$23(obs, oldSelection, newSelection)
            );
        }
        
        // Setup buttons if they exist in the FXML
        if (addClassificationButton != null) {
            // Only addClassificationButton is null-checked. If it exists, the other four buttons
            // are assumed to exist too, otherwise this throws a NullPointerException.
            addClassificationButton.setOnAction(e -> _lambda$setupCaseClassifications$24(e));
            editClassificationButton.setOnAction(e -> _lambda$setupCaseClassifications$25(e));
            removeClassificationButton.setOnAction(e -> _lambda$setupCaseClassifications$26(e));
            clearAllClassificationsButton.setOnAction(e -> _lambda$setupCaseClassifications$27(e));
            resetClassificationsButton.setOnAction(e -> _lambda$setupCaseClassifications$28(e));
        }
        
        // Setup text field enter key handling if it exists in the FXML
        if (newClassificationField != null) {
            newClassificationField.setOnAction(e -> _lambda$setupCaseClassifications$29(e));
        }
        
        if (editClassificationField != null) {
            editClassificationField.setOnAction(e -> _lambda$setupCaseClassifications$30(e));
        }
        
        // Initial UI state update
        updateClassificationStatistics();
        updateClassificationButtonStates();
    }

    /**
     * Update the classification statistics label
     */
    private void updateClassificationStatistics() {
        if (classificationsCountLabel != null && caseClassificationsData != null) {
            classificationsCountLabel.setText("عدد التصنيفات: " + caseClassificationsData.size());
        }
    }

    /**
     * Save the current list of classifications to AppSettings
     */
    private void saveClassificationsToSettings() {
        if (caseClassificationsData != null) {
            // A copy is handed over so AppSettings receives a plain list that later edits to the
            // observable list do not change.
            List<String> classifications = new ArrayList<>(caseClassificationsData);
            AppSettings.setCaseClassifications(classifications);
            logger.info("Saved " + classifications.size() + " classifications to settings: " + classifications);
        }
    }

    /**
     * Update button states based on selection state
     */
    private void updateClassificationButtonStates() {
        // With nothing selected, edit and remove stay disabled, so their handlers only run with a
        // non-null selection.
        boolean hasSelection = selectedClassificationForEdit != null;
        
        if (editClassificationButton != null) {
            editClassificationButton.setDisable(!hasSelection);
        }
        
        if (removeClassificationButton != null) {
            removeClassificationButton.setDisable(!hasSelection);
        }
    }

    /**
     * Handle add classification button click
     */
    private void handleAddClassification() {
        // Returns quietly when the field or the backing list is absent, for example before
        // setupCaseClassifications has run or when the layout omits the section. No warning is
        // shown in that case.
        if (newClassificationField == null || caseClassificationsData == null) return;
        
        // Trimming means input that is only spaces counts as empty, and stored names never carry
        // leading or trailing spaces.
        String newClassification = newClassificationField.getText().trim();
        
        if (newClassification.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يرجى إدخال اسم التصنيف");
            newClassificationField.requestFocus();
            return;
        }
        
        // Check for duplicates (case-insensitive)
        boolean exists = caseClassificationsData.stream()
            .anyMatch(existing -> existing.equalsIgnoreCase(newClassification));
        
        if (exists) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "التصنيف موجود بالفعل");
            newClassificationField.selectAll();
            newClassificationField.requestFocus();
            return;
        }
        
        // Add the new classification in alphabetical order
        caseClassificationsData.add(newClassification);
        // Sorting after the add keeps the list in natural String order (case-sensitive, by UTF-16
        // code unit), so "Zeta" sorts before "alpha". Because the duplicate check is
        // case-insensitive but the sort is not, two entries never differ only by case. The sort
        // also means the new item's position is not known in advance, so selection is done by
        // value below.
        Collections.sort(caseClassificationsData);
        
        // Clear the text field and give focus back
        newClassificationField.clear();
        newClassificationField.requestFocus();
        
        // Select the newly added item
        caseClassificationsListView.getSelectionModel().select(newClassification);
        caseClassificationsListView.scrollTo(newClassification);
        
        // Save to settings immediately
        saveClassificationsToSettings();
        
        // Update UI
        updateClassificationStatistics();
        // Button state follows selectedClassificationForEdit, not the ListView selection directly.
        // The selection made above only enables edit/remove once the selection listener has
        // updated that field.
        updateClassificationButtonStates();
        
        logger.info("Added and saved classification: " + newClassification);
        showAlert(Alert.AlertType.INFORMATION, "نجح", "تم إضافة التصنيف وحفظه بنجاح");
    }

}
