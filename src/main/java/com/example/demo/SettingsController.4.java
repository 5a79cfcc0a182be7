package com.example.demo;

import com.example.demo.model.StageType;
import com.example.demo.utilities.AppSettings;
import com.example.demo.utilities.CaseTypeManager;
import java.util.ArrayList;
import java.util.List;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsController {

    private static final Logger logger = LoggerFactory.getLogger(SettingsController.class);
    
    // FXML Components
    @FXML private TextField newCaseTypeField;
    @FXML private TextField editCaseTypeField;
    @FXML private ComboBox<String> countrySelectionComboBox;

    // Jurisdiction-data customization
    @FXML private Label jurisdictionInfoLabel;
    @FXML private ListView<String> jurisdictionCourtsListView;
    @FXML private TextField newCourtField;
    @FXML private ComboBox<String> roleStageComboBox;
    @FXML private ListView<String> jurisdictionRolesListView;
    @FXML private TextField newRoleField;
    @FXML private TextField vatRateField;
    @FXML private Label vatDefaultLabel;
    
    // Data storage
    private ObservableList<String> allCaseTypesData;
    private String selectedCaseTypeForEdit = null;
    
    private void handleClearAllCustomTypes() {
        List<String> customTypes = extractCustomTypesFromFullList();
        
        // When there are no custom types, the user is told so and no confirmation dialog is shown.
        if (customTypes.isEmpty()) {
            showAlert(Alert.AlertType.INFORMATION, "معلومة", "لا توجد أنواع مخصصة لحذفها");
            return;
        }
        
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("تأكيد حذف الكل");
        confirmAlert.setHeaderText("حذف جميع الأنواع المخصصة");
        confirmAlert.setContentText(
            "هل أنت متأكد من حذف جميع أنواع الدعاوى المخصصة؟\n" +
            "عددها: " + customTypes.size() + " نوع\n\n" +
            "ستبقى الأنواع الافتراضية للدولة المختارة فقط."
        );
        
        confirmAlert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                // Unlike currentSelectedCountry, this falls back to the stored setting only when
                // the combo box is missing. A present combo with no value passes null on to the
                // defaults lookup.
                String selectedCountry = countrySelectionComboBox != null ? 
                    countrySelectionComboBox.getValue() : AppSettings.getSelectedCountry();
                List<String> defaultTypes = CaseTypeManager.getDefaultCaseTypesForCountry(selectedCountry);
                
                // The list is cleared and refilled in place instead of being replaced, so every
                // control bound to this observable list sees the change.
                allCaseTypesData.clear();
                allCaseTypesData.addAll(defaultTypes);
                
                // The pending edit target is cleared because the item it referred to may no longer
                // be in the list after the reset.
                selectedCaseTypeForEdit = null;
                if (editCaseTypeField != null) {
                    editCaseTypeField.clear();
                }
                
                updateCaseTypeStatistics();
                updateButtonStates();
                logger.info("Cleared all custom case types, kept " + defaultTypes.size() + " defaults");
                showAlert(Alert.AlertType.INFORMATION, "نجح", "تم حذف جميع الأنواع المخصصة بنجاح");
            }
        });
    }
    
    private void handleResetToDefaults() {
        // The country is read before the dialog opens, so the message and the loaded defaults
        // refer to the same country even if the selection changes while the dialog is showing.
        String selectedCountry = countrySelectionComboBox != null ? 
            countrySelectionComboBox.getValue() : AppSettings.getSelectedCountry();
        
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("استعادة الافتراضية");
        confirmAlert.setHeaderText("استعادة الأنواع الافتراضية");
        confirmAlert.setContentText(
            "هل أنت متأكد من استعادة الأنواع الافتراضية لدولة: " + selectedCountry + "؟\n\n" +
            "سيتم حذف جميع الأنواع المخصصة واستعادة الأنواع الافتراضية فقط."
        );
        
        confirmAlert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                List<String> defaultTypes = CaseTypeManager.getDefaultCaseTypesForCountry(selectedCountry);
                
                allCaseTypesData.clear();
                allCaseTypesData.addAll(defaultTypes);
                
                selectedCaseTypeForEdit = null;
                if (editCaseTypeField != null) {
                    editCaseTypeField.clear();
                }
                if (newCaseTypeField != null) {
                    newCaseTypeField.clear();
                }
                
                updateCaseTypeStatistics();
                updateButtonStates();
                logger.info("Reset to default case types for " + selectedCountry + ", total: " + defaultTypes.size());
                showAlert(Alert.AlertType.INFORMATION, "نجح", "تم استعادة الأنواع الافتراضية بنجاح");
            }
        });
    }
    
    // ==================== Jurisdiction data customization ====================

    private void setupJurisdictionCustomization() {
        if (roleStageComboBox != null) {
            // Changing the stage reloads only the role list, since courts and VAT do not depend on
            // the stage.
            roleStageComboBox.valueProperty().addListener((obs, oldVal, newVal) -> refreshJurisdictionRoles());
        }
        if (newCourtField != null) {
            newCourtField.setOnAction(e -> handleAddCourt());
        }
        if (newRoleField != null) {
            newRoleField.setOnAction(e -> handleAddRole());
        }
        refreshJurisdictionSection();
    }

    /**
     * A null combo value, for example before anything is selected, falls back to the stored
     * application setting, just as a missing combo box does.
     */
    private String currentSelectedCountry() {
        return (countrySelectionComboBox != null && countrySelectionComboBox.getValue() != null)
                ? countrySelectionComboBox.getValue() : AppSettings.getSelectedCountry();
    }

    /** يُعيد تعبئة مكوّنات قسم النظام القضائي من الملف الشخصي الفعّال للدولة الحالية. */
    private void refreshJurisdictionSection() {
        String country = currentSelectedCountry();
        com.example.demo.jurisdiction.JurisdictionProfile profile =
                com.example.demo.jurisdiction.JurisdictionManager.effectiveProfile(
                        country, com.example.demo.jurisdiction.UserCustomizationService.getInstance());

        if (jurisdictionInfoLabel != null) {
            jurisdictionInfoLabel.setText("الدولة الحالية: " + country);
        }
        if (jurisdictionCourtsListView != null) {
            // The profile's court list is copied before sorting so the profile's own collection is
            // never reordered.
            List<String> courts = new ArrayList<>(profile.getCourtLevels());
            java.util.Collections.sort(courts);
            jurisdictionCourtsListView.getItems().setAll(courts);
        }
        if (roleStageComboBox != null) {
            String previousStage = roleStageComboBox.getValue();
            // The items must stay in PRIMARY, APPEAL, CASSATION order because selectedRoleStage
            // maps the selected index back to a StageType.
            roleStageComboBox.getItems().setAll(
                    com.example.demo.jurisdiction.JurisdictionManager.stageDisplayName(profile, StageType.PRIMARY),
                    com.example.demo.jurisdiction.JurisdictionManager.stageDisplayName(profile, StageType.APPEAL),
                    com.example.demo.jurisdiction.JurisdictionManager.stageDisplayName(profile, StageType.CASSATION));
            // The earlier stage is restored only if the new country's profile uses the same
            // display name for it. Otherwise the first stage is selected, so selectedRoleStage
            // never sees an empty selection after a country change.
            if (previousStage != null && roleStageComboBox.getItems().contains(previousStage)) {
                roleStageComboBox.setValue(previousStage);
            } else {
                roleStageComboBox.getSelectionModel().selectFirst();
            }
        }
        refreshJurisdictionRoles();
        refreshVatFields();
        logger.debug("تحديث قسم النظام القضائي للدولة {}", country);
    }

    /** تحويل اختيار مرحلة التقاضي في القائمة إلى StageType. */
    private StageType selectedRoleStage() {
        if (roleStageComboBox == null) {
            return StageType.PRIMARY;
        }
        // The stage is chosen by position, not by display text, because the labels come from the
        // profile and differ by country. Index 0, 1 and 2 match the PRIMARY, APPEAL, CASSATION
        // order set in refreshJurisdictionSection; no selection (-1) falls back to PRIMARY.
        switch (roleStageComboBox.getSelectionModel().getSelectedIndex()) {
            case 1: return StageType.APPEAL;
            case 2: return StageType.CASSATION;
            default: return StageType.PRIMARY;
        }
    }

    private void refreshJurisdictionRoles() {
        if (jurisdictionRolesListView == null || roleStageComboBox == null) {
            return;
        }
        com.example.demo.jurisdiction.JurisdictionProfile profile =
                com.example.demo.jurisdiction.JurisdictionManager.effectiveProfile(
                        currentSelectedCountry(), com.example.demo.jurisdiction.UserCustomizationService.getInstance());
        // A stage with no roles in the profile yields an empty list rather than null, so the copy
        // and sort below never fail on a missing key.
        List<String> roles = profile.getLitigantRoles().getOrDefault(selectedRoleStage(), new ArrayList<>());
        List<String> sortedRoles = new ArrayList<>(roles);
        java.util.Collections.sort(sortedRoles);
        jurisdictionRolesListView.getItems().setAll(sortedRoles);
    }

    private void refreshVatFields() {
        if (vatRateField == null || vatDefaultLabel == null) {
            return;
        }
        String country = currentSelectedCountry();
        com.example.demo.jurisdiction.JurisdictionProfile profile =
                com.example.demo.jurisdiction.JurisdictionManager.effectiveProfile(
                        country, com.example.demo.jurisdiction.UserCustomizationService.getInstance());
        double officialDefault = com.example.demo.jurisdiction.JurisdictionDefaultsFactory.get(country)
                .getVatRateDefault();

        // This shows the official country default rather than the user's saved rate, rounded to a
        // whole percent. For example, 0.15 displays as "15%" and 0.125 as "13%".
        vatDefaultLabel.setText(String.format("الافتراضي الرسمي: %.0f%%", officialDefault * 100));
        // The field shows the effective rate, so a saved user rate replaces the official one shown
        // in the label above.
        vatRateField.setText(formatVatPercent(profile.getVatRateDefault() * 100));
    }

    /** يُعرض العدد بلا كسور عندما يكون صحيحاً، وإلا كما هو. */
    private String formatVatPercent(double percent) {
        // A whole number is printed without ".0", so 15.0 shows as "15" while 12.5 stays "12.5".
        // Infinity is excluded because floor(Infinity) equals Infinity, and casting it to long
        // would give Long.MAX_VALUE.
        if (percent == Math.floor(percent) && !Double.isInfinite(percent)) {
            return String.valueOf((long) percent);
        }
        return String.valueOf(percent);
    }

    @FXML
    private void handleAddCourt() {
        if (newCourtField == null) {
            return;
        }
        String court = newCourtField.getText().trim();
        if (court.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يرجى إدخال اسم المحكمة");
            newCourtField.requestFocus();
            return;
        }
        // Duplicates are checked against the displayed merged list, so a name that already exists
        // as a default court is rejected too. The comparison is exact, after trimming only.
        if (jurisdictionCourtsListView != null && jurisdictionCourtsListView.getItems().contains(court)) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "هذه المحكمة موجودة بالفعل");
            newCourtField.selectAll();
            return;
        }
        String country = currentSelectedCountry();
        com.example.demo.jurisdiction.UserCustomizationService.getInstance().addCourtLevel(country, court);
        newCourtField.clear();
        newCourtField.requestFocus();
        // Refreshing first rebuilds the sorted list, so the new court can then be selected and
        // scrolled to in its sorted position.
        refreshJurisdictionSection();
        if (jurisdictionCourtsListView != null) {
            jurisdictionCourtsListView.getSelectionModel().select(court);
            jurisdictionCourtsListView.scrollTo(court);
        }
        logger.info("إضافة محكمة «{}» للدولة {} من الإعدادات", court, country);
        showAlert(Alert.AlertType.INFORMATION, "نجح", "تمت إضافة المحكمة بنجاح");
    }

    @FXML
    private void handleRemoveCourt() {
        if (jurisdictionCourtsListView == null) {
            return;
        }
        String selectedCourt = jurisdictionCourtsListView.getSelectionModel().getSelectedItem();
        if (selectedCourt == null) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يرجى اختيار المحكمة المراد حذفها");
            return;
        }
        String country = currentSelectedCountry();
        // Removal is handed to the service without checking whether the court is a default.
        // Whatever the service keeps is what reappears after the refresh below.
        com.example.demo.jurisdiction.UserCustomizationService.getInstance().removeCourtLevel(country, selectedCourt);
        refreshJurisdictionSection();
        logger.info("حذف محكمة «{}» من الدولة {} من الإعدادات", selectedCourt, country);
        showAlert(Alert.AlertType.INFORMATION, "نجح", "تم حذف المحكمة بنجاح");
    }

    @FXML
    private void handleAddRole() {
        if (newRoleField == null || roleStageComboBox == null) {
            return;
        }
        String role = newRoleField.getText().trim();
        if (role.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يرجى إدخال الصفة الجديدة");
            newRoleField.requestFocus();
            return;
        }
        StageType stage = selectedRoleStage();
        String country = currentSelectedCountry();
        com.example.demo.jurisdiction.UserCustomizationService.getInstance().addRole(country, stage, role);
        newRoleField.clear();
        newRoleField.requestFocus();
        // Only the role list is refreshed because adding a role does not change the courts, stages
        // or VAT shown elsewhere in the section.
        refreshJurisdictionRoles();
        // The field and combo box were null-checked above, but the list view was not. This line
        // relies on the list view being injected.
        jurisdictionRolesListView.getSelectionModel().select(role);
        jurisdictionRolesListView.scrollTo(role);
        logger.info("إضافة صفة «{}» لدرجة {} للدولة {} من الإعدادات", role, stage, country);
        showAlert(Alert.AlertType.INFORMATION, "نجح", "تمت إضافة الصفة بنجاح");
    }

    @FXML
    private void handleRemoveRole() {
        if (jurisdictionRolesListView == null || roleStageComboBox == null) {
            return;
        }
        String selectedRole = jurisdictionRolesListView.getSelectionModel().getSelectedItem();
        if (selectedRole == null) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يرجى اختيار الصفة المراد حذفها");
            return;
        }
        StageType stage = selectedRoleStage();
        String country = currentSelectedCountry();
        com.example.demo.jurisdiction.UserCustomizationService service =
                com.example.demo.jurisdiction.UserCustomizationService.getInstance();
        // لا يُسمح بحذف صفة افتراضية للدولة — فقط صفات المُستخدم المُضافة سابقاً
        if (!service.getRoles(country, stage).contains(selectedRole)) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "لا يمكن حذف الصفات الافتراضية للدولة — يمكنك حذف الصفات المضافة فقط.");
            return;
        }
        service.removeRole(country, stage, selectedRole);
        refreshJurisdictionRoles();
        logger.info("حذف صفة «{}» من درجة {} للدولة {} من الإعدادات", selectedRole, stage, country);
        showAlert(Alert.AlertType.INFORMATION, "نجح", "تم حذف الصفة بنجاح");
    }

    @FXML
    private void handleSaveVat() {
        if (vatRateField == null) {
            return;
        }
        String text = vatRateField.getText().trim();
        double ratePercent;
        try {
            ratePercent = Double.parseDouble(text);
        } catch (NumberFormatException e) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يرجى إدخال نسبة صحيحة (مثال: 15)");
            vatRateField.selectAll();
            vatRateField.requestFocus();
            return;
        }
        // The limits are inclusive percentages. For example, 15 passes and is stored as 0.15,
        // while 100.5 or -1 is rejected before anything is saved.
        if (ratePercent < 0 || ratePercent > 100) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يجب أن تكون النسبة بين 0 و 100");
            vatRateField.selectAll();
            vatRateField.requestFocus();
            return;
        }
        String country = currentSelectedCountry();
        com.example.demo.jurisdiction.UserCustomizationService.getInstance()
                .setVatRate(country, ratePercent / 100.0);
        refreshVatFields();
        logger.info("حفظ نسبة VAT {}% للدولة {} من الإعدادات", ratePercent, country);
        showAlert(Alert.AlertType.INFORMATION, "نجح", "تم حفظ نسبة الضريبة بنجاح");
    }

}
