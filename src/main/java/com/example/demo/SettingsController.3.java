package com.example.demo;
import com.example.demo.utilities.AppSettings;
import com.example.demo.utilities.CaseTypeManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings screen controller: the country selection drives which case types are listed; default
 * types stay fixed and only custom ones can be edited or removed.
 */
public class SettingsController {
    private static final Logger logger = LoggerFactory.getLogger(SettingsController.class);

    @FXML
    private TextField currencyField;
    
    @FXML
    ListView<String> allCaseTypesListView;
    @FXML
    private TextField newCaseTypeField;
    @FXML
    private TextField editCaseTypeField;
    @FXML
    private Button editCaseTypeButton;
    @FXML
    private Button removeCaseTypeButton;
    @FXML
    private ComboBox<String> countrySelectionComboBox;
    
    // شريط الإحصائيات
    @FXML
    private Label caseTypesCountLabel;
    @FXML
    private Label defaultTypesCountLabel;
    @FXML
    private Label customTypesCountLabel;
    
    // مصدر بيانات واحد للجميع
    private ObservableList<String> allCaseTypesData;
    private String selectedCaseTypeForEdit = null;
    /**
     * تحديد الدولة بناءً على رمز العملة المحفوظ
     */
    private String getCountryForCurrency(String currencyCode) {
        // Returns null for a null code and for any code not listed here; callers must handle that.
        if (currencyCode == null) return null;

        // Matching ignores case, so "usd" and "USD" map to the same country.
        switch (currencyCode.toUpperCase()) {
            // الوطن العربي
            case "EGP": return "مصر";
            case "SAR": return "السعودية";
            case "AED": return "الإمارات";
            case "KWD": return "الكويت";
            case "QAR": return "قطر";
            case "BHD": return "البحرين";
            case "OMR": return "عمان";
            case "JOD": return "الأردن";
            case "LBP": return "لبنان";
            case "SYP": return "سوريا";
            case "IQD": return "العراق";
            case "YER": return "اليمن";
            case "LYD": return "ليبيا";
            case "TND": return "تونس";
            case "DZD": return "الجزائر";
            case "MAD": return "المغرب";
            case "SDG": return "السودان";
            case "SOS": return "الصومال";
            case "DJF": return "جيبوتي";
            case "MRU": return "موريتانيا";
            case "KMF": return "جزر القمر";

            // العالم
            case "USD": return "الولايات المتحدة";
            case "GBP": return "المملكة المتحدة";
            // The euro maps to a single country, so this lookup cannot tell the other euro
            // countries apart.
            case "EUR": return "ألمانيا";
            case "CAD": return "كندا";
            case "AUD": return "أستراليا";
            case "JPY": return "اليابان";
            case "CNY": return "الصين";
            case "INR": return "الهند";
            case "RUB": return "روسيا";
            case "BRL": return "البرازيل";
            case "TRY": return "تركيا";
            case "IRR": return "إيران";
            case "PKR": return "باكستان";
            case "BDT": return "بنغلاديش";
            case "IDR": return "إندونيسيا";
            case "MYR": return "ماليزيا";
            case "THB": return "تايلاند";
            case "SGD": return "سنغافورة";
            case "PHP": return "الفلبين";
            case "VND": return "فيتنام";
            case "KRW": return "كوريا الجنوبية";
            case "ZAR": return "جنوب أفريقيا";
            case "NGN": return "نيجيريا";
            case "KES": return "كينيا";
            case "ETB": return "إثيوبيا";
            case "GHS": return "غانا";

            default: return null;
        }
    }
    
    private void setupCountrySelection() {
        if (countrySelectionComboBox != null) {
            List<String> countries = new ArrayList<>(CaseTypeManager.getSupportedCountries());
            // Sorted so the countries appear alphabetically, whatever order the manager returns
            // them in.
            Collections.sort(countries);
            countrySelectionComboBox.getItems().addAll(countries);
            
            String savedCountry = AppSettings.getSelectedCountry();
            logger.info("Loading saved country: " + savedCountry);
            
            // إذا لم تكن الدولة موجودة، استخدم مصر كافتراضي
            if (countries.contains(savedCountry)) {
                countrySelectionComboBox.setValue(savedCountry);
            } else {
                countrySelectionComboBox.setValue("مصر");
                logger.info("Country not found, using default: مصر");
                // تعيين العملة الافتراضية إذا لم تكن الدولة صحيحة
                currencyField.setText("ج.م");
                AppSettings.setCurrency("ج.م");
            }
            
            // تأكد من تفعيل المكون
            countrySelectionComboBox.setDisable(false);
            
            // استمع لتغيير الدولة
            countrySelectionComboBox.setOnAction(this::onCountrySelectionChanged);
        }
    }
    
    private void refreshAllCaseTypes() {
        if (allCaseTypesData == null) return;
        
        final String selectedCountry = countrySelectionComboBox != null ? 
            countrySelectionComboBox.getValue() : AppSettings.getSelectedCountry();
        
        // The data is replaced by clearing and re-adding it, which drops any custom types that
        // were only added in memory.
        final List<String> allTypes = CaseTypeManager.getCaseTypesForCountry(selectedCountry);
        
        // مسح وإعادة التحميل
        allCaseTypesData.clear();
        allCaseTypesData.addAll(allTypes);
        
        logger.info("Refreshed case types for country: " + selectedCountry + ", total types: " + allTypes.size());
    }
    
