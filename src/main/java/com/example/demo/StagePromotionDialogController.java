/*
 * Drives a dialog that moves a lawsuit from its current litigation stage to a higher one (appeal
 * or cassation) and shows how much of the objection window is left. The FXML loader calls
 * initialize first, which wires listeners: a new target stage refills the default roles and
 * redraws the deadline panel, and a new served date redraws the panel. setup must come next; it
 * stores the lawsuit, stage, judgment and callback and fills the controls. handlePromote validates
 * the form, builds a new LitigationStage and passes it to CasePromotionService on a background
 * task, then reports the new stage id to the callback and closes the window.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.jurisdiction.JurisdictionManager;
import com.example.demo.model.Judgment;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LitigationStage;
import com.example.demo.model.PowerOfAttorney;
import com.example.demo.model.StageType;
import com.example.demo.service.CasePromotionService;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.ErrorDialog;
import com.example.demo.utilities.HijriDatePicker;
import com.example.demo.utilities.ThemeManager;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller لنافذة ترقية الدعوى إلى الدرجة الأعلى.
 * يحسب ميعاد الطعن تلقائياً وفق نوع الدعوى ويتحقق من اكتمال البيانات.
 */
public class StagePromotionDialogController {
    private static final Logger logger = LoggerFactory.getLogger(StagePromotionDialogController.class);

    @FXML private Label currentStageLabel;
    @FXML private Label currentCaseNumLabel;
    @FXML private HijriDatePicker judgmentServedDatePicker;
    
    /**
     * The deadline panel is this container plus three labels; updateDeadlineDisplay always
     * restyles and retitles them together, picking one look per refresh.
     */
    @FXML private VBox deadlineContainer;
    @FXML private Label deadlineIconLabel;
    @FXML private Label deadlineTitleLabel;
    @FXML private Label deadlineResultLabel;
    
    @FXML private ComboBox<StageType> targetStageCombo;
    @FXML private TextField courtNameField;
    @FXML private TextField circuitNameField;
    @FXML private TextField caseNumberField;
    @FXML private TextField caseYearField;
    @FXML private TextField clientRoleField;
    @FXML private TextField opponentRoleField;
    @FXML private ComboBox<PowerOfAttorney> powerOfAttorneyCombo;
    @FXML private TextArea notesArea;
    
    @FXML private Button promoteButton;
    @FXML private ProgressIndicator loadingIndicator;
    
    /**
     * State handed in by setup and read later by the listeners, the power-of-attorney loader and
     * handlePromote; lawsuit and currentStage are also read from inside background tasks.
     */
    private Lawsuit lawsuit;
    private LitigationStage currentStage;
    private Judgment judgment;
    /**
     * May be null, in which case a successful promotion just closes the dialog.
     */
    private PromotionCallback callback;
    
    /**
     * promotionService performs the promotion itself; legalDAO is used here only to load powers of
     * attorney.
     */
    private final CasePromotionService promotionService = new CasePromotionService();
    private final LegalDAO legalDAO = new LegalDAOImpl();

    /**
     * Receives the id returned by promoteToNextDegree; it is invoked on the JavaFX thread just
     * before the dialog closes.
     */
    public interface PromotionCallback {
        void onPromoted(int newStageId);
    }

    @FXML
    public void initialize() {
        // Setup combo converter
        targetStageCombo.setConverter(new StringConverter<StageType>() {
            @Override
            public String toString(StageType st) {
                return st != null ? st.getDisplayName() : "";
            }
            @Override
            public StageType fromString(String string) {
                return null;
            }
        });
        
        // Listener when target court tier changes -> update default client/opponent roles and deadline
        targetStageCombo.getSelectionModel().selectedItemProperty().addListener((obs, oldV, newV) -> {
            updateRolesForTarget(newV);
            // The deadline depends on the target stage as well as the served date, because both
            // are passed to calculateAppealDeadline, so a target change must recompute it.
            updateDeadlineDisplay();
        });
        
        // Listener when notification date changes -> recalculate deadline
        judgmentServedDatePicker.valueProperty().addListener((obs, oldV, newV) -> {
            updateDeadlineDisplay();
        });
    }

