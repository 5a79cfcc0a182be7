/*
 * Collects an execution file's details from a form, checks them, turns the chosen display labels
 * into code values and stores the record through the data access object on a background task. The
 * caller must call setup after loading so that the new record carries the right lawsuit, stage and
 * judgment ids and the right callback. initialize fills both combo boxes and ties the amount box's
 * visibility to the obligation type. handleSave validates the input, builds the ExecutionFile,
 * saves it, reports it to the callback and closes the window, while handleCancel only closes it.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.ExecutionFile;
import com.example.demo.model.ExecutionFileStatus;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.ErrorDialog;
import com.example.demo.utilities.HijriDatePicker;

import java.sql.SQLException;
import java.time.LocalDate;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * مراقب نافذة إضافة ملف تنفيذي.
 */
public class AddExecutionFileDialogController {

    @FXML private TextField fileNumberField;
    @FXML private TextField executionCourtField;
    @FXML private ComboBox<String> obligationTypeCombo;
    @FXML private ComboBox<String> enforceabilityBasisCombo;
    @FXML private VBox claimedAmountBox;
    @FXML private TextField claimedAmountField;
    @FXML private HijriDatePicker writIssuedDatePicker;
    @FXML private HijriDatePicker judgmentServedDatePicker;
    @FXML private HijriDatePicker judgmentDatePicker;
    @FXML private TextArea notesArea;

    @FXML private Button saveButton;
    @FXML private ProgressIndicator loadingIndicator;

    private int lawsuitId;
    private Integer stageId;
    private Integer judgmentId;
    /**
     * Receives the saved file, including its generated id; it may stay null, in which case a save
     * just closes the dialog.
     */
    private ExecutionFileCallback callback;
    private final LegalDAO legalDAO = new LegalDAOImpl();

    public interface ExecutionFileCallback {
        void onSaved(ExecutionFile file);
    }

    @FXML
    public void initialize() {
        // إعداد التكمبوهات
        obligationTypeCombo.getItems().setAll(
                "مبلغ مالي (حجز وتحصيل)",
                "تسليم عين / منقول",
                "إخلاء عقار",
                "التزام بعمل / امتناع عن عمل"
        );
        obligationTypeCombo.setValue("مبلغ مالي (حجز وتحصيل)");
        
        // The listener is added after the default is set, so it does not fire for that initial
        // value, and the amount box keeps the visibility the layout gives it until the user
        // changes the type.
        obligationTypeCombo.valueProperty().addListener((obs, oldV, newV) -> {
            // The amount box is shown and laid out only for the money obligation; a null value
            // hides it, and setManaged(false) also removes it from its parent's layout.
            boolean isMoney = newV != null && newV.contains("مبلغ مالي");
            claimedAmountBox.setVisible(isMoney);
            claimedAmountBox.setManaged(isMoney);
        });

        enforceabilityBasisCombo.getItems().setAll(
                "حكم نهائي قطعي واجب النفاذ",
                "مشمول بالنفاذ المعجل بقوة القانون",
                "مشمول بالنفاذ المعجل بحكم المحكمة"
        );
        enforceabilityBasisCombo.setValue("حكم نهائي قطعي واجب النفاذ");
    }

    /**
     * Must run before the user can press save, because handleSave copies these fields into the
     * record; stageId and judgmentId are passed through unchanged, null included.
     */
    public void setup(int lawsuitId, Integer stageId, Integer judgmentId, ExecutionFileCallback callback) {
        this.lawsuitId = lawsuitId;
        this.stageId = stageId;
        this.judgmentId = judgmentId;
        this.callback = callback;
    }