    /**
     * استخراج الأنواع المخصصة بناءً على الأنواع الكاملة والأنواع الافتراضية
     */
    private List<String> extractCustomTypesFromFullList() {
        // Returns an empty list rather than null, so callers can always call size().
        if (allCaseTypesData == null) return new ArrayList<>();
        
        final String selectedCountry = countrySelectionComboBox != null ? 
            countrySelectionComboBox.getValue() : AppSettings.getSelectedCountry();
        
        final List<String> defaultTypes = CaseTypeManager.getDefaultCaseTypesForCountry(selectedCountry);
        final List<String> customTypes = new ArrayList<>();
        
        // استخراج الأنواع التي ليست في القائمة الافتراضية
        for (String type : allCaseTypesData) {
            // A custom type is anything in the current list that is not a default for the country.
            // The check is case-sensitive, unlike the duplicate checks in the handlers.
            if (!defaultTypes.contains(type)) {
                customTypes.add(type);
            }
        }
        
        return customTypes;
    }
    
    /**
     * تحديث إحصائيات أنواع القضايا
     */
    private void updateCaseTypeStatistics() {
        if (allCaseTypesData == null) return;
        
        final String selectedCountry = countrySelectionComboBox != null ? 
            countrySelectionComboBox.getValue() : AppSettings.getSelectedCountry();
        
        final List<String> defaultTypes = CaseTypeManager.getDefaultCaseTypesForCountry(selectedCountry);
        // Total equals default plus custom only while every default type is still in the list.
        final List<String> customTypes = extractCustomTypesFromFullList();
        
        // تحديث إحصائية أنواع القضايا الإجمالية
        if (caseTypesCountLabel != null) {
            caseTypesCountLabel.setText("إجمالي الأنواع: " + allCaseTypesData.size());
        }
        
        // تحديث إحصائية الأنواع الافتراضية
        if (defaultTypesCountLabel != null) {
            defaultTypesCountLabel.setText("الأنواع الافتراضية: " + defaultTypes.size());
        }
        
        // تحديث إحصائية الأنواع المخصصة
        if (customTypesCountLabel != null) {
            customTypesCountLabel.setText("الأنواع المخصصة: " + customTypes.size());
        }
    }
    
    /**
     * تحديث حالة الأزرار حسب الاختيار الحالي
     */
    private void updateButtonStates() {
        final boolean hasSelection = selectedCaseTypeForEdit != null;
        // Only the edit button depends solely on having a selection. Remove also needs the type to
        // be custom for the current country.
        final boolean isCustomType = hasSelection && 
            !CaseTypeManager.isDefaultCaseType(
                countrySelectionComboBox != null ? 
                    countrySelectionComboBox.getValue() : AppSettings.getSelectedCountry(),
                selectedCaseTypeForEdit);
        
        if (editCaseTypeButton != null) {
            editCaseTypeButton.setDisable(!hasSelection);
        }
        if (removeCaseTypeButton != null) {
            removeCaseTypeButton.setDisable(!isCustomType); // يمكن حذف الأنواع المخصصة فقط
        }
    }
    