    /**
     * Must be called after FXML loading, since it fills the injected controls; currentStage and
     * judgment may be null. A null currentStage stands for the lawsuit's current stage, as the
     * details screen picks it.
     */
    public void setup(Lawsuit lawsuit, LitigationStage currentStage, Judgment judgment, PromotionCallback callback) {
        if (currentStage == null && lawsuit != null) currentStage = lawsuit.getActiveStage();
        // Fields are stored before any control is touched, because selectFirst and setValue below
        // fire the listeners, and the deadline listener reads lawsuit for its case type.
        this.lawsuit = lawsuit;
        this.currentStage = currentStage;
        this.judgment = judgment;
        this.callback = callback;
        
        // Populate labels
        String stageName = (currentStage != null && currentStage.getStageType() != null)
                ? currentStage.getStageType().getDisplayName()
                : "الابتدائية";
        // With no stage or no stage type, the label falls back to a fixed Arabic stage name.
        currentStageLabel.setText(stageName);
        
        String cNum = (currentStage != null && currentStage.getCaseNumber() != null) ? currentStage.getCaseNumber() : "-";
        String cCourt = (currentStage != null && currentStage.getCourtName() != null) ? currentStage.getCourtName() : "-";
        // A missing court or case number shows as "-"; for example, a null court with number 15
        // puts "-" before the number text.
        currentCaseNumLabel.setText(cCourt + " - رقم: " + cNum);
        
        // Target dropdown setup
        targetStageCombo.getItems().clear();
        
        // Degree-aware dropdown: when present stage is Appeal, Appeal is completed -> only Cassation is possible
        if (currentStage != null && currentStage.getStageType() == StageType.APPEAL) {
            targetStageCombo.getItems().add(StageType.CASSATION);
        } else if (currentStage == null || currentStage.getStageType() != StageType.CASSATION) { // cassation is the last degree
            // Reached when there is no current stage, or when it is neither appeal nor cassation.
            // A cassation stage gets no items at all, so no target can be chosen and handlePromote
            // stops at its first check.
            targetStageCombo.getItems().add(StageType.APPEAL);
            targetStageCombo.getItems().add(StageType.CASSATION);
        }
        // On an empty list selectFirst selects nothing and no listener fires; otherwise the first
        // item becomes the value and the listener fills the roles and the deadline.
        targetStageCombo.getSelectionModel().selectFirst();
        
        // Default year
        caseYearField.setText(String.valueOf(LocalDate.now().getYear()));
        
        // Preset dates from judgment if exists, otherwise leave blank for user
        if (judgment != null) {
            // The reception date wins over the judgment date when both exist; with neither, the
            // picker stays empty and the panel shows its prompt.
            LocalDate initialDate = judgment.getReceptionDate() != null ? judgment.getReceptionDate() : judgment.getJudgmentDate();
            if (initialDate != null) {
                // Setting the value fires the picker listener, which redraws the deadline panel.
                judgmentServedDatePicker.setValue(initialDate);
            }
        }
        
        // Load Power of Attorneys
        loadPowerOfAttorneys();
        
        // This explicit redraw covers the cases where no listener fired, such as an empty target
        // list with no judgment date, so setup always draws the panel at least once.
        updateDeadlineDisplay();
    }

    /**
     * Fills the role fields for the given target and overwrites whatever the user typed; a null
     * target leaves them unchanged.
     */
    private void updateRolesForTarget(StageType target) {
        if (target == null) return;
        
        List<String> roles = JurisdictionManager.litigantRolesFor(target);
        // JurisdictionManager's list is used only when it has at least two entries: the first
        // becomes the client's role and the second the opponent's. A shorter or null list falls
        // back to the fixed pairs below, and any target other than appeal or cassation then leaves
        // the fields unchanged.
        if (roles != null && roles.size() >= 2) {
            clientRoleField.setText(roles.get(0));
            opponentRoleField.setText(roles.get(1));
        } else {
            if (target == StageType.APPEAL) {
                clientRoleField.setText("مستأنف");
                opponentRoleField.setText("مستأنف ضده");
            } else if (target == StageType.CASSATION) {
                clientRoleField.setText("طاعن");
                opponentRoleField.setText("مطعون ضده");
            }
        }
    }