    @FXML
    private void handleSave() {
        // Null text counts as empty, and surrounding whitespace is trimmed before both the check
        // and the save.
        String fileNum = fileNumberField.getText() != null ? fileNumberField.getText().trim() : "";
        String court = executionCourtField.getText() != null ? executionCourtField.getText().trim() : "";

        if (fileNum.isEmpty()) {
            ErrorDialog.showWarning("بيانات ناقصة", "يرجى إدخال رقم ملف أو بلاغ التنفيذ.");
            fileNumberField.requestFocus();
            return;
        }
        if (court.isEmpty()) {
            ErrorDialog.showWarning("بيانات ناقصة", "يرجى إدخال محكمة التنفيذ أو قلم المحضرين المختص.");
            executionCourtField.requestFocus();
            return;
        }

        // التحقق من مبلغ المطالبة
        double claimedAmount = 0.0;
        // An empty amount field leaves the amount at 0.0; text such as "12,5" fails to parse,
        // shows a warning and aborts the save with focus on the field.
        try {
            if (claimedAmountField.getText() != null && !claimedAmountField.getText().trim().isEmpty()) {
                claimedAmount = Double.parseDouble(claimedAmountField.getText().trim());
            }
        } catch (NumberFormatException e) {
            ErrorDialog.showWarning("قيمة غير صحيحة", "المبلغ المطالب به يجب أن يكون رقماً صحيحاً.");
            claimedAmountField.requestFocus();
            return;
        }

        // بناء كائن الملف التنفيذي
        ExecutionFile file = new ExecutionFile();
        file.setLawsuitId(lawsuitId);
        file.setStageId(stageId);
        file.setJudgmentId(judgmentId);
        file.setFileNumber(fileNum);
        file.setExecutionCourt(court);

        // استخراج القيمة البرمجية لنوع الالتزام
        String obType = obligationTypeCombo.getValue();
        // Labels map to codes by substring, checked in this order; a null or unmatched choice,
        // including the money label, falls through to MONEY.
        if (obType != null && obType.contains("تسليم")) {
            file.setObligationType("DELIVERY");
        } else if (obType != null && obType.contains("إخلاء")) {
            file.setObligationType("EVICTION");
        } else if (obType != null && obType.contains("عمل")) {
            file.setObligationType("DO_ACT");
        } else {
            file.setObligationType("MONEY");
        }

        // استخراج القيمة البرمجية لأساس النفاذ
        String enf = enforceabilityBasisCombo.getValue();
        // The same scheme applies here: the two provisional labels are matched by phrase, and
        // anything else, null included, becomes FINAL.
        if (enf != null && enf.contains("بقوة القانون")) {
            file.setEnforceabilityBasis("PROVISIONAL_BY_LAW");
        } else if (enf != null && enf.contains("بحكم المحكمة")) {
            file.setEnforceabilityBasis("PROVISIONAL_BY_JUDGMENT");
        } else {
            file.setEnforceabilityBasis("FINAL");
        }

        file.setClaimedAmount(claimedAmount);
        // New records always start with nothing collected and in the UNDER_STUDY status; any of
        // the picker dates may be null.
        file.setCollectedAmount(0.0); // يبدأ التحصيل من الصفر
        file.setStatus(ExecutionFileStatus.UNDER_STUDY);

        // تواريخ هامة
        file.setJudgmentDate(judgmentDatePicker.getValue());
        file.setJudgmentServedDate(judgmentServedDatePicker.getValue());
        file.setWritIssuedDate(writIssuedDatePicker.getValue());
        file.setNotes(notesArea.getText());

        // تنفيذ الحفظ في الخلفية
        saveButton.setDisable(true);
        loadingIndicator.setVisible(true);

        BackgroundTask.of(() -> {
            try {
                // The id returned by the insert is set on the same object the success handler
                // receives; the checked SQLException is rethrown as an unchecked one so the task
                // body throws only unchecked exceptions.
                int genId = legalDAO.addExecutionFile(file);
                file.setId(genId);
                return file;
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        })
        .named("حفظ ملف التنفيذ")
        .onSuccess(savedFile -> Platform.runLater(() -> {
            if (callback != null) {
                callback.onSaved(savedFile);
            }
            closeDialog();
        }))
        .onError(e -> ErrorDialog.showUnexpected("خطأ أثناء حفظ ملف التنفيذ", e))
        .onFinally(() -> {
            saveButton.setDisable(false);
            loadingIndicator.setVisible(false);
        })
        .run();
    }

    @FXML
    private void handleCancel() {
        closeDialog();
    }

    private void closeDialog() {
        // The window is found through the save button's scene, so this works only while the
        // controller's view is shown in a Stage.
        Stage stage = (Stage) saveButton.getScene().getWindow();
        if (stage != null) {
            stage.close();
        }
    }
}
