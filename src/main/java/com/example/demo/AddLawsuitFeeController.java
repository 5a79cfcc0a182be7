/*
 * JavaFX dialog controller that collects one fee item for a lawsuit, checks it, and stores it
 * through LegalDAO. When the FXML loads, initialize wires the category list, the numeric input
 * filters and the buttons, and fills in today's date and the country's default VAT rate. The
 * caller must then call setLawsuitInfo, which sets the label and loads the lawsuit's litigation
 * stages. For the stage to be preselected, setStageId has to be called before setLawsuitInfo. Save
 * checks the form, builds a LawsuitFeeItem, inserts it and closes the window; Cancel only closes
 * it.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.LawsuitFeeItem;
import com.example.demo.model.LitigationStage;
import com.example.demo.utilities.HijriDatePicker;

import java.net.URL;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddLawsuitFeeController implements Initializable {

    private static final Logger logger = LoggerFactory.getLogger(AddLawsuitFeeController.class);

    @FXML
    private Label caseInfoLabel;

    @FXML
    private TextField descriptionField;

    @FXML
    private TextField amountField;

    @FXML
    private HijriDatePicker itemDatePicker;

    @FXML
    private ComboBox<String> categoryCombo;

    @FXML
    private ComboBox<com.example.demo.model.LitigationStage> stageComboBox;

    @FXML
    private javafx.scene.control.TextField vatRateField;

    @FXML
    private TextArea notesArea;

    @FXML
    private Button saveButton;

    @FXML
    private Button cancelButton;

    private LegalDAO legalDAO;
    /**
     * Stays 0 until setLawsuitInfo runs; loadStages loads nothing while it is 0 or negative, and
     * saveFeeItem writes whatever value is here.
     */
    private int lawsuitId;
    private int clientId;
    /**
     * Used twice: loadStages preselects the matching stage when this is positive, and saveFeeItem
     * falls back to it only when the stage combo has no value.
     */
    private int stageId;
    private String caseDisplayName;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        legalDAO = new LegalDAOImpl();

        setupComboBoxes();
        setupValidation();
        setupEventHandlers();

        // تعيين التاريخ الحالي افتراضياً
        itemDatePicker.setValue(LocalDate.now());

        // تعبئة نسبة الضريبة الافتراضية حسب إعدادات الدولة
        prefillVatRate();
    }

    /** يملأ حقل نسبة الضريبة الافتراضية من profile الدولة المختارة + تخصيص المستخدم. */
    private void prefillVatRate() {
        // The field is null when the FXML layout has no control with this fx:id, so every use of
        // it is guarded the same way.
        if (vatRateField == null) return;
        try {
            com.example.demo.jurisdiction.JurisdictionProfile p =
                com.example.demo.jurisdiction.JurisdictionManager.effectiveProfile(
                    com.example.demo.utilities.AppSettings.getSelectedCountry(),
                    com.example.demo.jurisdiction.UserCustomizationService.getInstance());
            // The profile holds the rate as a fraction. A whole percentage is shown without a
            // decimal part, so 0.25 becomes 25.0 and displays as "25", while 0.125 becomes "12.5".
            double percent = p.getVatRateDefault() * 100.0;
            // A zero or negative default leaves the field empty, so saveFeeItem then never calls
            // setVatRate.
            if (percent > 0) {
                vatRateField.setText(percent == Math.floor(percent)
                    ? String.valueOf((long) percent) : String.valueOf(percent));
            }
            logger.debug("تعبئة نسبة الضريبة مبدئياً: {}%", percent);
        } catch (Exception e) {
            // Any failure leaves the VAT field blank; the dialog still opens and can still save.
            logger.warn("تعذر تحديد نسبة الضريبة الافتراضية", e);
        }
    }

    private void setupComboBoxes() {
        // إعداد فئات الأتعاب الشائعة
        categoryCombo.setItems(FXCollections.observableArrayList(
                "أتعاب استشارة",
                "أتعاب ترافع",
                "أتعاب صياغة",
                "أتعاب تحضير",
                "أتعاب حضور جلسة",
                "أتعاب تنفيذ",
                "أتعاب استئناف",
                "أتعاب نقض",
                "مصاريف إدارية",
                "رسوم محكمة",
                "أخرى"
        ));
        // Preselecting a category means validateInput's category check passes unless the user
        // clears it.
        categoryCombo.setValue("أتعاب ترافع"); // قيمة افتراضية
    }

    private void setupValidation() {
        // التحقق من صحة المبلغ
        amountField.textProperty().addListener((observable, oldValue, newValue) -> {
            // The pattern allows only digits with at most one dot, and a rejected edit restores
            // the previous text. For example, "12.5" stays, while "12.5." or "1a" is reverted.
            // Empty text and a lone "." pass the filter, so validateInput still has to parse the
            // value.
            if (!newValue.matches("\\d*\\.?\\d*")) {
                amountField.setText(oldValue);
            }
        });

        // التحقق من صحة نسبة الضريبة (رقم عشري)
        if (vatRateField != null) {
            // Same filter as the amount field; no minus sign can be typed, so the range check in
            // saveFeeItem only matters for values above 100.
            vatRateField.textProperty().addListener((observable, oldValue, newValue) -> {
                if (!newValue.matches("\\d*\\.?\\d*")) {
                    vatRateField.setText(oldValue);
                }
            });
        }
    }

    private void setupEventHandlers() {
        saveButton.setOnAction(event -> saveFeeItem());
        cancelButton.setOnAction(event -> closeWindow());
    }

    /**
     * تعيين معلومات الدعوى
     */
    public void setLawsuitInfo(int lawsuitId, String caseDisplayName, int clientId) {
        this.lawsuitId = lawsuitId;
        this.caseDisplayName = caseDisplayName;
        this.clientId = clientId;

        // Touches an injected label, so this must run after the FXML has loaded this controller.
        caseInfoLabel.setText("إضافة أتعاب للقضية: " + caseDisplayName);

        // تحميل الدرجات التقاضي
        loadStages();
    }

    /**
     * تعيين ID المرحلة
     */
    public void setStageId(int stageId) {
        // Only stores the value and does not reselect the combo; any stage already selected in the
        // combo still takes precedence when saving.
        this.stageId = stageId;
    }

    /**
     * تحميل الدرجات التقاضي للقضية
     */
    private void loadStages() {
        if (lawsuitId <= 0) {
            logger.warn("لا يمكن تحميل الدرجات: lawsuitId غير صالح");
            return;
        }

        try {
            com.example.demo.service.LitigationStageService stageService =
                new com.example.demo.service.LitigationStageService();
            java.util.List<LitigationStage> stages = stageService.getLitigationStagesByLawsuitId(lawsuitId);

            if (stageComboBox != null) {
                stageComboBox.getItems().clear();
                stageComboBox.getItems().setAll(stages);

                if (!stages.isEmpty()) {
                    // إذا تم تحديد stageId، اختر تلك الدرجة
                    if (stageId > 0) {
                        // If no loaded stage has this id, the combo keeps no selection and
                        // saveFeeItem falls back to stageId itself.
                        stages.stream()
                            .filter(s -> s.getId() == stageId)
                            .findFirst()
                            .ifPresent(stageComboBox::setValue);
                    } else {
                        // اختر أول درجة
                        stageComboBox.getSelectionModel().selectFirst();
                    }

                    logger.info("تم تحميل {} درجة تقاضي للقضية {}", stages.size(), lawsuitId);
                } else {
                    logger.warn("لا توجد درجات تقاضي للقضية {}", lawsuitId);
                }
            }

        } catch (Exception e) {
            logger.error("خطأ في تحميل درجات التقاضي", e);
            // The dialog stays open after this error, and saving then uses the stageId fallback or
            // 0.
            showErrorAlert("خطأ", "فشل تحميل درجات التقاضي: " + e.getMessage());
        }
    }

    private void saveFeeItem() {
        // validateInput shows its own alert listing the problems, so nothing more is reported
        // here.
        if (!validateInput()) {
            return;
        }

        try {
            LawsuitFeeItem feeItem = new LawsuitFeeItem();
            feeItem.setLawsuitId(lawsuitId);
            feeItem.setClientId(clientId);

            // ✅ الأولوية: استخدام القيمة من ComboBox
            if (stageComboBox != null && stageComboBox.getValue() != null) {
                feeItem.setStageId(stageComboBox.getValue().getId());
                logger.info("تم تعيين stage_id = {}", stageComboBox.getValue().getId());
            } else if (stageId > 0) {
                // القيمة من المتغير المباشر (fallback)
                feeItem.setStageId(stageId);
                logger.warn("تم تعيين stage_id من المتغير المباشر = {}", stageId);
            } else {
                // 0 إذا لم يتم تحديد مرحلة
                feeItem.setStageId(0);
                logger.warn("تم تعيين stage_id = 0");
            }

            feeItem.setDescription(descriptionField.getText().trim());
            // The NumberFormatException handler at the end of this method catches failures from
            // both this parse and the VAT parse below.
            feeItem.setAmount(Double.parseDouble(amountField.getText().trim()));
            feeItem.setItemDate(itemDatePicker.getValue());
            feeItem.setCategory(categoryCombo.getValue());
            feeItem.setNotes(notesArea.getText().trim());
            // نسبة الضريبة (يحوَّل % → كسر، مثلاً 15 → 0.15)
            if (vatRateField != null) {
                String vatText = vatRateField.getText().trim();
                if (!vatText.isEmpty()) {
                    double vatPercent = Double.parseDouble(vatText);
                    // Returning here shows the error and leaves the dialog open with nothing
                    // saved, for example when 150 is entered.
                    if (vatPercent < 0 || vatPercent > 100) {
                        showErrorAlert("خطأ في الضريبة", "يجب أن تكون نسبة الضريبة بين 0 و 100.");
                        return;
                    }
                    // The rate is stored as a fraction, so 15 entered becomes 0.15; an empty field
                    // skips setVatRate entirely.
                    feeItem.setVatRate(vatPercent / 100.0);
                }
            }

            // The success alert and the closing of the window only follow when this insert returns
            // without throwing.
            legalDAO.addLawsuitFeeItem(feeItem);

            showSuccessAlert("تم الحفظ بنجاح", "تم إضافة بند الأتعاب بنجاح.");
            closeWindow();

        } catch (SQLException e) {
            // The window stays open after a database error, so the user can retry with the same
            // input.
            showErrorAlert("خطأ في الحفظ", "حدث خطأ أثناء حفظ بند الأتعاب: " + e.getMessage());
        } catch (NumberFormatException e) {
            showErrorAlert("خطأ في المبلغ", "يرجى إدخال مبلغ صحيح.");
        }
    }

    private boolean validateInput() {
        // Problems are collected so that a single alert lists all of them instead of stopping at
        // the first one.
        StringBuilder errors = new StringBuilder();

        if (descriptionField.getText().trim().isEmpty()) {
            errors.append("- يرجى إدخال وصف للأتعاب\n");
        }

        if (amountField.getText().trim().isEmpty()) {
            errors.append("- يرجى إدخال مبلغ الأتعاب\n");
        } else {
            try {
                double amount = Double.parseDouble(amountField.getText().trim());
                // Zero is rejected here; the input filter already keeps negative numbers from
                // being typed.
                if (amount <= 0) {
                    errors.append("- يجب أن يكون مبلغ الأتعاب أكبر من صفر\n");
                }
            } catch (NumberFormatException e) {
                errors.append("- يرجى إدخال مبلغ صحيح\n");
            }
        }

        // The date starts as today but can be cleared by the user, which is why it is checked
        // again here.
        if (itemDatePicker.getValue() == null) {
            errors.append("- يرجى اختيار تاريخ البند\n");
        }

        if (categoryCombo.getValue() == null || categoryCombo.getValue().trim().isEmpty()) {
            errors.append("- يرجى اختيار فئة الأتعاب\n");
        }

        if (errors.length() > 0) {
            showErrorAlert("بيانات غير مكتملة", "يرجى تصحيح الأخطاء التالية:\n\n" + errors.toString());
            return false;
        }

        return true;
    }

    private void closeWindow() {
        // Both buttons sit in the same window, so using cancelButton's scene also closes the
        // dialog after a save.
        Stage stage = (Stage) cancelButton.getScene().getWindow();
        stage.close();
    }

    private void showSuccessAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        // showAndWait blocks until the user dismisses the alert, so after a save the window closes
        // only once the success message is acknowledged.
        alert.showAndWait();
    }

    private void showErrorAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
}