    /**
     * Chooses one of four panel looks from the served date and the service's result. Each look has
     * a dark and a light palette, picked from ThemeManager at call time; nothing in this
     * controller redraws the panel when the theme changes.
     */
    private void updateDeadlineDisplay() {
        LocalDate servedDate = judgmentServedDatePicker.getValue();
        StageType target = targetStageCombo.getValue();
        String caseType = lawsuit != null ? lawsuit.getCaseType() : null;
        boolean isDark = ThemeManager.isDarkTheme();
        
        // With no served date, an informational prompt is shown and the service is not called.
        if (servedDate == null) {
            if (isDark) {
                deadlineContainer.setStyle("-fx-background-color: rgba(37,99,235,0.12); -fx-padding: 10 14; -fx-background-radius: 8; -fx-border-color: rgba(59,130,246,0.35); -fx-border-radius: 8;");
                deadlineTitleLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: #93c5fd; -fx-font-size: 12px;");
                deadlineResultLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #cbd5e1;");
            } else {
                deadlineContainer.setStyle("-fx-background-color: #eff6ff; -fx-padding: 10 14; -fx-background-radius: 8; -fx-border-color: #bfdbfe; -fx-border-radius: 8;");
                deadlineTitleLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: #1e40af; -fx-font-size: 12px;");
                deadlineResultLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #3b82f6;");
            }
            deadlineIconLabel.setText("⏱");
            deadlineTitleLabel.setText("حاسبة ميعاد الطعن:");
            deadlineResultLabel.setText("حدد تاريخ إعلان السند لاحتساب الميعاد القانوني للطعن تلقائياً.");
            return;
        }
        
        CasePromotionService.AppealDeadlineResult result = 
                CasePromotionService.calculateAppealDeadline(servedDate, target, caseType);
        
        // A null result returns early and leaves the panel as the previous refresh drew it.
        if (result == null) return;
        
        // Expiry is tested before days remaining, so an expired result never lands in the amber
        // branch, whatever its remaining count. Otherwise 7 days remaining shows amber and 8 shows
        // green.
        if (result.isExpired()) {
            if (isDark) {
                deadlineContainer.setStyle("-fx-background-color: rgba(239,68,68,0.15); -fx-padding: 10 14; -fx-background-radius: 8; -fx-border-color: rgba(248,113,113,0.45); -fx-border-radius: 8;");
                deadlineTitleLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: #fca5a5; -fx-font-size: 12px;");
                deadlineResultLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #fecaca;");
            } else {
                deadlineContainer.setStyle("-fx-background-color: #fef2f2; -fx-padding: 10 14; -fx-background-radius: 8; -fx-border-color: #fecaca; -fx-border-radius: 8;");
                deadlineTitleLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: #991b1b; -fx-font-size: 12px;");
                deadlineResultLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #b91c1c;");
            }
            deadlineIconLabel.setText("\u26a0\ufe0f");
            deadlineTitleLabel.setText("تنبيه: ميعاد الطعن منقضٍ!");
            // The expired text invites the user to continue and give a reason in the notes;
            // handlePromote never checks the deadline, so expiry does not block promotion.
            deadlineResultLabel.setText(result.getDisplayText() + "\n(يمكن المتابعة وقيد الدرجة مع ذكر مبرر التراخي في الملاحظات).");
        } else if (result.getDaysRemaining() <= 7) {
            // 7 days or fewer remaining -> amber warning
            if (isDark) {
                deadlineContainer.setStyle("-fx-background-color: rgba(245,158,11,0.14); -fx-padding: 10 14; -fx-background-radius: 8; -fx-border-color: rgba(251,191,36,0.4); -fx-border-radius: 8;");
                deadlineTitleLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: #fbbf24; -fx-font-size: 12px;");
                deadlineResultLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #fde68a;");
            } else {
                deadlineContainer.setStyle("-fx-background-color: #fffbeb; -fx-padding: 10 14; -fx-background-radius: 8; -fx-border-color: #fde68a; -fx-border-radius: 8;");
                deadlineTitleLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: #92400e; -fx-font-size: 12px;");
                deadlineResultLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #b45309;");
            }
            deadlineIconLabel.setText("⏳");
            deadlineTitleLabel.setText("تنبيه اقتراب سقوط الميعاد!");
            deadlineResultLabel.setText(result.getDisplayText());
        } else {
            // Safe window -> green
            if (isDark) {
                deadlineContainer.setStyle("-fx-background-color: rgba(16,185,129,0.12); -fx-padding: 10 14; -fx-background-radius: 8; -fx-border-color: rgba(52,211,153,0.35); -fx-border-radius: 8;");
                deadlineTitleLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: #34d399; -fx-font-size: 12px;");
                deadlineResultLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #a7f3d0;");
            } else {
                deadlineContainer.setStyle("-fx-background-color: #f0fdf4; -fx-padding: 10 14; -fx-background-radius: 8; -fx-border-color: #bbf7d0; -fx-border-radius: 8;");
                deadlineTitleLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: #166534; -fx-font-size: 12px;");
                deadlineResultLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #15803d;");
            }
            deadlineIconLabel.setText("\u2714");
            deadlineTitleLabel.setText("الميعاد القانوني سارٍ:");
            deadlineResultLabel.setText(result.getDisplayText());
        }
    }

