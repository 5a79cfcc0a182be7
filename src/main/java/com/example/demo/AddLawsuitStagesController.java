/*
 * Runs the last step of creating a lawsuit. Here the user builds a list of litigation stages,
 * fills each stage with sessions, judgments, tasks, experts, investigations, execution procedures
 * and police reports, chooses one responsible lawyer, and saves. A caller loads the FXML and then
 * calls setInitializationData, which copies the builder's stages into a local observable list and
 * draws the screen. Each dialog callback or delete button changes that list, or a stage's child
 * lists, and then calls updateStagesDisplay to rebuild the container. handleNext writes the list
 * back to the builder, saves the lawsuit, then saves each child's deferred attachments under the
 * new lawsuit ID.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Client;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.Expert;
import com.example.demo.model.Judgment;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.Litigant;
import com.example.demo.model.LitigationStage;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.utilities.AttachmentUIHelper;
import com.example.demo.utilities.LawsuitBuilder;
import com.example.demo.utilities.LawyerSelector;
import com.example.demo.utilities.SessionManager;

import java.io.IOException;
import java.util.ArrayList;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the litigation stages step of lawsuit creation.
 * Supports Dark/Light mode via CSS variables.
 */
public class AddLawsuitStagesController {
    
    private static final Logger logger = LoggerFactory.getLogger(AddLawsuitStagesController.class);
    
    private static final String SUCCESS_COLOR = "#2ecc71";
    private static final String ERROR_COLOR = "#e74c3c";
    private static final String WARNING_COLOR = "#f1c40f";
    private static final String ACCENT_COLOR = "#e67e22";
    private static final String PRIMARY_COLOR = "#3498db";
    private static final String SECONDARY_COLOR = "#95a5a6";
    
    /**
     * Holds the lawyer selector section first, then either the empty state or one card per stage.
     * updateStagesDisplay clears and refills it after every change, so nodes placed here from
     * elsewhere do not survive a redraw.
     */
    @FXML private VBox stagesContainer;
    @FXML private Button nextButton;
    @FXML private Button backButton;
    @FXML private Label clientNameDisplay;
    @FXML private Label lawsuitTypeDisplay;
    @FXML private Label lawsuitSubjectDisplay;
    
    /**
     * currentLawsuit feeds the sidebar and the judgment form. client supplies the name shown in
     * the sidebar and the ID passed to the add-stage dialog. builder is the object handleNext
     * fills and saves.
     */
    private Lawsuit currentLawsuit;
    private Client client;
    private ObservableList<Litigant> litigants;
    private LawsuitBuilder builder;
    /**
     * setAll copies element references, so the list itself is separate from the builder's but the
     * stage objects are shared. A session added to a stage here is therefore already visible on
     * the same stage object inside the builder.
     */
    private ObservableList<LitigationStage> litigationStages = FXCollections.observableArrayList();
    /**
     * Created in initStageLawyerSelector, so it stays null until setInitializationData has run.
     * handleNext reads it and dereferences it without a check.
     */
    private LawyerSelector stageLawyerSelector;
    /**
     * Kept in a field because updateStagesDisplay clears the container and must put this same node
     * back at the top each time.
     */
    private VBox lawyerSelectorSection;



    /**
     * Must be called once, after FXML loading and before the user acts, because every handler
     * depends on the fields set here. The order matters: the first display runs while
     * lawyerSelectorSection is still null, and initStageLawyerSelector then inserts the section
     * above the cards that were just drawn.
     */
    public void setInitializationData(Lawsuit lawsuit, Client client,
                                     ObservableList<Litigant> litigants,
                                     LawsuitBuilder builder) {
        this.currentLawsuit = lawsuit;
        this.client = client;
        this.litigants = litigants;
        this.builder = builder;
        
        // The local list is copied from the builder instead of shared. Edits here reach the
        // builder only through handleNext and navigateBack, which rewrite it.
        if (builder != null && builder.getLitigationStages() != null) {
            litigationStages.setAll(builder.getLitigationStages());
        }
        
        // Writes into the injected labels, so this call only works after FXMLLoader has filled the
        // @FXML fields.
        populateSidebar();
        updateStagesDisplay();
        
        // Override button text for final stage
        if (nextButton != null) {
            // On this step the button runs handleNext, which saves the lawsuit. Its text and extra
            // style class change here and are not taken from the FXML.
            nextButton.setText("حفظ وإنهاء القضية");
            nextButton.getStyleClass().add("btn-save-finished");
        }
        
        // Initialize stage lawyer selector
        initStageLawyerSelector();
    }
    
    /**
     * Initialize the stage lawyer selector.
     */
    private void initStageLawyerSelector() {
        // The two boolean arguments are passed to LawyerSelector as they stand. Their meaning is
        // defined in that class.
        stageLawyerSelector = new LawyerSelector(true, true);
        
        // Create selector row for insertion
        HBox selectorRow = new HBox(10);
        selectorRow.setAlignment(Pos.CENTER_RIGHT);
        
        Label label = new Label("المحامي المسؤول:");
        label.setStyle("-fx-font-weight: bold; -fx-text-fill: -text-primary;");
        
        selectorRow.getChildren().addAll(stageLawyerSelector.getNode(), label);
        
        // Wrap in styled section
        VBox selectorSection = new VBox(8);
        selectorSection.setPadding(new Insets(15));
        selectorSection.setStyle(
            "-fx-background-color: -bg-card; " +
            "-fx-background-radius: 12; " +
            "-fx-border-color: -border-default; " +
            "-fx-border-width: 1; " +
            "-fx-border-radius: 12;"
        );
        
        Label sectionTitle = new Label("⚖  المحامي المسؤول عن القضية");
        sectionTitle.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: -primary-color;");
        
        selectorSection.getChildren().addAll(sectionTitle, selectorRow);
        // Stored before insertion so that any later redraw re-adds this exact section instead of
        // building a new selector.
        lawyerSelectorSection = selectorSection;
        
        // Add to stages container top
        stagesContainer.getChildren().add(0, selectorSection);
        
        // Pre-select from the first stage's lawyer
        if (!litigationStages.isEmpty() && litigationStages.get(0).getLawyerId() != null) {
            // Only the first stage's lawyer is used for pre-selection. If that stage has no lawyer
            // ID, the selector keeps whatever initial state LawyerSelector gives it.
            stageLawyerSelector.selectLawyerById(litigationStages.get(0).getLawyerId());
        }
    }







