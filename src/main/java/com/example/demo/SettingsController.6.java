package com.example.demo;
import com.example.demo.utilities.AppSettings;
import com.example.demo.utilities.LogoManager;
import com.example.demo.utilities.ThemeManager;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.chrono.HijrahDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.NodeOrientation;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsController {
    private static final Logger logger = LoggerFactory.getLogger(SettingsController.class);

    @FXML
    private Button resetButton;

    @FXML
    ListView<String> caseClassificationsListView;

    @FXML
    private TextField newClassificationField;

    @FXML
    private TextField editClassificationField;

    @FXML
    private ToggleButton themeToggle;

    @FXML
    private Label themeStatusLabel;

    @FXML
    private ComboBox<String> calendarTypeComboBox;

    @FXML
    private ComboBox<String> hijriOffsetComboBox;

    @FXML
    private Label datePreviewLabel;

    @FXML
    private ImageView horizontalLogoPreview;

    @FXML
    private ImageView verticalLogoPreview;

    @FXML
    private Button resetHorizontalLogoButton;

    @FXML
    private Button resetVerticalLogoButton;

    @FXML
    private Label horizontalLogoStatusLabel;

    @FXML
    private Label verticalLogoStatusLabel;

    private ObservableList<String> caseClassificationsData;
    private String selectedClassificationForEdit = null;

    private void handleEditClassification() {
        if (editClassificationField == null || caseClassificationsData == null || selectedClassificationForEdit == null) {
            return;
        }

        String newClassification = editClassificationField.getText().trim();

        // التحقق من أن الحقل ليس فارغاً
        if (newClassification.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يرجى إدخال اسم التصنيف الجديد");
            editClassificationField.requestFocus();
            return;
        }

        // التحقق من أن الاسم الجديد مختلف عن القديم
        if (newClassification.equals(selectedClassificationForEdit)) {
            showAlert(Alert.AlertType.INFORMATION, "معلومة", "لم يتم تغيير التصنيف");
            return;
        }

        // التحقق من أن التصنيف الجديد غير موجود بالفعل
        boolean exists = caseClassificationsData.stream()
                .anyMatch(existing ->
                        existing.equalsIgnoreCase(newClassification) &&
                                !existing.equals(selectedClassificationForEdit));

        if (exists) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "التصنيف الجديد موجود بالفعل");
            editClassificationField.selectAll();
            editClassificationField.requestFocus();
            return;
        }

        // تنفيذ التعديل
        int index = caseClassificationsData.indexOf(selectedClassificationForEdit);
        if (index >= 0) {
            String oldClassification = selectedClassificationForEdit;
            // The set happens before the sort, so index is only valid here. After Collections.sort
            // the new name can sit anywhere, which is why selection and scrolling go by value
            // instead of by index.
            caseClassificationsData.set(index, newClassification);

            // إعادة الترتيب الأبجدي
            Collections.sort(caseClassificationsData);

            // تحديد العنصر الجديد في القائمة
            caseClassificationsListView.getSelectionModel().select(newClassification);
            caseClassificationsListView.scrollTo(newClassification);

            // تحديث المتغير المحفوظ
            selectedClassificationForEdit = newClassification;

            // حفظ فوري في الإعدادات
            saveClassificationsToSettings();

            // إعادة حساب الإحصائيات
            updateClassificationStatistics();

            // إعادة تقييم حالة الأزرار
            updateClassificationButtonStates();

            logger.info("Edited and saved classification: " + oldClassification + " -> " + newClassification);
            showAlert(Alert.AlertType.INFORMATION, "نجح", "تم تعديل التصنيف وحفظه بنجاح");
        }
    }

    private void handleRemoveClassification() {
        if (caseClassificationsListView == null || caseClassificationsData == null || selectedClassificationForEdit == null) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يرجى اختيار التصنيف المراد حذفه");
            return;
        }

        // نافذة تأكيد الحذف
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("تأكيد الحذف");
        confirmAlert.setHeaderText("حذف التصنيف");
        confirmAlert.setContentText("هل أنت متأكد من حذف التصنيف: \"" + selectedClassificationForEdit + "\"؟");

        Optional<ButtonType> result = confirmAlert.showAndWait();
        // Only an explicit OK goes ahead. Closing the dialog or pressing Cancel leaves the data
        // untouched and nothing is saved.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            String removedClassification = selectedClassificationForEdit;
            // The index is taken before removal so that the next selection lands on the item that
            // moved into the same slot. When the last item is removed, Math.min clamps the index
            // to the new end; for example, removing index 4 of 5 selects index 3.
            int removedIndex = caseClassificationsData.indexOf(selectedClassificationForEdit);

            // تنفيذ الحذف
            caseClassificationsData.remove(selectedClassificationForEdit);

            // تحديد العنصر التالي إذا كان متاحاً
            if (!caseClassificationsData.isEmpty()) {
                // اختيار العنصر في نفس الموقع أو الأخير
                int newIndex = Math.min(removedIndex, caseClassificationsData.size() - 1);
                caseClassificationsListView.getSelectionModel().select(newIndex);
            } else {
                // لا توجد عناصر، إعادة تعيين المتغير
                selectedClassificationForEdit = null;
            }

            // حفظ فوري في الإعدادات
            saveClassificationsToSettings();

            // إعادة حساب الإحصائيات
            updateClassificationStatistics();

            // إعادة تقييم حالة الأزرار
            updateClassificationButtonStates();

            logger.info("Removed and saved classification: " + removedClassification);
            showAlert(Alert.AlertType.INFORMATION, "نجح", "تم حذف التصنيف وحفظه بنجاح");
        }
    }

    private void handleClearAllClassifications() {
        if (caseClassificationsData == null || caseClassificationsData.isEmpty()) {
            showAlert(Alert.AlertType.INFORMATION, "معلومة", "لا توجد تصنيفات لحذفها");
            return;
        }

        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("تأكيد حذف الكل");
        confirmAlert.setHeaderText("حذف جميع التصنيفات");
        confirmAlert.setContentText("هل أنت متأكد من حذف جميع التصنيفات؟\nعددها: " + caseClassificationsData.size() + " تصنيف");

        Optional<ButtonType> result = confirmAlert.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            // Every change ends in the same order: mutate the data, save immediately, then
            // recompute statistics and button states. That way the saved settings and the counts
            // shown always describe the same list.
            caseClassificationsData.clear();
            selectedClassificationForEdit = null;

            // تحديث حقل التعديل
            if (editClassificationField != null) {
                editClassificationField.clear();
            }

            // حفظ فوري في الإعدادات
            saveClassificationsToSettings();

            // إعادة حساب الإحصائيات
            updateClassificationStatistics();

            // إعادة تقييم حالة الأزرار
            updateClassificationButtonStates();

            logger.info("Cleared all classifications and saved");
            showAlert(Alert.AlertType.INFORMATION, "نجح", "تم حذف جميع التصنيفات وحفظها بنجاح");
        }
    }

    private void handleResetClassifications() {
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("استعادة الافتراضية");
        confirmAlert.setHeaderText("استعادة التصنيفات الافتراضية");
        confirmAlert.setContentText("هل أنت متأكد من استعادة التصنيفات الافتراضية؟\n\n" +
                "سيتم حذف جميع التصنيفات الحالية واستعادة التصنيفات الافتراضية.");

        Optional<ButtonType> result = confirmAlert.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            // التصنيفات الافتراضية
            String defaultClassifications =
                    "قضايا متداولة,قضايا منتهية,قضايا حديثة,قضايا مستعجلة,قضايا مؤجلة";

            // The ArrayList copy gives a standalone list to add from. The defaults are added in
            // this fixed order and are not sorted, unlike an edited list.
            List<String> defaults = new ArrayList<>(Arrays.asList(defaultClassifications.split(",")));
            // There is no null check on caseClassificationsData here, unlike the other handlers,
            // so this handler relies on the list having been set up already.
            caseClassificationsData.clear();
            caseClassificationsData.addAll(defaults);
            selectedClassificationForEdit = null;

            // تنظيف حقول الإدخال
            if (editClassificationField != null) {
                editClassificationField.clear();
            }
            if (newClassificationField != null) {
                newClassificationField.clear();
            }

            // حفظ فوري في الإعدادات
            saveClassificationsToSettings();

            // إعادة حساب الإحصائيات
            updateClassificationStatistics();

            // إعادة تقييم حالة الأزرار
            updateClassificationButtonStates();

            logger.info("Reset to default classifications and saved, total: " + defaults.size());
            showAlert(Alert.AlertType.INFORMATION, "نجح", "تم استعادة التصنيفات الافتراضية وحفظها بنجاح");
        }
    }

    private void setupThemeSelection() {
        if (themeToggle != null) {
            // الحصول على حالة السمة الحالية
            boolean isDark = ThemeManager.isDarkTheme();

            // تحديث ToggleButton
            themeToggle.setSelected(isDark);
            updateThemeStatusLabel(isDark);

            // إضافة مستمع التغيير
            themeToggle.setOnAction(e -> _lambda$setupThemeSelection$36(e));
        }
    }

    private void updateThemeStatusLabel(boolean isDark) {
        if (themeStatusLabel != null) {
            ThemeManager.ThemeType themeType = isDark ? ThemeManager.ThemeType.DARK : ThemeManager.ThemeType.LIGHT;
            String themeName = ThemeManager.getThemeDisplayName(themeType);
            themeStatusLabel.setText("  •  " + themeName);
        }
    }

    private void setupCalendarSettings() {
        if (calendarTypeComboBox != null) {
            calendarTypeComboBox.getItems().addAll("ميلادي", "هجري");

            // تحديد الوضع الحالي
            boolean isHijriMode = AppSettings.isHijriMode();
            if (isHijriMode) {
                calendarTypeComboBox.getSelectionModel().select(1); // هجري
            } else {
                calendarTypeComboBox.getSelectionModel().select(0); // ميلادي
            }

            // إضافة معالج التغيير
            calendarTypeComboBox.valueProperty().addListener((obs, oldVal, newVal) ->
                    _lambda$setupCalendarSettings$37(obs, oldVal, newVal));
        }

        if (hijriOffsetComboBox != null) {
            hijriOffsetComboBox.getItems().addAll(
                    "-2 (يومان قبل)",
                    "-1 (يوم قبل)",
                    "0 (بدون تصحيح)",
                    "+1 (يوم بعد)",
                    "+2 (يومان بعد)"
            );

            // تحديد القيمة الحالية
            int currentOffset = AppSettings.getHijriOffset();
            // This assumes the stored offset is within -2..+2. A stored value of 1 selects index
            // 3, "+1". A value outside that range gives an index the list does not hold.
            hijriOffsetComboBox.getSelectionModel().select(currentOffset + 2); // تحويل من range -2..+2 إلى 0..4

            // إضافة معالج التغيير
            hijriOffsetComboBox.valueProperty().addListener((obs, oldVal, newVal) ->
                    _lambda$setupCalendarSettings$38(obs, oldVal, newVal));
        }

        // This runs once after both combo boxes are filled, so the first preview already uses the
        // stored mode and offset.
        updateDatePreview();
    }

    private void updateDatePreview() {
        if (datePreviewLabel == null) return;

        // The mode shown here comes from the combo box index, where 1 means Hijri, not from
        // AppSettings. The preview therefore reflects the selection before it is stored. The order
        // of the items added in setupCalendarSettings has to stay "ميلادي" then "هجري".
        boolean isHijriMode = calendarTypeComboBox != null &&
                calendarTypeComboBox.getSelectionModel().getSelectedIndex() == 1;

        int offset = 0;
        // Index 0..4 maps back to an offset of -2..+2 by subtracting 2, so index 3 gives +1. A
        // selected index of -1, meaning nothing is chosen, is skipped and the offset stays 0
        // rather than becoming -3.
        if (hijriOffsetComboBox != null && hijriOffsetComboBox.getSelectionModel().getSelectedIndex() >= 0) {
            offset = hijriOffsetComboBox.getSelectionModel().getSelectedIndex() - 2;
        }

        LocalDate today = LocalDate.now();

        // حساب التاريخ الهجري مع التصحيح
        HijrahDate hijriDate = HijrahDate.from(today);
        if (offset != 0) {
            // The offset is added to the Hijri date itself, so the preview's Gregorian line always
            // shows today unadjusted, and only the Hijri line moves.
            hijriDate = hijriDate.plus(offset, ChronoUnit.DAYS);
        }

        // تنسيق التواريخ
        String[] hijriMonths = {"محرم", "صفر", "ربيع الأول", "ربيع الثاني", "جمادى الأولى", "جمادى الآخرة",
                "رجب", "شعبان", "رمضان", "شوال", "ذو القعدة", "ذو الحجة"};
        String[] gregMonths = {"يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو",
                "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر"};

        int hijriDay = hijriDate.get(java.time.temporal.ChronoField.DAY_OF_MONTH);
        int hijriMonth = hijriDate.get(java.time.temporal.ChronoField.MONTH_OF_YEAR);
        int hijriYear = hijriDate.get(java.time.temporal.ChronoField.YEAR);
        // MONTH_OF_YEAR is 1-based, so month 9 reads hijriMonths[8]. The month names come from
        // these arrays, not from the locale, so the label is Arabic whatever the system language
        // is.
        String hijriStr = String.format("%d %s %d هـ", hijriDay, hijriMonths[hijriMonth - 1], hijriYear);

        int gregDay = today.getDayOfMonth();
        int gregMonth = today.getMonthValue();
        int gregYear = today.getYear();
        String gregStr = String.format("%d %s %d", gregDay, gregMonths[gregMonth - 1], gregYear);

        if (isHijriMode) {
            datePreviewLabel.setText("اليوم: " + hijriStr + "\n(الموافق: " + gregStr + ")");
        } else {
            datePreviewLabel.setText("اليوم: " + gregStr + "\n(الموافق: " + hijriStr + ")");
        }
    }

    @FXML
    private void handleManageLawyers() {
        try {
            // 1. تحميل ملف الواجهة FXML
            FXMLLoader loader = new FXMLLoader(getClass().getResource("lawyers-listview.fxml"));
            Parent root = loader.load();

            // 2. إنشاء مشهد جديد (Scene)
            Scene scene = new Scene(root);
            // The scene is right-to-left and themed before the stage is shown, so the first frame
            // appears in the Arabic layout and the current theme.
            scene.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);

            // 3. تطبيق السمة الحالية
            ThemeManager.applyTheme(scene);

            // 4. فتح نافذة جديدة (Stage)
            Stage stage = new Stage();
            stage.setTitle("إدارة المحامين");
            stage.setScene(scene);

            // 5. تحديد أن هذه النافذة "تابعة" للنافذة الحالية
            stage.initOwner(resetButton.getScene().getWindow());

            // 6. جعل النافذة تأخذ الشاشة بالكامل
            stage.setMaximized(true);

            // 7. عرض النافذة
            stage.show();

        } catch (IOException e) {
            showAlert("خطأ", "فشل في فتح صفحة المحامين: " + e.getMessage());
        }
    }

    /**
     * This two-argument overload always shows an ERROR alert. It is a different method from the
     * three-argument showAlert used by the classification handlers.
     */
    private void showAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);

        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        // The dialog pane already has a scene before it is shown, so the theme can be applied
        // here, before showAndWait.
        ThemeManager.applyTheme(alert.getDialogPane().getScene());

        alert.showAndWait();
    }

    /**
     * تحديث معاينات الشعارات وحالة الأزرار
     */
    private void refreshLogoPreviews() {
        // تحديث معاينة الشعار الأفقي
        if (horizontalLogoPreview != null) {
            byte[] data = LogoManager.getHorizontalLogoBytes();
            // When no bytes come back, the previous image is kept rather than cleared. The status
            // label and reset button below are still updated from AppSettings.
            if (data != null) {
                Image image = new Image(new ByteArrayInputStream(data));
                horizontalLogoPreview.setImage(image);
            }

            if (horizontalLogoStatusLabel != null) {
                boolean isCustom = AppSettings.hasCustomHorizontalLogo();
                horizontalLogoStatusLabel.setText(isCustom ? "شعار مخصص" : "الشعار الافتراضي");
            }
        }

        // تحديث معاينة الشعار العمودي
        if (verticalLogoPreview != null) {
            byte[] data = LogoManager.getVerticalLogoBytes();
            if (data != null) {
                Image image = new Image(new ByteArrayInputStream(data));
                verticalLogoPreview.setImage(image);
            }

            if (verticalLogoStatusLabel != null) {
                boolean isCustom = AppSettings.hasCustomVerticalLogo();
                verticalLogoStatusLabel.setText(isCustom ? "شعار مخصص" : "الشعار الافتراضي");
            }
        }

        // تحديث حالة أزرار الاستعادة
        if (resetHorizontalLogoButton != null) {
            // A reset button is enabled only while a custom logo is stored, because there is
            // nothing to restore when the default is already in use.
            resetHorizontalLogoButton.setDisable(!AppSettings.hasCustomHorizontalLogo());
        }
        if (resetVerticalLogoButton != null) {
            resetVerticalLogoButton.setDisable(!AppSettings.hasCustomVerticalLogo());
        }
    }

    /**
     * إعداد معاينات شعارات التطبيق
     */
    private void setupLogoManagement() {
        // تحميل معاينات الشعارات
        refreshLogoPreviews();
    }
}