    /**
     * Fills the power-of-attorney combo on a background task; without a lawsuit it returns at once
     * and the combo stays empty.
     */
    private void loadPowerOfAttorneys() {
        if (lawsuit == null) return;
        
        BackgroundTask.<List<PowerOfAttorney>>of(() -> {
            try {
                // A client with a positive id limits the list to that client's powers of attorney;
                // otherwise every stored one is offered.
                if (lawsuit.getClient() != null && lawsuit.getClient().getId() > 0) {
                    return legalDAO.getPowerOfAttorneysByClientId(lawsuit.getClient().getId());
                } else {
                    return legalDAO.getAllPowerOfAttorneys();
                }
            } catch (Exception e) {
                // Any failure is logged and turned into an empty list, so the success handler
                // still runs and the combo is simply emptied.
                logger.warn("Could not load POAs for promotion", e);
                return List.of();
            }
        }).onSuccess(poas -> {
            powerOfAttorneyCombo.getItems().clear();
            if (poas != null) {
                powerOfAttorneyCombo.getItems().addAll(poas);
            }
            
            // The converter is set again on each load; a null item shows as an empty string.
            powerOfAttorneyCombo.setConverter(new StringConverter<PowerOfAttorney>() {
                @Override
                public String toString(PowerOfAttorney poa) {
                    return poa != null ? "توكيل رقم " + poa.getPoaNumber() + " - " + poa.getIssuingAuthority() : "";
                }
                @Override
                public PowerOfAttorney fromString(String string) { return null; }
            });
            
            // Pre-select the POA of current stage if it exists
            if (currentStage != null && currentStage.getPowerOfAttorneyId() != null) {
                // Pre-selection matches the current stage's power-of-attorney id against the
                // loaded list; if no entry matches, nothing is selected.
                for (var p : powerOfAttorneyCombo.getItems()) {
                    if (p.getId() == currentStage.getPowerOfAttorneyId()) {
                        powerOfAttorneyCombo.setValue(p);
                        break;
                    }
                }
            }
        }).run();
    }

    @FXML
    private void handleSetToday() {
        // Setting the value fires the picker listener, so the deadline panel refreshes at once.
        judgmentServedDatePicker.setValue(LocalDate.now());
    }