    /**
     * FXMLLoader calls this during load, before any caller can pass data. All setup therefore
     * lives in setInitializationData.
     */
    @FXML
    public void initialize() {
    }
    
    /**
     * A null client or lawsuit leaves the matching labels as the FXML defined them. A null name,
     * type or subject is shown as "-".
     */
    private void populateSidebar() {
        if (client != null) {
            clientNameDisplay.setText(client.getName() != null ? client.getName() : "-");
        }
        if (currentLawsuit != null) {
            lawsuitTypeDisplay.setText(currentLawsuit.getCaseType() != null ? currentLawsuit.getCaseType() : "-");
            lawsuitSubjectDisplay.setText(currentLawsuit.getCaseSubject() != null ? currentLawsuit.getCaseSubject() : "-");
        }
    }
    
    /**
     * Reached from the FXML and from the empty-state button. It opens the stage form modally and
     * blocks in showAndWait until that form's window closes. A stage saved in the form reaches
     * this screen only through the callback below.
     */
    @FXML
    private void openAddStageDialog() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-stage-dialog.fxml"));
            Parent root = loader.load();
            
            AddStageDialogController dialogController = loader.getController();
            dialogController.setLawsuitId(0); // New lawsuit, no ID yet
            if (client != null) {
                // With no client, the dialog gets no client ID at all, and the form keeps its own
                // default.
                dialogController.setClientId(client.getId());
            }
            
            Stage dialogStage = new Stage();
            dialogStage.setTitle("إضافة درجة تقاضي");
            dialogStage.initModality(Modality.APPLICATION_MODAL);
            dialogStage.initOwner(nextButton != null ? nextButton.getScene().getWindow() : null);
            
            // RESPONSIVE: 82% of screen, capped at 820x720
            javafx.geometry.Rectangle2D screenBounds = Screen.getPrimary().getVisualBounds();
            // Example with visual bounds of 1920×1040: width = min(820, 1574.4) = 820 and height =
            // min(720, 852.8) = 720. The minimums are max(420, 768) = 768 and max(450, 520) = 520.
            double dialogWidth = Math.min(820, screenBounds.getWidth() * 0.82);
            double dialogHeight = Math.min(720, screenBounds.getHeight() * 0.82);
            // Ensure minimum usable size
            double minW = Math.max(420, screenBounds.getWidth() * 0.4);
            // Example with visual bounds of 1366×728: height = min(720, 596.96) = 596.96, while
            // the minimum height is max(450, 364) = 450, so the starting size stays above the
            // minimum.
            double minH = Math.max(450, screenBounds.getHeight() * 0.5);
            dialogStage.setMinWidth(minW);
            dialogStage.setMinHeight(minH);
            Scene dialogScene = new Scene(root, dialogWidth, dialogHeight);
            dialogStage.setScene(dialogScene);
            
            if (nextButton != null && nextButton.getScene() != null) {
                Window owner = nextButton.getScene().getWindow();
                // Centers over the owner without clamping to the screen. Example: an owner at x 0
                // with width 1366 and a dialog width of 820 gives x = (1366 − 820) / 2 = 273.
                dialogStage.setX(owner.getX() + (owner.getWidth() - dialogWidth) / 2);
                dialogStage.setY(owner.getY() + (owner.getHeight() - dialogHeight) / 2);
            }
            
            // The callback only appends the stage and redraws. It does not close the dialog
            // window, so closing is left to the dialog itself.
            dialogController.setCallback(new AddStageDialogController.StageDialogCallback() {
                @Override
                public void onStageSaved(LitigationStage stage) {
                    litigationStages.add(stage);
                    updateStagesDisplay();
                }

                @Override
                public void onFormCancelled() {
                }
            });
            