    // معالجات الأحداث
    private void handleAddCaseType() {
        // When the field or data is not initialized, this returns without any message.
        if (newCaseTypeField == null || allCaseTypesData == null) return;
        
        String newType = newCaseTypeField.getText().trim();
        if (newType.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يرجى إدخال نوع الدعوى");
            newCaseTypeField.requestFocus();
            return;
        }
        
        // التحقق من عدم وجود النوع مسبقاً
        boolean exists = allCaseTypesData.stream()
            .anyMatch(existingType -> existingType.equalsIgnoreCase(newType));
            
        if (exists) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "نوع الدعوى موجود بالفعل");
            newCaseTypeField.selectAll();
            newCaseTypeField.requestFocus();
            return;
        }
        
        allCaseTypesData.add(newType);
        // Sorting after each insert keeps the list in natural String order, which compares
        // character codes and is not locale-aware. The new item's position therefore has to be
        // found by value, not by index.
        Collections.sort(allCaseTypesData);
        
        newCaseTypeField.clear();
        newCaseTypeField.requestFocus();
        
        // تحديد النوع الجديد في القائمة
        allCaseTypesListView.getSelectionModel().select(newType);
        allCaseTypesListView.scrollTo(newType);
        
        // تحديث الإحصائيات وأزرار التحكم
        updateCaseTypeStatistics();
        updateButtonStates();
        
        logger.info("Added custom case type: " + newType);
        showAlert(Alert.AlertType.INFORMATION, "نجح", "تم إضافة نوع الدعوى بنجاح");
    }
    
    private void handleEditCaseType() {
        if (editCaseTypeField == null || allCaseTypesData == null || selectedCaseTypeForEdit == null) return;
        
        String newType = editCaseTypeField.getText().trim();
        if (newType.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يرجى إدخال نوع الدعوى الجديد");
            editCaseTypeField.requestFocus();
            return;
        }
        
        if (newType.equals(selectedCaseTypeForEdit)) {
            showAlert(Alert.AlertType.INFORMATION, "معلومة", "لم يتم تغيير نوع الدعوى");
            return;
        }
        
        // التحقق من عدم وجود النوع الجديد مسبقاً
        boolean exists = allCaseTypesData.stream()
            .anyMatch(existingType -> existingType.equalsIgnoreCase(newType) && 
                     !existingType.equals(selectedCaseTypeForEdit));
        
        if (exists) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "نوع الدعوى الجديد موجود بالفعل");
            editCaseTypeField.selectAll();
            editCaseTypeField.requestFocus();
            return;
        }
        
        // التحقق من أن النوع المحدد مخصص
        String selectedCountry = countrySelectionComboBox != null ? 
            countrySelectionComboBox.getValue() : AppSettings.getSelectedCountry();
        
        // A default type is rejected only after the empty, unchanged and duplicate checks have
        // passed, so those warnings take priority.
        if (CaseTypeManager.isDefaultCaseType(selectedCountry, selectedCaseTypeForEdit)) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "لا يمكن تعديل الأنواع الافتراضية. يمكنك إضافة نوع جديد بدلاً من ذلك.");
            return;
        }
        
        // العثور على الفهرس وتحديث النوع
        final int index = allCaseTypesData.indexOf(selectedCaseTypeForEdit);
        // If the selected text is no longer in the list, the edit is silently skipped and no
        // message appears.
        if (index >= 0) {
            final String oldType = selectedCaseTypeForEdit;
            allCaseTypesData.set(index, newType);
            Collections.sort(allCaseTypesData); // إعادة الترتيب
            
            // تحديث الاختيار
            allCaseTypesListView.getSelectionModel().select(newType);
            allCaseTypesListView.scrollTo(newType);
            // Updated after the select call so the stored selection follows the renamed entry.
            selectedCaseTypeForEdit = newType;
            
            // تحديث الإحصائيات وأزرار التحكم
            updateCaseTypeStatistics();
            updateButtonStates();
            
            logger.info("Edited case type: " + oldType + " -> " + newType);
            showAlert(Alert.AlertType.INFORMATION, "نجح", "تم تعديل نوع الدعوى بنجاح");
        }
    }
    
    private void handleRemoveCaseType() {
        // Any missing piece, including no current selection, shows the same "select a type"
        // warning.
        if (allCaseTypesListView == null || allCaseTypesData == null || selectedCaseTypeForEdit == null) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يرجى اختيار نوع الدعوى المراد حذفه");
            return;
        }
        
        // التحقق من أن النوع المحدد مخصص
        String selectedCountry = countrySelectionComboBox != null ? 
            countrySelectionComboBox.getValue() : AppSettings.getSelectedCountry();
        
        // This repeats the check behind the disabled button, so removal stays blocked even if the
        // handler is called while a default type is selected.
        if (CaseTypeManager.isDefaultCaseType(selectedCountry, selectedCaseTypeForEdit)) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "لا يمكن حذف الأنواع الافتراضية. يمكن حذف الأنواع المخصصة فقط.");
            return;
        }
        
        // تأكيد الحذف
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("تأكيد الحذف");
        confirmAlert.setHeaderText("حذف نوع الدعوى المخصص");
        confirmAlert.setContentText("هل أنت متأكد من حذف نوع الدعوى: \"" + selectedCaseTypeForEdit + "\"؟\n\nملاحظة: سيتم حذف هذا النوع من جميع القوائم في التطبيق.");
        
        // The lambda runs only when the dialog returns a button; closing it without one does
        // nothing. Any button other than OK also leaves the list unchanged.
        confirmAlert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                final String removedType = selectedCaseTypeForEdit;
                // The index is read before the removal, because afterwards indexOf would return
                // -1.
                final int removedIndex = allCaseTypesData.indexOf(selectedCaseTypeForEdit);
                allCaseTypesData.remove(selectedCaseTypeForEdit);
                
                // تحديد العنصر التالي
                if (!allCaseTypesData.isEmpty()) {
                    // Keeps the selection at the same position, clamped to the last item. Example:
                    // removing index 4 from a list of 5 leaves 4 items, so min(4, 3) selects index
                    // 3.
                    int newIndex = Math.min(removedIndex, allCaseTypesData.size() - 1);
                    allCaseTypesListView.getSelectionModel().select(newIndex);
                } else {
                    // The field is cleared only when the list becomes empty; otherwise it still
                    // holds the removed text unless a selection handler resets it when the
                    // selection changes.
                    selectedCaseTypeForEdit = null;
                }
                
                // تحديث الإحصائيات وأزرار التحكم
                updateCaseTypeStatistics();
                updateButtonStates();
                
                logger.info("Removed custom case type: " + removedType);
                showAlert(Alert.AlertType.INFORMATION, "نجح", "تم حذف نوع الدعوى بنجاح");
            }
        });
    }
    
}