    @FXML
    private void handlePromote() {
        // 1. Validation
        String caseNum = caseNumberField.getText() != null ? caseNumberField.getText().trim() : "";
        String courtName = courtNameField.getText() != null ? courtNameField.getText().trim() : "";
        StageType target = targetStageCombo.getValue();
        
        // Checks run in the order target, court name, case number, year; the first failure shows a
        // warning, focuses its field where there is one, and returns.
        if (target == null) {
            ErrorDialog.showWarning("بيانات ناقصة", "يرجى اختيار الدرجة القضائية المراد الترقية إليها.");
            return;
        }
        if (courtName.isEmpty()) {
            ErrorDialog.showWarning("بيانات ناقصة", "يرجى إدخال اسم المحكمة بالدرجة الجديدة.");
            courtNameField.requestFocus();
            return;
        }
        if (caseNum.isEmpty()) {
            ErrorDialog.showWarning("بيانات ناقصة", "يرجى إدخال رقم القضية بالدرجة الجديدة.");
            caseNumberField.requestFocus();
            return;
        }
        
        // The year is optional: blank text leaves it null, "2026" gives 2026, and text such as
        // "20x6" fails to parse, warns and stops the promotion.
        Integer caseYear = null;
        try {
            if (caseYearField.getText() != null && !caseYearField.getText().trim().isEmpty()) {
                caseYear = Integer.parseInt(caseYearField.getText().trim());
            }
        } catch (NumberFormatException e) {
            ErrorDialog.showWarning("قيمة غير صحيحة", "السنة القضائية يجب أن تكون رقماً صحيحاً (مثال: 2026).");
            caseYearField.requestFocus();
            return;
        }
        
        // 2. Build new Stage object
        LitigationStage newStage = new LitigationStage();
        newStage.setStageType(target);
        newStage.setCourtName(courtName);
        newStage.setCaseNumber(caseNum);
        newStage.setCaseYear(caseYear);
        // Circuit, roles and notes are copied untrimmed and may be empty.
        newStage.setCircuitName(circuitNameField.getText());
        newStage.setClientRole(clientRoleField.getText());
        newStage.setOpponentRole(opponentRoleField.getText());
        newStage.setNotes(notesArea.getText());
        
        // Map PowerOfAttorney object -> poaId int
        PowerOfAttorney selectedPoa = powerOfAttorneyCombo.getValue();
        // A power of attorney is optional; with none chosen, its id is left unset on the new
        // stage.
        if (selectedPoa != null) {
            newStage.setPowerOfAttorneyId(selectedPoa.getId());
        }
        
        // 3. Perform Promotion in background thread to prevent UI freeze
        promoteButton.setDisable(true);
        loadingIndicator.setVisible(true);
        
        BackgroundTask.<Integer>of(() -> {
            try {
                // Runs off the UI thread; lawsuit is dereferenced here, so a dialog set up without
                // it fails in the error handler, not in validation. A lawsuit with no stage gives
                // id 0, which the service refuses as a missing previous stage.
                return promotionService.promoteToNextDegree(
                        lawsuit.getId(),
                        currentStage != null ? currentStage.getId() : 0,
                        target,
                        newStage,
                        "المحامي"
                );
            } catch (SQLException e) {
                // SQLException is checked, so it is wrapped in an unchecked exception to leave the
                // lambda, and the task's onError handler reports it.
                throw new RuntimeException(e);
            }
        })
        .named("ترقية درجة التقاضي")
        .onSuccess(newStageId -> Platform.runLater(() -> {
            if (callback != null) {
                callback.onPromoted(newStageId);
            }
            closeDialog();
        }))
        .onError(e -> {
            // On failure the dialog stays open with the form intact, so the user can correct it
            // and retry once onFinally re-enables the button.
            ErrorDialog.showUnexpected("خطأ أثناء ترقية الدرجة", e);
        })
        .onFinally(() -> {
            promoteButton.setDisable(false);
            loadingIndicator.setVisible(false);
        })
        .run();
    }

    @FXML
    private void handleCancel() {
        closeDialog();
    }

    private void closeDialog() {
        // The window is reached through promoteButton's scene; cancel and a successful promotion
        // both close it this way.
        Stage stage = (Stage) promoteButton.getScene().getWindow();
        if (stage != null) {
            stage.close();
        }
    }
}