            // Blocks until the dialog closes. Any stage saved while it was open has already been
            // appended by the callback by then.
            dialogStage.showAndWait();
            
        } catch (IOException e) {
            logger.error("Failed to load add-stage-dialog.fxml", e);
            // Only a failure to load the FXML is caught here. The user sees an alert and the stage
            // list is unchanged.
            showError("خطأ", "تعذر فتح نافذة إضافة درجة تقاضي");
        }
    }
    
    /**
     * Rebuilds the container from scratch. Every card is a new node, so no state kept inside an
     * old card survives. Each add, delete and dialog save ends by calling this method.
     */
    private void updateStagesDisplay() {
        stagesContainer.getChildren().clear();
        // Keep the lawyer selector at the top of the container
        if (lawyerSelectorSection != null) {
            // Re-adding the same node is valid because clear() detached it from the container just
            // above.
            stagesContainer.getChildren().add(lawyerSelectorSection);
        }
        
        // With no stages, the empty state, including its own add button, is the only content below
        // the selector, and no cards are built.
        if (litigationStages.isEmpty()) {
            VBox emptyState = createEmptyState();
            stagesContainer.getChildren().add(emptyState);
            return;
        }

        for (int i = 0; i < litigationStages.size(); i++) {
            LitigationStage stage = litigationStages.get(i);
            VBox card = createStageCard(stage, i);
            stagesContainer.getChildren().add(card);
            
            // Each new card fades in over 300 ms. All the animations start in the same pass, so
            // the cards appear together, not one after another.
            FadeTransition fadeIn = new FadeTransition(Duration.millis(300), card);
            fadeIn.setFromValue(0);
            fadeIn.setToValue(1);
            fadeIn.play();
        }
    }
    

    /**
     * Creates an inspiring empty state with guide steps and a prominent CTA button.
     */
    private VBox createEmptyState() {
        // Builds the placeholder shown when the list is empty. Its button opens the same add-stage
        // dialog as the FXML action. Colors come from looked-up CSS variables such as -bg-card, so
        // the active stylesheet must define them.
        VBox emptyContainer = new VBox(0);
        emptyContainer.setAlignment(Pos.CENTER);
        emptyContainer.setStyle(
                "-fx-background-color: -bg-card;" +
                "-fx-background-radius: 16;" +
                "-fx-border-color: -border-default;" +
                "-fx-border-width: 1;" +
                "-fx-border-radius: 16;" +
                "-fx-effect: -shadow-md;"
        );
        emptyContainer.setPadding(new Insets(40, 30, 40, 30));
        emptyContainer.setMaxWidth(Double.MAX_VALUE);

        // ── Gradient top accent strip ──
        Region topAccent = new Region();
        topAccent.setStyle(
                "-fx-background-color: linear-gradient(to left, -primary-color, -secondary-color); " +
                "-fx-background-radius: 16 16 0 0;"
        );
        topAccent.setPrefHeight(4);
        topAccent.setMaxWidth(Double.MAX_VALUE);
        // The strip is wrapped in a StackPane that carries the same top corner radius as the
        // container, so the accent follows the card's rounded top.
        StackPane accentClip = new StackPane(topAccent);
        accentClip.setStyle("-fx-background-radius: 16 16 0 0; -fx-overflow: hidden;");
        accentClip.setMaxWidth(Double.MAX_VALUE);

        // ── Icon area ──
        StackPane iconCircle = new StackPane();
        iconCircle.setPrefSize(80, 80);
        iconCircle.setMaxSize(80, 80);
        iconCircle.setStyle(
                "-fx-background-color: -primary-light;" +
                "-fx-background-radius: 40;" +
                "-fx-border-color: -primary-color;" +
                "-fx-border-width: 2;" +
                "-fx-border-radius: 40;"
        );
        Label iconLabel = new Label("⚖");
        iconLabel.setStyle("-fx-font-size: 36px;");
        iconCircle.getChildren().add(iconLabel);
        VBox.setMargin(iconCircle, new Insets(10, 0, 0, 0));

        // ── Title ──
        Label titleLabel = new Label("لا توجد درجات تقاضي بعد");
        titleLabel.setStyle(
                "-fx-font-size: 20px; " +
                "-fx-font-weight: bold; " +
                "-fx-text-fill: -text-primary;"
        );
        titleLabel.setAlignment(Pos.CENTER);
        VBox.setMargin(titleLabel, new Insets(16, 0, 0, 0));

        // ── Subtitle ──
        Label subtitleLabel = new Label("يجب إضافة درجة تقاضي واحدة على الأقل لإتمام إنشاء القضية");
        subtitleLabel.setStyle(
                "-fx-font-size: 14px; " +
                "-fx-text-fill: -text-secondary; " +
                "-fx-text-alignment: center;"
        );
        subtitleLabel.setWrapText(true);
        subtitleLabel.setMaxWidth(420);
        subtitleLabel.setAlignment(Pos.CENTER);
        VBox.setMargin(subtitleLabel, new Insets(6, 0, 0, 0));

        // ── Guide steps container ──
        VBox guideBox = new VBox(10);
        guideBox.setAlignment(Pos.CENTER_RIGHT);
        guideBox.setPadding(new Insets(20, 25, 20, 25));
        guideBox.setStyle(
                "-fx-background-color: -bg-hover;" +
                "-fx-background-radius: 10;" +
                "-fx-border-color: -border-default;" +
                "-fx-border-width: 1;" +
                "-fx-border-radius: 10;"
        );
        guideBox.setMaxWidth(480);

        Label guideTitle = new Label("📋 كيف تبدأ؟");
        guideTitle.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: -text-primary;");

        // The third argument is the name of a looked-up color from the stylesheet. createGuideStep
        // places it straight into the circle's -fx-background-color.
        HBox step1 = createGuideStep("1", "اضغط على الزر أدناه لإضافة درجة تقاضي", "-primary-color");
        HBox step2 = createGuideStep("2", "اختر نوع الدرجة (ابتدائي، استئناف، تنفيذ...)", "-secondary-color");
        HBox step3 = createGuideStep("3", "أضف الجلسات والأحكام والمهام داخل الدرجة", "-status-success-strong");
        HBox step4 = createGuideStep("4", "اضغط \"حفظ وإنهاء القضية\" للحفظ النهائي", "-status-warning-strong");

        guideBox.getChildren().addAll(guideTitle, step1, step2, step3, step4);
        VBox.setMargin(guideBox, new Insets(24, 0, 0, 0));

        // ── CTA Button ──
        Button ctaButton = new Button("➕  إضافة درجة تقاضي جديدة");
        ctaButton.setStyle(
                "-fx-background-color: -primary-color;" +
                "-fx-text-fill: -text-on-primary;" +
                "-fx-font-size: 16px;" +
                "-fx-font-weight: bold;" +
                "-fx-padding: 14 32;" +
                "-fx-background-radius: 10;" +
                "-fx-cursor: hand;" +
                "-fx-effect: -shadow-sm;"
        );
        // Hover replaces the whole inline style instead of changing one property. The entered and
        // exited strings differ only in background color and shadow, so an edit to one must also
        // be made in the other and in the initial style above.
        ctaButton.setOnMouseEntered(e -> ctaButton.setStyle(
                "-fx-background-color: -primary-hover;" +
                "-fx-text-fill: -text-on-primary;" +
                "-fx-font-size: 16px;" +
                "-fx-font-weight: bold;" +
                "-fx-padding: 14 32;" +
                "-fx-background-radius: 10;" +
                "-fx-cursor: hand;" +
                "-fx-effect: -shadow-md;"
        ));
        ctaButton.setOnMouseExited(e -> ctaButton.setStyle(
                "-fx-background-color: -primary-color;" +
                "-fx-text-fill: -text-on-primary;" +
                "-fx-font-size: 16px;" +
                "-fx-font-weight: bold;" +
                "-fx-padding: 14 32;" +
                "-fx-background-radius: 10;" +
                "-fx-cursor: hand;" +
                "-fx-effect: -shadow-sm;"
        ));
        // Calls the same method as the FXML add action, so both entry points share one dialog
        // flow.
        ctaButton.setOnAction(e -> openAddStageDialog());
        VBox.setMargin(ctaButton, new Insets(28, 0, 10, 0));

        emptyContainer.getChildren().addAll(
                accentClip, iconCircle, titleLabel, subtitleLabel, guideBox, ctaButton
        );

        // ── Entrance animation ──
        emptyContainer.setOpacity(0);
        javafx.animation.FadeTransition fadeIn = new javafx.animation.FadeTransition(
                javafx.util.Duration.millis(400), emptyContainer);
        fadeIn.setFromValue(0);
        fadeIn.setToValue(1);
        fadeIn.play();

        return emptyContainer;
    }

    /**
     * Helper to create a guide step row (right-aligned RTL).
     */
    private HBox createGuideStep(String number, String text, String colorVar) {
        // Adds the description before the number circle. With CENTER_RIGHT alignment, the circle
        // ends at the right edge of the row.
        HBox row = new HBox(10);
        row.setAlignment(Pos.CENTER_RIGHT);

        Label desc = new Label(text);
        desc.setStyle("-fx-font-size: 13px; -fx-text-fill: -text-secondary;");
        desc.setWrapText(true);

        StackPane numCircle = new StackPane();
        numCircle.setPrefSize(26, 26);
        numCircle.setMaxSize(26, 26);
        // colorVar is joined into the style text as it stands. Any value that is not a valid paint
        // or looked-up color makes the background rule fail for that circle.
        numCircle.setStyle(
                "-fx-background-color: " + colorVar + ";" +
                "-fx-background-radius: 13;"
        );
        Label numLabel = new Label(number);
        numLabel.setStyle("-fx-font-size: 12px; -fx-font-weight: bold; -fx-text-fill: white;");
        numCircle.getChildren().add(numLabel);

        row.getChildren().addAll(desc, numCircle);
        return row;
    }

    /**
     * Assembles one card in a fixed order: header with type and delete button, court and case
     * details, separator, item buttons, and item counts. Every handler on the card captures this
     * stage object, so each action works on this stage and no other.
     */
    private VBox createStageCard(LitigationStage stage, int index) {
        VBox card = new VBox(10);
        card.getStyleClass().add("stage-card");
        
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_RIGHT);
        
        // A stage with no type shows a placeholder text in place of a display name.
        String typeName = stage.getStageType() != null ? stage.getStageType().getDisplayName() : "غير محدد";
        Label typeLabel = new Label("⚖️ " + typeName);
        typeLabel.getStyleClass().add("stage-card-title");
        
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        
        Button deleteBtn = new Button("حذف الدرجة 🗑️");
        deleteBtn.getStyleClass().add("stage-card-delete-button");
        // remove(Object) drops the first list entry equal to this stage, and every item attached
        // to it goes with it. There is no confirmation step, and the redraw shows the result at
        // once.
        deleteBtn.setOnAction(e -> {
            litigationStages.remove(stage);
            updateStagesDisplay();
        });
        
        header.getChildren().addAll(typeLabel, spacer, deleteBtn);

        VBox details = new VBox(5);
        // The court line appears only when the name is both non-null and non-empty. Otherwise the
        // details box may stay empty.
        if (stage.getCourtName() != null && !stage.getCourtName().isEmpty()) {
            Label courtLabel = new Label("🏛️ المحكمة: " + stage.getCourtName());
            courtLabel.getStyleClass().add("stage-card-detail-label");
            details.getChildren().add(courtLabel);
        }
        
        if (stage.getCaseNumber() != null && !stage.getCaseNumber().isEmpty()) {
            // The year is appended after " / " only when it is non-null. A case number with no
            // year shows the number alone.
            Label caseLabel = new Label("🔢 رقم القضية: " + stage.getCaseNumber() + 
                                       (stage.getCaseYear() != null ? " / " + stage.getCaseYear() : ""));
            caseLabel.getStyleClass().add("stage-card-detail-label");
            details.getChildren().add(caseLabel);
        }

        // Create and add the new actions toolbar for this stage
        HBox actionsBar = createStageActionsBar(stage);

        // Summary of added items
        VBox nestedItemsBox = createNestedItemsSummary(stage);
        
        card.getChildren().addAll(header, details, new Separator(), actionsBar, nestedItemsBox);
        
        return card;
    }

    /**
     * Creates a toolbar with buttons to add items related to a specific litigation stage.
     */
    private HBox createStageActionsBar(LitigationStage stage) {
        // Builds seven buttons, each bound through a lambda to the stage passed in. Each one opens
        // a different form whose callback adds to one of this stage's child lists.
        HBox actionsBar = new HBox(8);
        actionsBar.setAlignment(Pos.CENTER_RIGHT);
        actionsBar.setPadding(new Insets(10, 5, 10, 5));

        Label titleLabel = new Label("إضافة عناصر:");
        titleLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: -primary-color;");

        Button addSessionBtn = createActionBarButton("+ جلسة", "success");
        addSessionBtn.setOnAction(e -> openAddSessionDialog(stage));
        
        Button addJudgmentBtn = createActionBarButton("+ حكم", "accent");
        addJudgmentBtn.setOnAction(e -> openAddJudgmentDialog(stage));
        
        Button addTaskBtn = createActionBarButton("+ مهمة", "secondary");
        addTaskBtn.setOnAction(e -> openAddTaskDialog(stage));
        
        Button addExpertBtn = createActionBarButton("+ خبير", "purple");
        addExpertBtn.setOnAction(e -> openAddExpertDialog(stage));
        
        Button addInvestigationBtn = createActionBarButton("+ تحقيق", "warning");
        addInvestigationBtn.setOnAction(e -> openAddInvestigationDialog(stage));
        
        Button addProcedureBtn = createActionBarButton("+ إجراء تنفيذ", "orange");
        addProcedureBtn.setOnAction(e -> openAddProcedureDialog(stage));
        
        Button addReportBtn = createActionBarButton("+ محضر", "danger");
        addReportBtn.setOnAction(e -> openAddReportDialog(stage));

        actionsBar.getChildren().addAll(
                titleLabel, 
                addSessionBtn, addJudgmentBtn, addTaskBtn, addExpertBtn,
                addInvestigationBtn, addProcedureBtn, addReportBtn
        );
        
        return actionsBar;
    }

    private Button createActionBarButton(String text, String colorClass) {
        Button button = new Button(text);
        // Every button gets the shared base class plus one color class, such as "success" or
        // "danger". How they look depends entirely on the stylesheet rules for that pair.
        button.getStyleClass().addAll("stage-action-bar-button", colorClass);
        return button;
    }

    /**
     * Reads the sizes of the stage's seven child lists, so each getter must return a non-null
     * list. The lines appear in a fixed order regardless of which items were added first.
     */
    private VBox createNestedItemsSummary(LitigationStage stage) {
        VBox summaryBox = new VBox(5);
        summaryBox.setPadding(new Insets(10, 0, 0, 0));

        addSummaryLine(summaryBox, "الجلسات المضافة:", stage.getSessions().size());
        addSummaryLine(summaryBox, "الأحكام المضافة:", stage.getJudgments().size());
        addSummaryLine(summaryBox, "المهام المضافة:", stage.getAdministrativeTasks().size());
        addSummaryLine(summaryBox, "الخبراء المضافين:", stage.getExperts().size());
        addSummaryLine(summaryBox, "التحقيقات المضافة:", stage.getProsecutionInvestigations().size());
        addSummaryLine(summaryBox, "إجراءات التنفيذ:", stage.getExecutionProcedures().size());
        addSummaryLine(summaryBox, "المحاضر المضافة:", stage.getPoliceReports().size());

        return summaryBox;
    }

    private void addSummaryLine(VBox box, String title, int count) {
        // Zero counts are skipped. A stage with 2 sessions and nothing else gets one line ending
        // in "(2)". A stage with no items gets an empty box.
        if (count > 0) {
            Label lbl = new Label("• " + title + " (" + count + ")");
            lbl.getStyleClass().add("stage-summary-label");
            box.getChildren().add(lbl);
        }
    }
    
    // --- FORM OPENING METHODS ---

    private void openAddSessionDialog(LitigationStage stage) {
        // Same pattern as the other item forms: load the form, pass a placeholder ID, copy the
        // form's attachment lists onto the new item in the save callback, add the item to this
        // stage, close the form, and redraw. showModal blocks until the form closes.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-judicial-session-form.fxml"));
            Parent root = loader.load();
            AddJudicialSessionFormController controller = loader.getController();
            controller.setCaseId(0); // New lawsuit
            controller.setCallback(new AddJudicialSessionFormController.JudicialSessionFormCallback() {
                @Override
                public void onJudicialSessionSaved(JudicialSession session) {
                    // Store pending attachments in the session
                    session.setPendingAttachments(new ArrayList<>(controller.getAttachments()));
                    session.setPendingDeletedAttachments(new ArrayList<>(controller.getDeletedAttachments()));
                    stage.getSessions().add(session);
                    // Closing the window makes the showAndWait in showModal return. The redraw
                    // after it shows the new count on the card.
                    closeWindow(root);
                    updateStagesDisplay();
                }
                @Override
                public void onFormCancelled() { closeWindow(root); }
            });
            showModal(root, "إضافة جلسة قضائية");
        } catch (IOException e) { logger.error("Error", e); }
    }

    /**
     * Differs from the other item forms in three ways. It passes the lawsuit object or -1, it
     * gives the form the in-memory stage list, and it sizes its window through
     * configureResponsiveDialog with a fixed 700×650 preference instead of showModal.
     */
    private void openAddJudgmentDialog(LitigationStage stage) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-judgment-form.fxml"));
            Parent root = loader.load();
            AddJudgmentController controller = loader.getController();
            
            // Use the lawsuit if available, otherwise a transient ID
            if (currentLawsuit != null) {
                controller.setLawsuit(currentLawsuit);
            } else {
                controller.setLawsuitId(-1); // Transient ID
            }

            // Set in-memory stage info for deferred linking
            controller.setInMemoryStages(litigationStages, stage);
            
            controller.setCallback(new AddJudgmentController.JudgmentFormCallback() {
                @Override
                public void onJudgmentSaved(Judgment item) {
                    // Store pending attachments in the judgment
                    item.setPendingAttachments(new ArrayList<>(controller.getAttachments()));
                    item.setPendingDeletedAttachments(new ArrayList<>(controller.getDeletedAttachments()));
                    
                    // Ensure the judgment is linked to the current stage
                    item.setStageId(stage.getId());
                    item.setStage(stage.getStageTypeName());
                    stage.getJudgments().add(item);
                    closeWindow(root);
                    updateStagesDisplay();
                }
                @Override
                public void onFormCancelled() { closeWindow(root); }
            });
            
            // Responsive dialog setup - up to 85% of the target screen
            Stage dialogStage = new Stage();
            dialogStage.setTitle("إضافة حكم قضائي");
            dialogStage.initModality(Modality.APPLICATION_MODAL);
            // Without a scene there is no owner, and configureResponsiveDialog then centers on the
            // chosen screen instead.
            if (stagesContainer != null && stagesContainer.getScene() != null) {
                dialogStage.initOwner(stagesContainer.getScene().getWindow());
            }
            // Must run before showAndWait because it creates the Scene and sets the position.
            configureResponsiveDialog(dialogStage, root, 700, 650);
            dialogStage.showAndWait();
            
        } catch (IOException e) { 
            logger.error("Error", e); 
        }
    }

    /**
     * Passes 0 through setLawsuitId. Saved tasks go into this stage's administrative task list,
     * carrying their pending attachments.
     */
    private void openAddTaskDialog(LitigationStage stage) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-administrative-task-form.fxml"));
            Parent root = loader.load();
            AddAdministrativeTaskFormController controller = loader.getController();
            controller.setLawsuitId(0);
            controller.setCallback(new AddAdministrativeTaskFormController.AdministrativeTaskFormCallback() {
                @Override
                public void onAdministrativeTaskSaved(AdministrativeTask item) {
                    // Store pending attachments in the task
                    item.setPendingAttachments(new ArrayList<>(controller.getAttachments()));
                    item.setPendingDeletedAttachments(new ArrayList<>(controller.getDeletedAttachments()));
                    stage.getAdministrativeTasks().add(item);
                    closeWindow(root);
                    updateStagesDisplay();
                }
                @Override
                public void onFormCancelled() { closeWindow(root); }
            });
            showModal(root, "إضافة مهمة إدارية");
        } catch (IOException e) { logger.error("Error", e); }
    }

    /**
     * Passes 0 through setLawsuitId. Saved experts go into this stage's expert list, carrying
     * their pending attachments.
     */
    private void openAddExpertDialog(LitigationStage stage) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-expert-form.fxml"));
            Parent root = loader.load();
            AddExpertFormController controller = loader.getController();
            controller.setLawsuitId(0);
            controller.setCallback(new AddExpertFormController.ExpertFormCallback() {
                @Override
                public void onExpertSaved(Expert item) {
                    // Store pending attachments in the expert
                    item.setPendingAttachments(new ArrayList<>(controller.getAttachments()));
                    item.setPendingDeletedAttachments(new ArrayList<>(controller.getDeletedAttachments()));
                    stage.getExperts().add(item);
                    closeWindow(root);
                    updateStagesDisplay();
                }
                @Override
                public void onFormCancelled() { closeWindow(root); }
            });
            showModal(root, "إضافة خبير");
        } catch (IOException e) { logger.error("Error", e); }
    }

    /**
     * Passes 0 through setLawsuitId. Saved investigations go into this stage's prosecution
     * investigation list, carrying their pending attachments.
     */
    private void openAddInvestigationDialog(LitigationStage stage) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-investigation-form.fxml"));
            Parent root = loader.load();
            AddProsecutionInvestigationFormController controller = loader.getController();
            controller.setLawsuitId(0);
            controller.setCallback(new AddProsecutionInvestigationFormController.ProsecutionInvestigationFormCallback() {
                @Override
                public void onProsecutionInvestigationSaved(ProsecutionInvestigation item) {
                    // Store pending attachments in the investigation
                    item.setPendingAttachments(new ArrayList<>(controller.getAttachments()));
                    item.setPendingDeletedAttachments(new ArrayList<>(controller.getDeletedAttachments()));
                    stage.getProsecutionInvestigations().add(item);
                    closeWindow(root);
                    updateStagesDisplay();
                }
                @Override
                public void onFormCancelled() { closeWindow(root); }
            });
            showModal(root, "إضافة تحقيق نيابة");
        } catch (IOException e) { logger.error("Error", e); }
    }

    /**
     * Passes 0 through setLawsuitId. Saved procedures go into this stage's execution procedure
     * list, carrying their pending attachments.
     */
    private void openAddProcedureDialog(LitigationStage stage) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-execution-procedure-form.fxml"));
            Parent root = loader.load();
            AddExecutionProcedureFormController controller = loader.getController();
            controller.setLawsuitId(0);
            controller.setCallback(new AddExecutionProcedureFormController.ExecutionProcedureFormCallback() {
                @Override
                public void onExecutionProcedureSaved(ExecutionProcedure item) {
                    // Store pending attachments in the procedure
                    item.setPendingAttachments(new ArrayList<>(controller.getAttachments()));
                    item.setPendingDeletedAttachments(new ArrayList<>(controller.getDeletedAttachments()));
                    stage.getExecutionProcedures().add(item);
                    closeWindow(root);
                    updateStagesDisplay();
                }
                @Override
                public void onFormCancelled() { closeWindow(root); }
            });
            showModal(root, "إضافة إجراء تنفيذ");
        } catch (IOException e) { logger.error("Error", e); }
    }

    /**
     * Uses setCaseId, like the session form, not setLawsuitId. Saved reports go into this stage's
     * police report list.
     */
    private void openAddReportDialog(LitigationStage stage) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-police-report-form.fxml"));
            Parent root = loader.load();
            AddPoliceReportFormController controller = loader.getController();
            controller.setCaseId(0);
            controller.setCallback(new AddPoliceReportFormController.PoliceReportFormCallback() {
                @Override
                public void onPoliceReportSaved(PoliceReport item) {
                    // Store pending attachments in the report
                    item.setPendingAttachments(new ArrayList<>(controller.getAttachments()));
                    item.setPendingDeletedAttachments(new ArrayList<>(controller.getDeletedAttachments()));
                    stage.getPoliceReports().add(item);
                    closeWindow(root);
                    updateStagesDisplay();
                }
                @Override
                public void onFormCancelled() { closeWindow(root); }
            });
            showModal(root, "إضافة محضر شرطة");
        } catch (IOException e) { logger.error("Error", e); }
    }
    
    /**
     * Shows a modal dialog with specified content using WindowManager.
     */
    private void showModal(Parent root, String title) {
        // Defaults to 800×650 and uses the root's preferred size only where it is positive. A
        // Region whose preferred size is left at USE_COMPUTED_SIZE reports −1, so it keeps the
        // default. Sizing and placement are delegated to WindowManager.setupResponsiveDialog, and
        // showAndWait blocks until the form closes.
        Stage stage = new Stage();
        stage.setTitle(title);
        stage.initModality(Modality.APPLICATION_MODAL);
        
        if (stagesContainer != null && stagesContainer.getScene() != null) {
            stage.initOwner(stagesContainer.getScene().getWindow());
        }
        
        // Get preferred size from root if available
        double prefWidth = 800;
        double prefHeight = 650;
        if (root instanceof Region) {
            Region r = (Region) root;
            if (r.getPrefWidth() > 0) prefWidth = r.getPrefWidth();
            if (r.getPrefHeight() > 0) prefHeight = r.getPrefHeight();
        }
        
        WindowManager.setupResponsiveDialog(stage, root, prefWidth, prefHeight);
        stage.showAndWait();
    }
    
    /**
     * Configure dialog to be responsive (up to 85% of the target screen).
     */
    private void configureResponsiveDialog(Stage stage, Parent root, double prefWidth, double prefHeight) {
        // Chooses the screen whose visual bounds contain the owner's center point, falling back to
        // the primary screen. It then sizes the dialog to at most 85% of that screen, centers it,
        // and clamps it inside the screen.
        Window owner = null;
        if (stagesContainer != null && stagesContainer.getScene() != null) {
            owner = stagesContainer.getScene().getWindow();
        }
        
        // Find the screen that contains the owner window
        Screen targetScreen = null;
        if (owner != null) {
            double centerX = owner.getX() + owner.getWidth() / 2;
            double centerY = owner.getY() + owner.getHeight() / 2;
            for (Screen screen : Screen.getScreens()) {
                Rectangle2D bounds = screen.getVisualBounds();
                // The owner's center point decides the screen, so a window spanning two monitors
                // opens its dialog on the one holding its middle.
                if (bounds.contains(centerX, centerY)) {
                    targetScreen = screen;
                    break;
                }
            }
        }
        if (targetScreen == null) {
            targetScreen = Screen.getPrimary();
        }
        
        Rectangle2D screenBounds = targetScreen.getVisualBounds();
        
        // Calculate responsive dimensions (85% of screen but never exceed prefWidth/prefHeight)
        double dialogWidth = Math.min(prefWidth, screenBounds.getWidth() * 0.85);
        double dialogHeight = Math.min(prefHeight, screenBounds.getHeight() * 0.85);
        
        // Ensure minimums
        dialogWidth = Math.max(dialogWidth, 400);
        dialogHeight = Math.max(dialogHeight, 350);
        
        Scene scene = new Scene(root, dialogWidth, dialogHeight);
        stage.setScene(scene);
        
        // Set minimum size for usability
        stage.setMinWidth(400);
        stage.setMinHeight(350);
        
        // Center dialog over owner if available
        double dialogX, dialogY;
        if (owner != null) {
            // Centers over the owner. An owner at x 0 with width 1366 and a dialog width of 700
            // gives x = 333.
            dialogX = owner.getX() + (owner.getWidth() - dialogWidth) / 2;
            dialogY = owner.getY() + (owner.getHeight() - dialogHeight) / 2;
        } else {
            dialogX = screenBounds.getMinX() + (screenBounds.getWidth() - dialogWidth) / 2;
            dialogY = screenBounds.getMinY() + (screenBounds.getHeight() - dialogHeight) / 2;
        }
        
        // Ensure dialog stays within screen bounds
        dialogX = Math.max(screenBounds.getMinX(), Math.min(dialogX, screenBounds.getMaxX() - dialogWidth));
        dialogY = Math.max(screenBounds.getMinY(), Math.min(dialogY, screenBounds.getMaxY() - dialogHeight));
        
        stage.setX(dialogX);
        stage.setY(dialogY);
    }

    /**
     * Does nothing if the root is no longer in a scene or window. Otherwise it casts the window to
     * Stage, which holds for every dialog this class opens.
     */
    private void closeWindow(Parent root) {
        if (root != null && root.getScene() != null && root.getScene().getWindow() != null) {
            ((Stage) root.getScene().getWindow()).close();
        }
    }

    /**
     * Stops with an alert when there is no stage. Otherwise it copies the stages into the builder,
     * applies the chosen lawyer, takes lawsuit-level fields from the active stage, saves, stores
     * deferred attachments, and switches to the main view. If the save fails, the builder is not
     * reset, so the user stays on this step with all data intact.
     */
    @FXML
    private void handleNext() {
        if (litigationStages.isEmpty()) {
            showError("تنبيه", "يجب إضافة درجة تقاضي واحدة على الأقل للاستمرار.");
            return;
        }
        
        // Clearing and re-adding makes the builder's list match the local list in both content and
        // order, including stages deleted on this screen.
        builder.getLitigationStages().clear();
        
        // Get selected lawyer from selector
        Integer selectedLawyerId = stageLawyerSelector.getSelectedLawyerId();
        for (LitigationStage stage : litigationStages) {
            // Set the lawyer for each stage
            if (selectedLawyerId != null) {
                stage.setLawyerId(selectedLawyerId);
            }
            builder.addLitigationStage(stage);
        }
        // The lawsuit's own court, circuit, judge, degree and power of attorney are those of its
        // current stage, and the lawyer chosen above is its responsible lawyer.
        Lawsuit lawsuit = builder.getCurrentLawsuit();
        // The builder's stage list is placed on the lawsuit first so that getActiveStage chooses
        // among the stages just written. Which one counts as active is decided in Lawsuit.
        lawsuit.setStages(builder.getLitigationStages());
        LitigationStage current = lawsuit.getActiveStage();
        // Keeps the case type and subject already on the lawsuit but replaces the court, circuit,
        // judge and authority fields with those of the active stage, through the builder's chained
        // setters.
        builder.setBasicDetails(lawsuit.getCaseType(), lawsuit.getCaseSubject(), current.getCourtName())
                .setCircuitDetails(current.getCircuitNumber(), current.getCircuitName(), current.getJudgeName())
                .setLegalAuthority(current.getStageTypeName(), current.getAuthority(), current.getAuthorityName());
        lawsuit.setPowerOfAttorney(current.getPowerOfAttorney());
        lawsuit.setResponsibleLawyerId(selectedLawyerId);
        
        try {
            // Returns the new lawsuit's ID, which ties every attachment saved below to this
            // lawsuit. Any exception skips straight to the outer catch, before any attachment is
            // stored.
            int newLawsuitId = builder.saveToDatabase();
            
            // Save deferred attachments for all entities across all stages
            LegalDAO legalDAO = new LegalDAOImpl();
            for (LitigationStage stage : litigationStages) {
                // Save Police Report attachments
                for (PoliceReport pr : stage.getPoliceReports()) {
                    // Entities with nothing pending are skipped. Each entity has its own try, so
                    // one failure is logged and the loop goes on. The pending lists are cleared
                    // only after a successful save. Police reports also pass their report number.
                    if (!pr.getPendingAttachments().isEmpty() || !pr.getPendingDeletedAttachments().isEmpty()) {
                        try {
                            AttachmentUIHelper.saveAttachmentsForEntity(
                                legalDAO, pr.getPendingAttachments(), pr.getPendingDeletedAttachments(),
                                "POLICE_REPORT", pr.getId(), newLawsuitId, pr.getStageId(), pr.getReportNumber()
                            );
                            pr.getPendingAttachments().clear();
                            pr.getPendingDeletedAttachments().clear();
                        } catch (Exception e) {
                            logger.error("Failed to save attachments for police report {}", pr.getId(), e);
                        }
                    }
                }
                
                // Save Session attachments
                for (JudicialSession s : stage.getSessions()) {
                    if (!s.getPendingAttachments().isEmpty() || !s.getPendingDeletedAttachments().isEmpty()) {
                        try {
                            AttachmentUIHelper.saveAttachmentsForEntity(
                                legalDAO, s.getPendingAttachments(), s.getPendingDeletedAttachments(),
                                "SESSION", s.getId(), newLawsuitId, s.getStageId()
                            );
                            s.getPendingAttachments().clear();
                            s.getPendingDeletedAttachments().clear();
                        } catch (Exception e) {
                            logger.error("Failed to save attachments for session {}", s.getId(), e);
                        }
                    }
                }
                
                // Save Judgment attachments
                for (Judgment j : stage.getJudgments()) {
                    if (!j.getPendingAttachments().isEmpty() || !j.getPendingDeletedAttachments().isEmpty()) {
                        try {
                            AttachmentUIHelper.saveAttachmentsForEntity(
                                legalDAO, j.getPendingAttachments(), j.getPendingDeletedAttachments(),
                                "JUDGMENT", j.getId(), newLawsuitId, j.getStageId()
                            );
                            j.getPendingAttachments().clear();
                            j.getPendingDeletedAttachments().clear();
                        } catch (Exception e) {
                            logger.error("Failed to save attachments for judgment {}", j.getId(), e);
                        }
                    }
                }
                
                // Save Task attachments
                for (AdministrativeTask t : stage.getAdministrativeTasks()) {
                    if (!t.getPendingAttachments().isEmpty() || !t.getPendingDeletedAttachments().isEmpty()) {
                        try {
                            AttachmentUIHelper.saveAttachmentsForEntity(
                                legalDAO, t.getPendingAttachments(), t.getPendingDeletedAttachments(),
                                "TASK", t.getId(), newLawsuitId, t.getStageId()
                            );
                            t.getPendingAttachments().clear();
                            t.getPendingDeletedAttachments().clear();
                        } catch (Exception e) {
                            logger.error("Failed to save attachments for task {}", t.getId(), e);
                        }
                    }
                }
                
                // Save Expert attachments
                for (Expert ex : stage.getExperts()) {
                    if (!ex.getPendingAttachments().isEmpty() || !ex.getPendingDeletedAttachments().isEmpty()) {
                        try {
                            AttachmentUIHelper.saveAttachmentsForEntity(
                                legalDAO, ex.getPendingAttachments(), ex.getPendingDeletedAttachments(),
                                "EXPERT", ex.getId(), newLawsuitId, ex.getStageId()
                            );
                            ex.getPendingAttachments().clear();
                            ex.getPendingDeletedAttachments().clear();
                        } catch (Exception e) {
                            logger.error("Failed to save attachments for expert {}", ex.getId(), e);
                        }
                    }
                }
                
                // Save Investigation attachments
                for (ProsecutionInvestigation pi : stage.getProsecutionInvestigations()) {
                    if (!pi.getPendingAttachments().isEmpty() || !pi.getPendingDeletedAttachments().isEmpty()) {
                        try {
                            AttachmentUIHelper.saveAttachmentsForEntity(
                                legalDAO, pi.getPendingAttachments(), pi.getPendingDeletedAttachments(),
                                "INVESTIGATION", pi.getId(), newLawsuitId, pi.getStageId()
                            );
                            pi.getPendingAttachments().clear();
                            pi.getPendingDeletedAttachments().clear();
                        } catch (Exception e) {
                            logger.error("Failed to save attachments for investigation {}", pi.getId(), e);
                        }
                    }
                }
                
                // Save Execution Procedure attachments
                for (ExecutionProcedure ep : stage.getExecutionProcedures()) {
                    if (!ep.getPendingAttachments().isEmpty() || !ep.getPendingDeletedAttachments().isEmpty()) {
                        try {
                            AttachmentUIHelper.saveAttachmentsForEntity(
                                legalDAO, ep.getPendingAttachments(), ep.getPendingDeletedAttachments(),
                                "EXECUTION", ep.getId(), newLawsuitId, ep.getStageId()
                            );
                            ep.getPendingAttachments().clear();
                            ep.getPendingDeletedAttachments().clear();
                        } catch (Exception e) {
                            logger.error("Failed to save attachments for procedure {}", ep.getId(), e);
                        }
                    }
                }
            }
            
            // Clear session after success
            SessionManager.getInstance().resetCurrentBuilder();

            
            // An exception from here on also reaches the outer catch, even though the lawsuit and
            // its attachments are already stored by then.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/main-view.fxml"));
            Parent mainRoot = loader.load();
            
            // Reuses the current window for the main view instead of opening a new one, then
            // maximizes it.
            Stage currentStage = (Stage) nextButton.getScene().getWindow();
            currentStage.setScene(new Scene(mainRoot));
            currentStage.setTitle("المحامي الذكي - الواجهة الرئيسية");
            currentStage.setMaximized(true);
            
            // Deferred with runLater so the alert opens after the scene swap has been handled. It
            // reports the ID returned by saveToDatabase.
            Platform.runLater(() -> {
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle("نجاح");
                alert.setHeaderText("تم الحفظ بنجاح");
                alert.setContentText("تم إنشاء القضية بنجاح برقم: " + newLawsuitId);
                alert.showAndWait();
            });
            
        } catch (Exception e) {
            logger.error("Failed to save lawsuit", e);
            showError("خطأ في الحفظ", "تعذر حفظ القضية: " + e.getMessage());
        }
    }

    /**
     * Writes the local stages back to the builder, hands the builder to step one's controller, and
     * replaces this window's scene. An IOException is only logged, and the user stays on this
     * step.
     */
    @FXML
    private void navigateBack() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-lawsuit-basic-info.fxml"));
            Parent root = loader.load();
            
            AddLawsuitBasicInfoController controller = loader.getController();
            // The builder is passed back so step one can refill its fields. Stages edited here are
            // written to the builder first so they are kept when returning to this step.
            if (builder != null && builder.getLitigationStages() != null) {
                builder.getLitigationStages().clear();
                for (LitigationStage stage : litigationStages) {
                    builder.addLitigationStage(stage);
                }
            }
            controller.restoreFromBuilder(builder);
            
            // Reuses the same window, so this controller and its scene are dropped once the new
            // scene is set.
            Stage currentWindow = (Stage) backButton.getScene().getWindow();
            currentWindow.setScene(new Scene(root));
            currentWindow.setTitle("إنشاء دعوى - الخطوة 1: البيانات الأساسية");
        } catch (IOException e) {
            logger.error("Failed to navigate back", e);
        }
    }

    /**
     * Deferred with runLater, so callers can return right away and the alert opens once the
     * current event has finished. The header is cleared, so only the title and text show.
     */
    private void showError(String title, String content) {
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.setContentText(content);
            alert.showAndWait();
        });
    }
}
