/*
 * Backs the JavaFX screen for entering or editing a lawsuit and the items attached to it: judicial
 * sessions, execution procedures, police reports, administrative tasks, prosecution investigations
 * and experts. Each item kind lives in its own observable list. An open-dialog method shows a
 * modal FXML form, and its callback either replaces the item at the edit index or appends it. An
 * update method then rebuilds that section's cards, whose edit and delete actions refer back to
 * items by list index. initialize takes the client, litigants and any existing lawsuit from the
 * active SessionManager builder, or from CommonObjects when there is none, then fills the form and
 * draws every section. handleSave checks the required fields and runs performSaveOperation through
 * BackgroundTask, which feeds the form into a LawsuitBuilder, saves the lawsuit row, writes every
 * list with the new id through saveRelatedLists and ends the builder session.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Client;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.Expert;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.Litigant;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.utilities.AttachmentUIHelper;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.CaseTypeManager;
import com.example.demo.utilities.CommonObjects;
import com.example.demo.utilities.HijriDatePicker;
import com.example.demo.utilities.LawsuitBuilder;
import com.example.demo.utilities.SessionManager;
import com.example.demo.utilities.ThemeManager;
import com.example.demo.utilities.ValidationResult;

import java.io.IOException;
import java.sql.SQLException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.PauseTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for adding lawsuit information
 */
public class AddLawsuitController {

    /**
     * Section containers injected from FXML. Every update method that draws into one of them
     * returns at once when it is null, so a layout that leaves a section out simply skips drawing
     * it.
     */
    @FXML
    private VBox policeReportsListContainer;

    @FXML
    private VBox adminTasksListContainer;

    @FXML
    private VBox prosecutionInvestigationsListContainer;

    @FXML
    private VBox expertsListContainer;

    // List Data
    private ObservableList<Litigant> litigants = FXCollections.observableArrayList();
    /**
     * Working copies of what the user adds before or after saving. saveRelatedLists stamps each
     * item with the lawsuit id and inserts it, or updates it when its id is above zero. Cards
     * address items by their position in these lists, so any removal is followed by a full rebuild
     * that renumbers the remaining cards.
     */
    private ObservableList<ExecutionProcedure> executionProcedures = FXCollections.observableArrayList();
    private ObservableList<JudicialSession> judicialSessions = FXCollections.observableArrayList();
    private ObservableList<PoliceReport> policeReports = FXCollections.observableArrayList();
    private ObservableList<AdministrativeTask> administrativeTasks = FXCollections.observableArrayList();
    private ObservableList<ProsecutionInvestigation> prosecutionInvestigations = FXCollections.observableArrayList();
    private ObservableList<Expert> experts = FXCollections.observableArrayList();

    /**
     * Null for a brand-new case until performSaveOperation creates one. An id above zero means the
     * lawsuit row already exists. That switches the session and investigation dialogs to writing
     * each saved item to the database at once, and makes populateFormWithLawsuitData load stored
     * reports, investigations and experts.
     */
    private Lawsuit currentLawsuit;
    /**
     * May stay null when neither the builder nor CommonObjects supplies a client. The sidebar then
     * shows "-" and administrative tasks keep whatever client id they already had.
     */
    private Client client;

    private static final Logger logger = LoggerFactory.getLogger(AddLawsuitController.class);

    // =================== FXML Components ===================

    // 🎯 حاويات البطاقات المطلوبة في النموذج
    @FXML private VBox litigantsCardsContainer;  // حاوي بطاقات الخصوم
    /**
     * Used here only to reach the hosting window: as owner of the error and success alerts, and as
     * the stage whose scene navigateToPreviousScreen replaces.
     */
    @FXML private Button backButton;

    @FXML private VBox summarySidebar;

    // UI Components - Existing
    @FXML private VBox litigantsContainer;
    // Client display labels
    @FXML private Label clientNameDisplay;
    /**
     * Both updateClientSidebar and updateEnhancedClientDisplay write the name, phone and identity
     * labels. In initialize the enhanced one runs second, so its texts, which include trailing
     * colons on the identity type, are the ones left on screen.
     */
    @FXML private Label clientTypeDisplay;
    @FXML private Label clientPhoneDisplay;
    @FXML private Label clientIdDisplay;
    @FXML private Label clientIdTypeDisplay;
    @FXML private Label clientIdIconDisplay;
    @FXML private Label clientEmailDisplay;
    @FXML private Label clientAddressDisplay;
    /**
     * Hidden and unmanaged when the client has no email or address, so the row takes no layout
     * space instead of showing an empty line.
     */
    @FXML private HBox clientEmailRow;
    @FXML private HBox clientAddressRow;

    // FXML Fields
    @FXML private TextField courtNameField;
    /**
     * Only a picker. Choosing an entry copies it into customCaseTypeField, and that text field is
     * what validation checks and what the save path stores as the case type.
     */
    @FXML private ComboBox<String> caseTypeField;
    /**
     * Holds the case type actually validated and saved. Typing here lets the user enter a type
     * that is not in the combo's list.
     */
    @FXML private TextField customCaseTypeField;
    @FXML private TextField caseSubjectField;
    @FXML private TextField caseNumberField;
    @FXML private TextField caseYearField;
    /**
     * Its value is handed unchanged to both the builder and the lawsuit. resetForm sets it to
     * null, and a null value is passed through as it is.
     */
    @FXML private HijriDatePicker caseRegistrationDatePicker;
    @FXML private TextField circuitNumberField;
    @FXML private TextField circuitNameField;
    @FXML private TextField judgeNameField;
    /**
     * Filled from the lawsuit on load and copied back onto currentLawsuit by
     * updateLawsuitFromForm. Unlike the other form fields, it is not handed to the builder
     * separately.
     */
    @FXML private TextField caseFileNumberField;

    /**
     * Receives the expand image from loadToggleIcons, and only when that resource could be read.
     */
    @FXML private ImageView sessionToggleIcon;
    @FXML
    private VBox sessionsListContainer;
    @FXML
    private VBox executionProceduresListContainer;

    @FXML private VBox policeReportSummaryContainer;

    /**
     * The first tab is selected at start-up. After that, every selection change is routed through
     * onTabChanged to updateProgressSteps.
     */
    @FXML
    private TabPane mainTabPane;
    /**
     * Besides triggering the save, this button anchors dialogs to the main window and positions
     * notifications. It also shows save progress: it is disabled and relabelled while the
     * background save runs.
     */
    @FXML
    private Button saveButton;
    @FXML private Button cancelButton;
    /**
     * The list most recently read from the database for this lawsuit. populateFormWithLawsuitData
     * copies its contents into policeReports, and resetForm clears it.
     */
    private List<PoliceReport> currentPoliceReport;
    /**
     * One DAO per controller, shared by the immediate saves in the session and investigation
     * dialogs, by the loads in populateFormWithLawsuitData and by saveRelatedLists during the
     * background save.
     */
    private final LegalDAO legalDAO = new LegalDAOImpl();

    // Icons
    private Image expandIcon;
    /**
     * Loaded next to expandIcon by loadToggleIcons. It stays null when the resource is missing or
     * reading it throws.
     */
    private Image collapseIcon;

    /**
     * The order matters. loadDataFromCommonObjects has to run before the lawsuit check, because it
     * is what sets currentLawsuit. The display updates come after population, so they draw the
     * lists that were just loaded. Police reports and administrative tasks are drawn first by
     * loadCardsAsynchronously rather than here.
     */
    @FXML
    public void initialize() {
        initializeTabPane();
        loadToggleIcons();
        setupCaseTypeField();
        setupCaseTypeInteraction();

        // Load data from common objects (client, processes, etc.)
        loadDataFromCommonObjects();

        // If we have existing lawsuit data, populate the form
        if (currentLawsuit != null) {
            // Besides filling the fields, this may load stored reports, investigations and experts
            // from the database. It also resets client and litigants from the lawsuit and from
            // CommonObjects, overriding what loadDataFromCommonObjects set just before.
            populateFormWithLawsuitData();
        }

        // Initialize UI components
        populateSummarySidebar();
        // Each of these calls clears its container and rebuilds it from the current list, so
        // calling one again later is how any section is refreshed.
        updateEnhancedSessionsDisplay();
        updateEnhancedExecutionProceduresDisplay();
        updateClientAndLitigantsDisplay();
        updateEnhancedProsecutionInvestigationsDisplay();
        updateEnhancedExpertsDisplay();
        // Redraws police reports, administrative tasks and investigations about 100 ms later. The
        // investigations section, already drawn a few lines above, is therefore built a second
        // time.
        loadCardsAsynchronously();

        // Setup keyboard shortcuts
        setupKeyboardShortcuts();
    }

    /**
     * An index of -1 tells the shared dialog method to append the result rather than replace an
     * existing expert.
     */
    @FXML private void openExpertDialog() {
        openExpertDialog(null, -1);
    }

    /**
     * Shows the expert form modally. On save, the expert goes into the experts list only: unlike
     * sessions and investigations it is not written to the database here, but later by
     * saveRelatedLists. If the form's FXML cannot be loaded, the IOException becomes an error
     * dialog instead of propagating.
     */
    private void openExpertDialog(Expert expertToEdit, int index) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-expert-form.fxml"));
            Parent formRoot = loader.load();
            AddExpertFormController controller = loader.getController();

            // In edit mode the form is pre-filled from the existing expert. The edited object
            // comes back through the callback and replaces the list entry.
            if (expertToEdit != null) {
                controller.setEditingExpert(expertToEdit);
            }

            Stage formStage = new Stage();
            // Application-modal, so the lawsuit window cannot be used until the form closes. The
            // owner is set only when the save button already belongs to a scene; otherwise the
            // form has no owner window.
            formStage.initModality(Modality.APPLICATION_MODAL);
            if (saveButton != null && saveButton.getScene() != null) {
                formStage.initOwner(saveButton.getScene().getWindow());
            }
            formStage.setTitle(expertToEdit == null ? "إضافة خبير للقضية" : "تعديل بيانات الخبير");
            formStage.setScene(new Scene(formRoot));
            ThemeManager.applyTheme(formStage.getScene());

            controller.setCallback(new AddExpertFormController.ExpertFormCallback() {
                @Override
                public void onExpertSaved(Expert expert) {
                    // The captured index decides between replace and append. Editing the second
                    // card passes 1, so experts.set(1, expert) is called; the add button passes
                    // -1, so the expert is appended at the end.
                    if (index >= 0) {
                        experts.set(index, expert);
                    } else {
                        experts.add(expert);
                    }
                    updateEnhancedExpertsDisplay();
                    showNotification("تم حفظ بيانات الخبير بنجاح", "#28a745");
                    formStage.close();
                }

                @Override
                public void onFormCancelled() {
                    formStage.close();
                }
            });

            // Blocks until the form is closed. The save and cancel callbacks run while this call
            // is waiting and close the stage themselves.
            formStage.showAndWait();

        } catch (IOException e) {
            logger.error("Failed to load expert form.", e);
            showSaveErrorDialog("خطأ فادح", "لا يمكن تحميل نموذج بيانات الخبير", e.getMessage());
        }
    }
    /**
     * Rebuilds the experts section: a header showing the count, then either an empty-state card or
     * one card per expert loaded from expert-card.fxml. A card that fails to load is logged and
     * left out, with no programmatic fallback card.
     */
    private void updateEnhancedExpertsDisplay() {
        if (expertsListContainer == null) return;

        expertsListContainer.getChildren().clear();

        // Create enhanced section header
        HBox sectionHeader = createEnhancedSectionHeader("الخبراء المنتدبون في القضية", experts.size());
        expertsListContainer.getChildren().add(sectionHeader);

        if (experts.isEmpty()) {
            VBox emptyState = createEmptyStateCard("لا يوجد خبراء مضافون", "اضغط على زر إضافة خبير لربط خبير بالقضية");
            expertsListContainer.getChildren().add(emptyState);
            return;
        }

        // Create enhanced experts container
        VBox expertsContainer = new VBox(15);
        expertsContainer.getStyleClass().add("experts-container");

        // Create cards for each expert
        for (int i = 0; i < experts.size(); i++) {
            try {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/expert-card.fxml"));
                Node expertCard = loader.load();

                ExpertCardController controller = loader.getController();
                // The card receives its list position here and hands that position back in onEdit
                // and onDelete, which is how actions find the right expert.
                controller.setExpert(experts.get(i), i);

                // Set callback for card actions
                int finalI = i;
                controller.setCallback(new ExpertCardController.CardActionCallback() {
                    @Override
                    public void onEdit(Expert expert, int index) {
                        openExpertDialog(expert, index);
                    }

                    @Override
                    public void onDelete(int index) {
                        showDeleteConfirmationDialog("حذف الخبير", "هل أنت متأكد من حذف هذا الخبير من القضية؟", () -> {
                            // Removing by index shifts later experts down by one. The full rebuild
                            // that follows gives every card its new index. For example, deleting
                            // index 0 of three experts leaves the others at 0 and 1.
                            experts.remove(index);
                            updateEnhancedExpertsDisplay();
                            showNotification("تم حذف الخبير بنجاح", "#dc3545");
                        });
                    }
                });

                expertsContainer.getChildren().add(expertCard);

                // Animate card entrance
                controller.playEntranceAnimation();

            } catch (Exception e) {
                // Only this card is skipped. The header count still reflects the full list, so the
                // section can show fewer cards than the badge says.
                logger.error("Failed to create expert card for index " + i, e);
            }
        }

        expertsListContainer.getChildren().add(expertsContainer);
    }

    @FXML private void openProsecutionInvestigationDialog() {
        // An index of -1 makes the dialog append a new investigation rather than replace one.
        openProsecutionInvestigationDialog(null, -1);
    }

    /**
     * Shows the prosecution investigation form modally. Its callback updates the list, then writes
     * to the database at once when the lawsuit already exists. If the form cannot be loaded, an
     * error dialog is shown.
     */
    private void openProsecutionInvestigationDialog(ProsecutionInvestigation investigationToEdit, int index) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-prosecution-investigation-form.fxml"));
            Parent formRoot = loader.load();
            AddProsecutionInvestigationFormController controller = loader.getController();

            if (investigationToEdit != null) {
                controller.setEditingProsecutionInvestigation(investigationToEdit);
            }

            Stage formStage = new Stage();
            formStage.initModality(Modality.APPLICATION_MODAL);
            if (saveButton != null && saveButton.getScene() != null) {
                formStage.initOwner(saveButton.getScene().getWindow());
            }
            formStage.setTitle(investigationToEdit == null ? "إضافة تحقيق نيابة" : "تعديل تحقيق نيابة");
            formStage.setScene(new Scene(formRoot));
            ThemeManager.applyTheme(formStage.getScene());

            controller.setCallback(new AddProsecutionInvestigationFormController.ProsecutionInvestigationFormCallback() {
                @Override
                public void onProsecutionInvestigationSaved(ProsecutionInvestigation investigation) {
                    if (index >= 0) {
                        prosecutionInvestigations.set(index, investigation);
                    } else {
                        prosecutionInvestigations.add(investigation);
                    }

                    // The list and the cards are updated before any database write, so the item
                    // stays visible even if the immediate save fails.
                    updateEnhancedProsecutionInvestigationsDisplay();

                    // Save immediately when the lawsuit already exists in the database
                    if (currentLawsuit != null && currentLawsuit.getId() > 0) {
                        try {
                            investigation.setCaseId(currentLawsuit.getId());
                            // An update needs both an edit and an item that already has an id. An
                            // item that was added earlier but never stored (id 0) is inserted even
                            // when it is being edited. An item loaded with id 12 is updated.
                            if (index >= 0 && investigation.getId() > 0) {
                                legalDAO.updateProsecutionInvestigation(investigation);
                            } else {
                                legalDAO.addProsecutionInvestigation(investigation);
                            }
                            showNotification("تم حفظ تحقيق النيابة في التقويم", "#28a745");
                        } catch (SQLException e) {
                            logger.error("Failed to save prosecution investigation immediately", e);
                            showNotification("تم إضافة التحقيق محلياً - سيُحفظ عند حفظ القضية", "#ffc107");
                        }
                    } else {
                        showNotification("سيُحفظ التحقيق في التقويم عند حفظ القضية", "#17a2b8");
                    }
                    formStage.close();
                }

                @Override
                public void onFormCancelled() {
                    formStage.close();
                }
            });

            formStage.showAndWait();

        } catch (IOException e) {
            logger.error("Failed to load prosecution investigation form.", e);
            showSaveErrorDialog("خطأ فادح", "لا يمكن تحميل نموذج تحقيق النيابة", e.getMessage());
        }
    }

    /**
     * Rebuilds the prosecution investigations section as a two-column grid of cards.
     */
    private void updateEnhancedProsecutionInvestigationsDisplay() {
        if (prosecutionInvestigationsListContainer == null) return;

        prosecutionInvestigationsListContainer.getChildren().clear();

        // Section header
        HBox sectionHeader = createEnhancedSectionHeader("تحقيقات النيابة المضافة", prosecutionInvestigations.size());
        // The header is added before the empty check, so an empty section still shows its title
        // with a count of 0 above the empty-state card.
        prosecutionInvestigationsListContainer.getChildren().add(sectionHeader);

        if (prosecutionInvestigations.isEmpty()) {
            VBox emptyState = createEmptyStateCard("لا توجد تحقيقات مضافة", "اضغط على زر إضافة تحقيق نيابة لإضافة تحقيق جديد");
            prosecutionInvestigationsListContainer.getChildren().add(emptyState);
            return;
        }

        GridPane investigationsGrid = new GridPane();
        investigationsGrid.setHgap(15);
        investigationsGrid.setVgap(15);
        investigationsGrid.getStyleClass().add("investigations-grid");
        ColumnConstraints col1 = new ColumnConstraints();
        col1.setPercentWidth(50);
        col1.setHgrow(Priority.ALWAYS);
        ColumnConstraints col2 = new ColumnConstraints();
        col2.setPercentWidth(50);
        col2.setHgrow(Priority.ALWAYS);
        investigationsGrid.getColumnConstraints().addAll(col1, col2);

        // Create cards
        for (int i = 0; i < prosecutionInvestigations.size(); i++) {
            // Failure to load or set up the FXML card is caught for that index alone, and a card
            // built in code takes its place in the same grid cell.
            try {
                FXMLLoader cardLoader = new FXMLLoader(getClass().getResource("/com/example/demo/prosecution-investigation-card.fxml"));
                Node investigationCard = cardLoader.load();

                ProsecutionInvestigationCardController cardController = cardLoader.getController();
                cardController.setProsecutionInvestigation(prosecutionInvestigations.get(i), i);

                // Set callback
                int finalI = i;

                    cardController.setCallback(new ProsecutionInvestigationCardController.CardActionCallback() {
                        @Override
                        public void onEdit(ProsecutionInvestigation investigation, int index) {
                            openProsecutionInvestigationDialog(investigation, index);
                        }

                        @Override
                        public void onDelete(int index) {
                            showDeleteConfirmationDialog("حذف تحقيق النيابة", "هل أنت متأكد من حذف هذا التحقيق؟", () -> {
                                prosecutionInvestigations.remove(index);
                                updateEnhancedProsecutionInvestigationsDisplay();
                                showNotification("تم حذف تحقيق النيابة بنجاح", "#dc3545");
                            });
                        }

                        @Override
                        public void onViewDetails(ProsecutionInvestigation investigation) {
                            showProsecutionInvestigationDetails(investigation);
                        }
                    });

                // Add to grid
                int row = i / 2;
                int col = i % 2;
                investigationsGrid.add(investigationCard, col, row);

                // Animate
                cardController.playEntranceAnimation();

            } catch (Exception e) {
                logger.error("Failed to create prosecution investigation card for index " + i, e);
                // Fallback card
                Node fallbackCard = createEnhancedProsecutionInvestigationCard(prosecutionInvestigations.get(i), i);
                int row = i / 2;
                int col = i % 2;
                investigationsGrid.add(fallbackCard, col, row);
            }
        }

        prosecutionInvestigationsListContainer.getChildren().add(investigationsGrid);
    }

    // =================== Utility Methods ===================

    /**
     * 🔍 عرض تفاصيل تحقيق النيابة بشكل مفصل
     */
    private void showProsecutionInvestigationDetails(ProsecutionInvestigation investigation) {
        // Builds a plain-text summary in a blocking information alert. Core fields fall back to a
        // placeholder when null, while charges, result, next hearing and notes appear only when
        // present.
        Alert detailAlert = new Alert(Alert.AlertType.INFORMATION);
        detailAlert.setTitle("تفاصيل تحقيق النيابة");

        String headerText = "تحقيق رقم: ";
        // Only null is tested here. An empty police report number is still chosen, which leaves
        // the header with no number, whereas the fallback card also skips blank values.
        if (investigation.getPoliceReportNumber() != null) {
            headerText += investigation.getPoliceReportNumber();
        } else if (investigation.getProsecutionLocalNumber() != null) {
            headerText += investigation.getProsecutionLocalNumber();
        } else {
            headerText += "غير محدد";
        }
        detailAlert.setHeaderText(headerText);

        StringBuilder content = new StringBuilder();
        content.append("📋 المعلومات الأساسية:\n");
        // Dates are shown as yyyy/MM/dd, so a date of 5 March 2024 becomes 2024/03/05.
        content.append("• تاريخ التحقيق: ").append(investigation.getInvestigationDate() != null ?
                investigation.getInvestigationDate().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")) : "غير محدد").append("\n");
        content.append("• وكيل النيابة: ").append(investigation.getProsecutorName() != null ? investigation.getProsecutorName() : "غير محدد").append("\n");
        content.append("• مكتب النيابة: ").append(investigation.getProsecutionOffice() != null ? investigation.getProsecutionOffice() : "غير محدد").append("\n");
        content.append("• نوع التحقيق: ").append(investigation.getInvestigationType() != null ? investigation.getInvestigationType() : "غير محدد").append("\n");
        content.append("• الحالة: ").append(investigation.getInvestigationStatus() != null ? investigation.getInvestigationStatus() : "غير محدد").append("\n\n");

        // These sections are added only for non-blank text, because trim() drops whitespace-only
        // content. That way no empty headed block appears.
        if (investigation.getCharges() != null && !investigation.getCharges().trim().isEmpty()) {
            content.append("⚖️ التهم:\n").append(investigation.getCharges()).append("\n\n");
        }

        if (investigation.getInvestigationResult() != null && !investigation.getInvestigationResult().trim().isEmpty()) {
            content.append("📊 نتيجة التحقيق:\n").append(investigation.getInvestigationResult()).append("\n\n");
        }

        if (investigation.getNextHearingDate() != null) {
            content.append("📅 الجلسة القادمة: ").append(investigation.getNextHearingDate().format(DateTimeFormatter.ofPattern("yyyy/MM/dd"))).append("\n\n");
        }

        if (investigation.getNotes() != null && !investigation.getNotes().trim().isEmpty()) {
            content.append("📝 ملاحظات:\n").append(investigation.getNotes());
        }

        detailAlert.setContentText(content.toString());
        detailAlert.getDialogPane().setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 13px; -fx-background-color: #f8f9fa; -fx-border-color: #6f42c1; -fx-border-width: 2px; -fx-border-radius: 10px;");
        detailAlert.getDialogPane().setPrefWidth(600);
        detailAlert.getDialogPane().setPrefHeight(500);
        detailAlert.showAndWait();
    }

    /**
     * 🔍 إنشاء بطاقة تحقيق نيابة محسنة
     */
    private Node createEnhancedProsecutionInvestigationCard(ProsecutionInvestigation investigation, int index) {
        // Used only when the FXML investigation card cannot be loaded. It shows a title and one
        // summary line, plus edit and delete buttons that reuse the same handlers as the real
        // card.
        HBox card = new HBox(15);
        card.setAlignment(Pos.CENTER_RIGHT);
        card.getStyleClass().add("session-card-enhanced");
        card.setStyle(
                "-fx-background-color: white; " +
                        "-fx-padding: 15; " +
                        "-fx-background-radius: 10; " +
                        "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.08), 8, 0, 0, 3); " +
                        "-fx-border-color: #e9ecef; " +
                        "-fx-border-width: 1; " +
                        "-fx-border-radius: 10;"
        );

        // معلومات التحقيق الأساسية
        VBox detailsBox = new VBox(8);
        detailsBox.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(detailsBox, Priority.ALWAYS);

        // العنوان
        String investigationId = investigation.getPoliceReportNumber();
        // The shown number falls back in two steps, skipping null or blank values: police report
        // number, then prosecution local number, then a placeholder text.
        if (investigationId == null || investigationId.trim().isEmpty()) {
            investigationId = investigation.getProsecutionLocalNumber();
        }
        if (investigationId == null || investigationId.trim().isEmpty()) {
            investigationId = "غير محدد";
        }

        Label titleLabel = new Label("تحقيق رقم: " + investigationId);
        titleLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");

        // التفاصيل الأساسية
        String detailsText = "وكيل النيابة: " + (investigation.getProsecutorName() != null ? investigation.getProsecutorName() : "غير محدد");
        // Optional parts are joined with " | ", so a card with a date and a status reads
        // prosecutor | date | status. Missing parts are omitted without leaving gaps.
        if (investigation.getInvestigationDate() != null) {
            detailsText += " | التاريخ: " + investigation.getInvestigationDate().format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
        }
        if (investigation.getInvestigationStatus() != null && !investigation.getInvestigationStatus().isEmpty()) {
            detailsText += " | الحالة: " + investigation.getInvestigationStatus();
        }

        Label detailsLabel = new Label(detailsText);
        detailsLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #6c757d;");

        detailsBox.getChildren().addAll(titleLabel, detailsLabel);

        // أزرار الإجراءات
        HBox actionsBox = new HBox(8);
        Button editBtn = createEnhancedActionButton("تعديل", "#17a2b8", "✏️");
        editBtn.setOnAction(e -> onEditInvestigationClicked(investigation, index, e));

        Button deleteBtn = createEnhancedActionButton("حذف", "#dc3545", "🗑️");
        deleteBtn.setOnAction(e -> onDeleteInvestigationClicked(index, e));

        actionsBox.getChildren().addAll(editBtn, deleteBtn);

        card.getChildren().addAll(detailsBox, actionsBox);
        return card;
    }

    // =================== Card Loading ===================

    /**
     * 🔄 تحديث بطاقات المحاضر والمهام والتحقيقات بعد تأخير قصير في الخلفية
     */
    private void loadCardsAsynchronously() {
        // The runnable only sleeps 100 ms. The real work is the three redraws in onSuccess. If the
        // sleep is interrupted, the interrupt flag is restored and the runnable returns normally
        // instead of throwing.
        BackgroundTask.ofRunnable(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }).named("تحضير بطاقات البيانات")
                .onSuccess(v -> {
                    updateEnhancedPoliceReportsDisplay();
                    updateEnhancedAdminTasksDisplay();
                    updateEnhancedProsecutionInvestigationsDisplay();
                }).run();
    }

    // =================== Display Updates ===================

    /**
     * 🔄 تحديث عرض معلومات الموكل والخصوم مع البطاقات المحسنة
     */
    private void updateClientAndLitigantsDisplay() {
        // The client labels are refreshed first, then the litigant cards. Each method tolerates
        // missing controls on its own.
        updateEnhancedClientDisplay();
        updateEnhancedLitigantsDisplay();
    }

    /**
     * 🎨 تحديث عرض الموكل
     */
    private void updateEnhancedClientDisplay() {
        // With no client nothing is touched, so whatever updateClientSidebar wrote earlier stays
        // visible.
        if (client == null) return;

        if (clientNameDisplay != null) {
            clientNameDisplay.setText(client.getName() != null ? client.getName() : "-");
            clientNameDisplay.setStyle("-fx-font-weight: bold; -fx-font-size: 14px; -fx-text-fill: #2c3e50;");
        }

        if (clientPhoneDisplay != null) {
            clientPhoneDisplay.setText(client.getPhone() != null ? client.getPhone() : "-");
        }

        if (clientIdDisplay != null && clientIdTypeDisplay != null) {
            // Identity falls back in this order: national ID, then commercial register, then "-".
            // Both values must be non-null and non-empty to be chosen.
            if (client.getNationalId() != null && !client.getNationalId().isEmpty()) {
                clientIdDisplay.setText(client.getNationalId());
                clientIdTypeDisplay.setText("الرقم القومي:");
            } else if (client.getCommercialRegister() != null && !client.getCommercialRegister().isEmpty()) {
                clientIdDisplay.setText(client.getCommercialRegister());
                clientIdTypeDisplay.setText("السجل التجاري:");
            } else {
                clientIdDisplay.setText("-");
                clientIdTypeDisplay.setText("الهوية:");
            }
        }
    }

    /**
     * 🎨 تحديث عرض الخصوم بالبطاقات المحسنة
     */
    private void updateEnhancedLitigantsDisplay() {
        // Without the cards container the method stops early, and no litigant cards or empty card
        // are drawn.
        if (litigantsCardsContainer == null) return;

        // مسح البطاقات الحالية (الاحتفاظ بالعنوان)
        litigantsCardsContainer.getChildren().removeIf(node ->
                !(node instanceof HBox) || !((HBox) node).getChildren().stream()
                        .anyMatch(child -> child instanceof Label && ((Label) child).getText().equals("الخصوم")));

        if (litigants != null && !litigants.isEmpty()) {
            // إنشاء بطاقات للخصوم مع حركة
            for (int i = 0; i < litigants.size(); i++) {
                Litigant litigant = litigants.get(i);
                // Badge numbers are 1-based: the first litigant in the list is labelled 1.
                VBox litigantCard = createEnhancedLitigantCard(litigant, i + 1);

                // إضافة حركة ظهور
                javafx.animation.FadeTransition fadeIn = new javafx.animation.FadeTransition(
                        Duration.millis(300), litigantCard);
                fadeIn.setFromValue(0.0);
                fadeIn.setToValue(1.0);
                fadeIn.play();

                litigantsCardsContainer.getChildren().add(litigantCard);
            }
        } else {
            addEmptyLitigantsCard();
        }
    }

    /**
     * ✅ فتح نموذج الجلسة القضائية مع نموذج Modal مصقول
     */
    private void openEnhancedSessionDialog(JudicialSession existingSession, int editIndex) {
        // Shows the judicial session form modally. Attachments chosen in the form travel with the
        // session object until saveRelatedLists stores them. If the lawsuit already exists, the
        // session row itself is written at once.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-judicial-session-form.fxml"));
            Parent formRoot = loader.load();
            AddJudicialSessionFormController controller = loader.getController();

            if (existingSession != null) {
                controller.setEditingJudicialSession(existingSession);
            }

            // 🎯 إعداد Modal مصقول
            Stage formStage = new Stage();
            formStage.initModality(Modality.APPLICATION_MODAL);

            if (saveButton != null && saveButton.getScene() != null) {
                formStage.initOwner(saveButton.getScene().getWindow());
            }

            formStage.setTitle(existingSession == null ? "إضافة جلسة قضائية" : "تعديل جلسة قضائية");
            formStage.setScene(new Scene(formRoot));

            // تطبيق ثيم موحد
            ThemeManager.applyTheme(formStage.getScene());

            controller.setCallback(new AddJudicialSessionFormController.JudicialSessionFormCallback() {
                @Override
                public void onJudicialSessionSaved(JudicialSession session) {
                    // ✅ حفظ المرفقات المؤجلة مع الجلسة نفسها
                    session.setPendingAttachments(new ArrayList<>(controller.getAttachments()));
                    session.setPendingDeletedAttachments(new ArrayList<>(controller.getDeletedAttachments()));

                    // إضافة أو تحديث في القائمة المؤقتة
                    if (editIndex >= 0) {
                        judicialSessions.set(editIndex, session);
                    } else {
                        judicialSessions.add(session);
                    }

                    // تحديث العرض
                    updateEnhancedSessionsDisplay();

                    // ✅ حفظ الجلسة مباشرة في قاعدة البيانات إذا كانت الدعوى محفوظة
                    if (currentLawsuit != null && currentLawsuit.getId() > 0) {
                        try {
                            session.setLawsuitId(currentLawsuit.getId());
                            // An update happens only when editing a session that already has an
                            // id. A new session, or an edited one never stored (id 0), is inserted
                            // with the lawsuit id.
                            if (editIndex >= 0 && session.getId() > 0) {
                                legalDAO.updateSession(session);
                            } else {
                                legalDAO.addSession(session, currentLawsuit.getId());
                            }

                            showNotification("تم حفظ الجلسة في التقويم", "#28a745");
                        } catch (SQLException e) {
                            logger.error("Failed to save judicial session immediately", e);
                            showNotification("تم إضافة الجلسة محلياً - ستُحفظ عند حفظ القضية", "#ffc107");
                        }
                    } else {
                        showNotification("ستُحفظ الجلسة في التقويم عند حفظ القضية", "#17a2b8");
                    }

                    formStage.close();
                }

                @Override
                public void onFormCancelled() {
                    formStage.close();
                }
            });

            formStage.showAndWait();

        } catch (IOException e) {
            logger.error("فشل في تحميل نموذج الجلسة القضائية.", e);
            showSaveErrorDialog("خطأ فادح", "لا يمكن تحميل نموذج الجلسة القضائية", e.getMessage());
        }
    }

    /**
     * 🎨 تحديث عرض الجلسات القضائية بالبطاقات المحسنة
     */
    private void updateEnhancedSessionsDisplay() {
        // Unlike updateSessionsDisplay, this variant shows only a header and no empty-state card.
        // Each card slides in from 50 px left while fading in over 300 ms.
        if (sessionsListContainer == null) return;

        sessionsListContainer.getChildren().clear();

        HBox header = createEnhancedSectionHeader("الجلسات المضافة", judicialSessions.size());
        sessionsListContainer.getChildren().add(header);

        for (int i = 0; i < judicialSessions.size(); i++) {
            JudicialSession session = judicialSessions.get(i);
            HBox sessionCard = createEnhancedSessionCard(session, i);

            // إضافة حركة انزلاق
            TranslateTransition slideIn = new TranslateTransition(Duration.millis(300), sessionCard);
            slideIn.setFromX(-50);
            slideIn.setToX(0);

            FadeTransition fadeIn = new FadeTransition(Duration.millis(300), sessionCard);
            fadeIn.setFromValue(0);
            fadeIn.setToValue(1);

            // Slide and fade run together as one ParallelTransition. They start before the card is
            // attached, which is fine because both animate properties of the card node itself.
            ParallelTransition parallel = new ParallelTransition(slideIn, fadeIn);
            parallel.play();

            sessionsListContainer.getChildren().add(sessionCard);
        }
    }


    /**
     * Builds one session card in code: a numbered circle (index plus 1), the date, optional judge,
     * next session and decision rows, and edit and delete buttons bound to this index.
     */
    private HBox createEnhancedSessionCard(JudicialSession session, int index) {
        HBox card = new HBox(15);
        card.setAlignment(Pos.CENTER_RIGHT);
        card.getStyleClass().add("session-card-enhanced");
        card.setStyle("-fx-background-color: white; -fx-padding: 15; -fx-background-radius: 10; " +
                "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.08), 8, 0, 0, 3); " +
                "-fx-border-color: #e9ecef; -fx-border-width: 1; -fx-border-radius: 10;");

        // رقم الجلسة في دائرة
        StackPane numberStack = new StackPane();
        Circle numberCircle = new Circle(25);
        numberCircle.setFill(Color.web("#3498db"));
        Label numberLabel = new Label(String.valueOf(index + 1));
        numberLabel.setStyle("-fx-text-fill: white; -fx-font-size: 16px; -fx-font-weight: bold;");
        numberStack.getChildren().addAll(numberCircle, numberLabel);

        // تفاصيل الجلسة
        VBox detailsBox = new VBox(8);
        detailsBox.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(detailsBox, Priority.ALWAYS);

        // تاريخ الجلسة
        HBox dateRow = new HBox(8);
        dateRow.setAlignment(Pos.CENTER_RIGHT);
        Label dateIcon = new Label("📅");
        dateIcon.setStyle("-fx-font-size: 14px;");
        // Session dates here use dd/MM/yyyy, while investigations and police reports are shown as
        // yyyy/MM/dd.
        Label dateLabel = new Label(session.getDate() != null ?
                session.getDate().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) : "غير محدد");
        dateLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px; -fx-text-fill: #2c3e50;");
        dateRow.getChildren().addAll(dateLabel, dateIcon);
        detailsBox.getChildren().add(dateRow);

        // القاضي
        if (session.getJudge() != null && !session.getJudge().isEmpty()) {
            HBox judgeRow = createDetailRow("🧑‍⚖️", "القاضي: " + session.getJudge());
            detailsBox.getChildren().add(judgeRow);
        }

        // الجلسة القادمة
        if (session.getNextSessionDate() != null) {
            HBox nextDateRow = createDetailRow("⏭️", "الجلسة القادمة: " +
                    session.getNextSessionDate().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
            detailsBox.getChildren().add(nextDateRow);
        }

        // القرار
        if (session.getDecision() != null && !session.getDecision().isEmpty()) {
            HBox decisionRow = new HBox(8);
            decisionRow.setAlignment(Pos.CENTER_RIGHT);
            Label decisionIcon = new Label("📝");
            decisionIcon.setStyle("-fx-font-size: 12px;");
            // Decisions longer than 50 characters are cut to the first 50 and followed by "...".
            // An 80-character decision shows characters 0 to 49 and then the ellipsis.
            String decisionText = session.getDecision().length() > 50 ?
                    session.getDecision().substring(0, 50) + "..." : session.getDecision();
            Label decisionLabel = new Label(decisionText);
            decisionLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #495057; -fx-font-style: italic;");
            decisionLabel.setWrapText(true);
            decisionRow.getChildren().addAll(decisionLabel, decisionIcon);
            detailsBox.getChildren().add(decisionRow);
        }

        // أزرار الإجراءات
        HBox actionsBox = new HBox(8);
        actionsBox.setAlignment(Pos.CENTER);

        Button editBtn = createEnhancedActionButton("تعديل", "#17a2b8", "✏️");
        editBtn.setOnAction(e -> onEditSessionClicked(session, index, e));

        Button deleteBtn = createEnhancedActionButton("حذف", "#dc3545", "🗑️");
        deleteBtn.setOnAction(e -> onDeleteSessionClicked(session, index, e));

        actionsBox.getChildren().addAll(editBtn, deleteBtn);

        // تأثيرات تفاعلية
        card.setOnMouseEntered(e -> onSessionCardEntered(card, e));

        card.setOnMouseExited(e -> onSessionCardExited(card, e));

        card.getChildren().addAll(numberStack,
                new Separator(Orientation.VERTICAL),
                detailsBox,
                actionsBox);

        return card;
    }

    /**
     * Redraws the execution procedures with a header and fading cards. When the list is empty only
     * the header remains; the empty-state card comes from updateExecutionProceduresDisplay.
     */
    private void updateEnhancedExecutionProceduresDisplay() {
        if (executionProceduresListContainer == null) return;
     executionProceduresListContainer.getChildren().clear();
        // رأس القسم مع عداد محسن
        HBox header = createEnhancedSectionHeader("طلبات التنفيذ المضافة", executionProcedures.size());
        executionProceduresListContainer.getChildren().add(header);

        for (int i = 0; i < executionProcedures.size(); i++) {
            ExecutionProcedure procedure = executionProcedures.get(i);
            VBox procedureCard = createEnhancedExecutionProcedureCard(procedure, i);

            // إضافة تأثير دخول
            FadeTransition fadeIn = new FadeTransition(Duration.millis(300), procedureCard);
            fadeIn.setFromValue(0.0);
            fadeIn.setToValue(1.0);
            fadeIn.play();

            executionProceduresListContainer.getChildren().add(procedureCard);
        }
    }

    /**
     * Builds the pill-shaped buttons used on the code-built cards. The colour is inserted into the
     * inline style through String.format, so it must be a valid CSS colour such as "#17a2b8".
     */
    private Button createEnhancedActionButton(String text, String color, String icon) {
        Button button = new Button(icon + " " + text);
        button.setStyle(String.format("-fx-background-color: %s; -fx-text-fill: white; " +
                        "-fx-font-size: 11px; -fx-padding: 5 10; -fx-background-radius: 15; " +
                        "-fx-cursor: hand; -fx-font-weight: bold;",
                color));

        // Hover appends "-fx-opacity: 0.85;" and exit removes that exact text. These two helpers
        // must use identical strings, or the opacity would pile up or never clear.
        button.setOnMouseEntered(e -> addActionButtonHighlight(button, e));

        button.setOnMouseExited(e -> removeActionButtonHighlight(button, e));

        return button;
    }

    /**
     * Shows a toast as a separate transparent, always-on-top stage. It stays fully visible for 1
     * second, fades over 2 seconds and then closes its own stage.
     */
    private void showNotification(String message, String color) {
        Stage notificationStage = new Stage();
        notificationStage.initStyle(StageStyle.TRANSPARENT);
        notificationStage.setAlwaysOnTop(true);

        VBox notification = new VBox(10);
        notification.setAlignment(Pos.CENTER);
        notification.setStyle(String.format(
                "-fx-background-color: %s; -fx-padding: 15 25; -fx-background-radius: 25; " +
                        "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.3), 15, 0, 0, 5);",
                color));

        Label messageLabel = new Label(message);
        messageLabel.setStyle("-fx-text-fill: white; -fx-font-size: 14px; -fx-font-weight: bold;");

        notification.getChildren().add(messageLabel);

        Scene scene = new Scene(notification);
        scene.setFill(Color.TRANSPARENT);
        notificationStage.setScene(scene);

        // تحديد موقع الإشعار
        if (saveButton.getScene() != null) {
            Window parentWindow = saveButton.getScene().getWindow();
            notificationStage.setX(parentWindow.getX() + parentWindow.getWidth() / 2 - 100);
            notificationStage.setY(parentWindow.getY() + 50);
        }

        notificationStage.show();

        // تأثير الاختفاء
        FadeTransition fadeOut = new FadeTransition(Duration.seconds(2), notification);
        fadeOut.setFromValue(1.0);
        fadeOut.setToValue(0.0);
        fadeOut.setOnFinished(e -> closeNotificationStage(notificationStage, e));

        PauseTransition pause = new PauseTransition(Duration.seconds(1));
        pause.setOnFinished(e -> playFadeOut(fadeOut, e));
        pause.play();
    }

    /**
     * Runs onConfirm only when the user picks the delete button. The cancel button, or closing the
     * dialog, results in no action.
     */
    private void showDeleteConfirmationDialog(String title, String message, Runnable onConfirm) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);

        // تحسين مظهر الحوار
        DialogPane dialogPane = alert.getDialogPane();
        dialogPane.setStyle("-fx-background-color: white; -fx-font-family: 'Segoe UI';");

        ButtonType deleteButton = new ButtonType("حذف", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButton = new ButtonType("إلغاء", ButtonBar.ButtonData.CANCEL_CLOSE);

        alert.getButtonTypes().setAll(deleteButton, cancelButton);

        Optional<ButtonType> result = alert.showAndWait();
        // The result is compared by identity with the local ButtonType instance created above, so
        // only this exact delete button counts.
        if (result.isPresent() && result.get() == deleteButton) {
            onConfirm.run();
        }
    }

    /**
     * The index passed in is shown as is in the badge. Callers pass a 1-based number, so the first
     * litigant reads 1.
     */
    private VBox createEnhancedLitigantCard(Litigant litigant, int index) {
        VBox card = new VBox(8);
        card.getStyleClass().add("litigant-card-enhanced");
        card.setStyle("-fx-background-color: #f8f9fa; -fx-padding: 12; -fx-background-radius: 8; " +
                "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.1), 5, 0, 0, 2);");

        // عنوان الخصم مع فهرس
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_RIGHT);

        Label indexBadge = new Label(String.valueOf(index));
        indexBadge.setStyle("-fx-background-color: #3498db; -fx-text-fill: white; " +
                "-fx-padding: 2 6; -fx-background-radius: 12; -fx-font-size: 11px;");

        Label nameLabel = new Label(litigant.getName());
        nameLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 13px; -fx-text-fill: #2c3e50;");

        header.getChildren().addAll(nameLabel, indexBadge);
        card.getChildren().add(header);

        // تفاصيل الخصم
        if (litigant.getPhone() != null && !litigant.getPhone().isEmpty()) {
            HBox phoneRow = createDetailRow("📱", litigant.getPhone());
            card.getChildren().add(phoneRow);
        }

        if (litigant.getAddress() != null && !litigant.getAddress().isEmpty()) {
            // Addresses longer than 30 characters are cut to the first 30, followed by "...", so
            // long addresses keep cards compact.
            HBox addressRow = createDetailRow("📍", litigant.getAddress().length() > 30 ?
                    litigant.getAddress().substring(0, 30) + "..." : litigant.getAddress());
            card.getChildren().add(addressRow);
        }

        return card;
    }

    /**
     * Builds a small icon-plus-text row shared by session and litigant cards. The text wraps, and
     * it is added before the icon.
     */
    private HBox createDetailRow(String icon, String text) {
        HBox row = new HBox(5);
        row.setAlignment(Pos.CENTER_RIGHT);

        Label iconLabel = new Label(icon);
        iconLabel.setStyle("-fx-font-size: 11px;");

        Label textLabel = new Label(text);
        textLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #6c757d;");
        textLabel.setWrapText(true);

        row.getChildren().addAll(textLabel, iconLabel);
        return row;
    }

    /**
     * Added straight to litigantsCardsContainer, which the caller has already checked for null.
     */
    private void addEmptyLitigantsCard() {
        VBox emptyCard = new VBox(10);
        emptyCard.setAlignment(Pos.CENTER);
        emptyCard.setStyle("-fx-background-color: #f8f9fa; -fx-padding: 20; -fx-background-radius: 8; " +
                "-fx-border-color: #dee2e6; -fx-border-width: 1; -fx-border-radius: 8;");

        Label emptyIcon = new Label("👥");
        emptyIcon.setStyle("-fx-font-size: 24px; -fx-opacity: 0.5;");
        Label emptyText = new Label("لا يوجد خصوم");
        emptyText.setStyle("-fx-font-size: 12px; -fx-text-fill: #6c757d;");

        emptyCard.getChildren().addAll(emptyIcon, emptyText);
        litigantsCardsContainer.getChildren().add(emptyCard);
    }

    private void initializeTabPane() {
        if (mainTabPane != null) {
            // The listener is registered after selectFirst, so the initial selection is not
            // reported to onTabChanged.
            mainTabPane.getSelectionModel().selectFirst();
            mainTabPane.getSelectionModel().selectedIndexProperty().addListener(
                    (observable, oldValue, newValue) -> onTabChanged(observable, oldValue, newValue));
        }
    }

    /**
     * Only logs the new tab index. Nothing else on the screen depends on the selected tab.
     */
    private void updateProgressSteps(int selectedTabIndex) {
        // Logs tab changes
        logger.info("Tab changed to index: " + selectedTabIndex);
    }

    @FXML
    private void openPoliceReportDialog() {
        // An index of -1 makes the police report form append rather than replace.
        showPoliceReportForm(null, -1);
    }


    /**
     * Shows a blocking information alert with date, station, officer and incident summary. Each
     * null field falls back to a placeholder text.
     */
    private void showPoliceReportDetails(PoliceReport report) {
        Alert detailAlert = new Alert(Alert.AlertType.INFORMATION);
        detailAlert.setTitle("تفاصيل محضر الشرطة");
        detailAlert.setHeaderText("محضر رقم: " + report.getReportNumber());

        StringBuilder content = new StringBuilder();
        content.append("التاريخ: ").append(
                report.getReportDate() != null ?
                        report.getReportDate().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")) :
                        "غير محدد"
        ).append("\n\n");

        content.append("قسم الشرطة: ").append(
                report.getPoliceStation() != null ? report.getPoliceStation() : "غير محدد"
        ).append("\n\n");

        content.append("الضابط المسؤول: ").append(
                report.getOfficerName() != null ? report.getOfficerName() : "غير محدد"
        ).append("\n\n");

        content.append("ملخص الواقعة:\n").append(
                report.getIncidentDescription() != null ? report.getIncidentDescription() : "لا يوجد ملخص"
        );

        detailAlert.setContentText(content.toString());

        // تنسيق أفضل للنافذة
        detailAlert.getDialogPane().setStyle(
                "-fx-font-family: 'Segoe UI'; " +
                        "-fx-font-size: 13px; " +
                        "-fx-background-color: #f8f9fa; " +
                        "-fx-border-color: #1565c0; " +
                        "-fx-border-width: 2px; " +
                        "-fx-border-radius: 10px;"
        );

        detailAlert.getDialogPane().setPrefWidth(500);
        detailAlert.getDialogPane().setPrefHeight(400);

        detailAlert.showAndWait();
    }

    /**
     * Redraws police reports as a two-column grid. An empty list leaves just the header, with no
     * empty-state card.
     */
    private void updateEnhancedPoliceReportsDisplay() {
        if (policeReportsListContainer == null) return;
        policeReportsListContainer.getChildren().clear();

        HBox header = createEnhancedSectionHeader("محاضر الشرطة المضافة", policeReports.size());
        policeReportsListContainer.getChildren().add(header);

        if (policeReports.isEmpty()) {
            return;
        }

        // إنشاء شبكة منظمة للبطاقات
        GridPane reportsGrid = new GridPane();
        reportsGrid.setHgap(15);
        reportsGrid.setVgap(15);
        reportsGrid.getStyleClass().add("reports-grid");

        // تنظيم البطاقات في صفوف وأعمدة
        ColumnConstraints col1 = new ColumnConstraints();
        col1.setPercentWidth(50);
        col1.setHgrow(Priority.ALWAYS);

        ColumnConstraints col2 = new ColumnConstraints();
        col2.setPercentWidth(50);
        col2.setHgrow(Priority.ALWAYS);

        reportsGrid.getColumnConstraints().addAll(col1, col2);

        for (int i = 0; i < policeReports.size(); i++) {
            try {
                // تحميل البطاقة من FXML
                FXMLLoader cardLoader = new FXMLLoader(getClass().getResource("/com/example/demo/police-report-card.fxml"));
                Node reportCard = cardLoader.load();

                // الحصول على Controller البطاقة
                PoliceReportCardController cardController = cardLoader.getController();

                // إعداد البيانات والـ callback
                cardController.setPoliceReport(policeReports.get(i), i);

                final int index = i;
                // The FXML card's onDelete removes the report straight away. The code-built
                // fallback card instead goes through onDeletePoliceReportClicked, which asks for
                // confirmation first.
                cardController.setCallback(new PoliceReportCardController.CardActionCallback() {
                    @Override
                    public void onEdit(PoliceReport report, int index) {
                        showPoliceReportForm(report, index);
                    }

                    @Override
                    public void onDelete(int index) {
                        policeReports.remove(index);
                        updateEnhancedPoliceReportsDisplay();
                        showNotification("تم حذف محضر الشرطة بنجاح", "#dc3545");
                    }

                    @Override
                    public void onViewDetails(PoliceReport report) {
                        showPoliceReportDetails(report);
                    }
                });

                // ترتيب البطاقات في الشبكة
                int row = i / 2;
                int col = i % 2;
                reportsGrid.add(reportCard, col, row);

                // إضافة تأثير الظهور
                cardController.playEntranceAnimation();

            } catch (Exception e) {
                logger.error("Failed to create police report card for index " + i, e);
                // في حالة الفشل، استخدم البطاقة المُنشأة برمجياً كبديل
                Node fallbackCard = createEnhancedPoliceReportCard(policeReports.get(i), i);
                int row = i / 2;
                int col = i % 2;
                reportsGrid.add(fallbackCard, col, row);
            }
        }

        policeReportsListContainer.getChildren().add(reportsGrid);
    }
    /**
     * Shared header for the enhanced sections: a circular count badge, a title and a gradient line
     * that takes up the remaining width. Hovering over the header scales the badge to 1.1.
     */
    private HBox createEnhancedSectionHeader(String title, int count) {
        HBox header = new HBox(15);
        header.setAlignment(Pos.CENTER_RIGHT);
        header.setPadding(new Insets(10, 0, 20, 0));
        header.getStyleClass().add("enhanced-section-header");

        // أيقونة العداد مع خلفية دائرية جميلة
        StackPane countBadge = new StackPane();
        Circle badgeCircle = new Circle(18);
        badgeCircle.setFill(Color.web("#667eea"));
        badgeCircle.setEffect(new DropShadow(BlurType.GAUSSIAN, Color.web("#667eea", 0.3), 8, 0, 0, 2));

        Label countLabel = new Label(String.valueOf(count));
        countLabel.setStyle("-fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: 14px;");
        countBadge.getChildren().addAll(badgeCircle, countLabel);

        // العنوان مع تصميم محسن
        Label titleLabel = new Label(title);
        titleLabel.setStyle("-fx-font-size: 20px; -fx-font-weight: bold; -fx-text-fill: #2c3e50;");

        // خط فاصل متدرج
        Region separator = new Region();
        separator.setStyle("-fx-background-color: linear-gradient(to right, #667eea, #764ba2); -fx-pref-height: 3px;");
        HBox.setHgrow(separator, Priority.ALWAYS);

        // تأثيرات تفاعلية للرأس
        header.setOnMouseEntered(e -> growCountBadge(countBadge, e));

        header.setOnMouseExited(e -> shrinkCountBadge(countBadge, e));

        header.getChildren().addAll(countBadge, titleLabel, separator);
        return header;
    }

    /**
     * Create enhanced empty state card
     */
    private VBox createEmptyStateCard(String title, String subtitle) {
        // A placeholder for an empty section. Its icon floats up 10 px and back over a 4-second
        // cycle that repeats indefinitely for as long as the card exists.
        VBox emptyCard = new VBox(15);
        emptyCard.setAlignment(Pos.CENTER);
        emptyCard.setPadding(new Insets(40));
        emptyCard.getStyleClass().add("empty-state-card-enhanced");

        // Gradient background with dashed border
        emptyCard.setStyle(
            "-fx-background-color: linear-gradient(to bottom, #f8f9fa, #ffffff); " +
            "-fx-border-color: #e9ecef; " +
            "-fx-border-width: 2; " +
            "-fx-border-style: dashed; " +
            "-fx-border-radius: 15; " +
            "-fx-background-radius: 15;"
        );

        // Icon with animation
        Label icon = new Label("📋");
        icon.setStyle("-fx-font-size: 48px; -fx-opacity: 0.6;");

        // Add floating animation
        Timeline iconAnimation = new Timeline(
            new KeyFrame(javafx.util.Duration.ZERO, new KeyValue(icon.translateYProperty(), 0)),
            new KeyFrame(javafx.util.Duration.seconds(2), new KeyValue(icon.translateYProperty(), -10)),
            new KeyFrame(javafx.util.Duration.seconds(4), new KeyValue(icon.translateYProperty(), 0))
        );
        iconAnimation.setCycleCount(Timeline.INDEFINITE);
        iconAnimation.play();

        // Title
        Label titleLabel = new Label(title);
        titleLabel.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: #6c757d;");

        // Subtitle
        Label subtitleLabel = new Label(subtitle);
        subtitleLabel.setStyle("-fx-font-size: 14px; -fx-text-fill: #adb5bd; -fx-text-alignment: center;");
        subtitleLabel.setWrapText(true);
        subtitleLabel.setMaxWidth(300);

        emptyCard.getChildren().addAll(icon, titleLabel, subtitleLabel);

        // Add hover effect
        emptyCard.setOnMouseEntered(e -> applyEmptyCardGradient(emptyCard, e));

        emptyCard.setOnMouseExited(e -> removeEmptyCardGradient(emptyCard, e));

        return emptyCard;
    }

    /**
     * Setup keyboard shortcuts for better UX
     */
    private void setupKeyboardShortcuts() {
        // The shortcut is installed only if the save button already sits in a scene at this
        // moment. It replaces any onKeyPressed handler the scene already had.
        if (saveButton.getScene() != null) {
            saveButton.getScene().setOnKeyPressed(event -> handleKeyboardShortcut(event));
        }
    }

    /**
     * Update administrative tasks display with enhanced design using AdminTaskCard component
     */
    private void updateEnhancedAdminTasksDisplay() {
        // Redraws administrative tasks as a single column of FXML cards. If a card cannot be
        // loaded, a code-built card takes its place. An empty list leaves only the header.
        if (adminTasksListContainer == null) return;

        adminTasksListContainer.getChildren().clear();

        // Create enhanced section header
        HBox header = createEnhancedSectionHeader("المهام الإدارية", administrativeTasks.size());
        adminTasksListContainer.getChildren().add(header);

        if (administrativeTasks.isEmpty()) {
            return;
        }

        // Create tasks container
        VBox tasksContainer = new VBox(15);
        tasksContainer.getStyleClass().add("admin-tasks-container");

        // Add enhanced admin task cards using the new FXML component
        for (int i = 0; i < administrativeTasks.size(); i++) {
            try {
                // Load the admin task card FXML
                FXMLLoader cardLoader = new FXMLLoader(getClass().getResource("/com/example/demo/admin-task-card.fxml"));
                Node taskCard = cardLoader.load();

                // Get the controller and set up the card
                AdminTaskCardController cardController = cardLoader.getController();
                cardController.setAdministrativeTask(administrativeTasks.get(i), i);

                // Set up callback for card actions
                int index = i;
                cardController.setCallback(new AdminTaskCardController.TaskActionCallback() {
                    @Override
                    public void onEdit(AdministrativeTask task, int taskIndex) {
                        // Open edit dialog
                        openAdministrativeTaskDialog(task, taskIndex);
                    }

                    @Override
                    public void onDelete(int taskIndex) {
                        // Remove task and update display
                        administrativeTasks.remove(taskIndex);
                        updateEnhancedAdminTasksDisplay();
                        showNotification("تم حذف المهمة الإدارية بنجاح", "#dc3545");
                    }

                    @Override
                    public void onMarkComplete(AdministrativeTask task, int taskIndex) {
                        // Store the updated task
                        administrativeTasks.set(taskIndex, task);
                        showNotification("تم تحديد المهمة كمكتملة", "#28a745");
                    }

                    @Override
                    public void onStatusChange(AdministrativeTask task, int taskIndex, String newStatus) {
                        // Update task status
                        task.setStatus(newStatus);
                        administrativeTasks.set(taskIndex, task);
                        showNotification("تم تحديث حالة المهمة", "#17a2b8");
                    }
                });

                tasksContainer.getChildren().add(taskCard);

                // Play entrance animation after a delay
                PauseTransition entranceDelay = new PauseTransition(Duration.millis(200));
                entranceDelay.setOnFinished(ev -> cardController.playEntranceAnimation());
                entranceDelay.play();

            } catch (Exception e) {
                logger.error("Failed to create admin task card for index " + i, e);
                // Fallback to enhanced card if FXML fails
                Node fallbackCard = createEnhancedAdminTaskCard(administrativeTasks.get(i), i);
                tasksContainer.getChildren().add(fallbackCard);
            }
        }

        adminTasksListContainer.getChildren().add(tasksContainer);
    }

    /**
     * Create enhanced administrative task card
     */
    private Node createEnhancedAdminTaskCard(AdministrativeTask task, int index) {
        // Fallback for a failed FXML task card. The due date is shown through its toString form,
        // and priority falls back to a placeholder when null.
        HBox card = new HBox(15);
        card.setAlignment(Pos.CENTER_RIGHT);
        card.getStyleClass().add("session-card-enhanced");

        // Task details (RTL layout for Arabic)
        VBox detailsBox = new VBox(8);
        detailsBox.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(detailsBox, Priority.ALWAYS);

        Label titleLabel = new Label(task.getTitle());
        titleLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");

        String detailsText = "الأولوية: " + (task.getPriority() != null ? task.getPriority() : "غير محدد");
        if (task.getDueDate() != null) {
            detailsText += " | تستحق في: " + task.getDueDate().toString();
        }
        if (task.getStatus() != null && !task.getStatus().isEmpty()) {
            detailsText += " | الحالة: " + task.getStatus();
        }

        Label detailsLabel = new Label(detailsText);
        detailsLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #6c757d;");

        detailsBox.getChildren().addAll(titleLabel, detailsLabel);

        // Action buttons
        HBox actionsBox = new HBox(8);

        Button editBtn = createEnhancedActionButton("تعديل", "#17a2b8", "✏️");
        editBtn.setOnAction(e -> onEditAdminTaskClicked(task, index, e));

        Button deleteBtn = createEnhancedActionButton("حذف", "#dc3545", "🗑️");
        deleteBtn.setOnAction(e -> onDeleteAdminTaskClicked(index, e));

        actionsBox.getChildren().addAll(editBtn, deleteBtn);

        card.getChildren().addAll(detailsBox, actionsBox);

        return card;
    }

    /**
     * Update the judicial sessions display
     */
    private void updateSessionsDisplay() {
        if (sessionsListContainer == null) {
            return;
        }
        sessionsListContainer.getChildren().clear();

        if (judicialSessions.isEmpty()) {
            // Show empty state
            VBox emptyState = createEmptyStateCard(
                    "لا توجد جلسات مضافة",
                    "اضغط على زر إضافة جلسة لإضافة جلسة جديدة");
            sessionsListContainer.getChildren().add(emptyState);
            return;
        }

        // Add header
        HBox headerBox = createSectionHeader("الجلسات المضافة", judicialSessions.size());
        sessionsListContainer.getChildren().add(headerBox);

        // Add session cards with enhanced design
        for (int i = 0; i < judicialSessions.size(); i++) {
            final JudicialSession session = judicialSessions.get(i);
            final int index = i;
            Node sessionCard = createEnhancedSessionCard(session, index);

            // Add fade-in animation
            FadeTransition fadeIn = new FadeTransition(Duration.millis(300), sessionCard);
            fadeIn.setFromValue(0);
            fadeIn.setToValue(1);
            fadeIn.play();

            sessionsListContainer.getChildren().add(sessionCard);
        }
    }

    /**
     * Update the execution procedures display
     */
    private void updateExecutionProceduresDisplay() {
        // Unlike the enhanced variant, this one shows an empty-state card and uses the simpler
        // createSectionHeader. deleteExecutionProcedure redraws the section through this method.
        if (executionProceduresListContainer == null) {
            return;
        }
        executionProceduresListContainer.getChildren().clear();

        if (executionProcedures.isEmpty()) {
            // Show empty state
            VBox emptyState = createEmptyStateCard(
                    "لا توجد طلبات تنفيذ مضافة",
                    "اضغط على زر إضافة طلب تنفيذ لإضافة طلب جديد");
            executionProceduresListContainer.getChildren().add(emptyState);
            return;
        }

        // Add header
        HBox headerBox = createSectionHeader("طلبات التنفيذ المضافة", executionProcedures.size());
        executionProceduresListContainer.getChildren().add(headerBox);

        // Add procedure cards with enhanced design
        for (int i = 0; i < executionProcedures.size(); i++) {
            final ExecutionProcedure procedure = executionProcedures.get(i);
            final int index = i;
            VBox procedureCard = createEnhancedExecutionProcedureCard(procedure, index);

            // Add fade-in animation
            FadeTransition fadeIn = new FadeTransition(Duration.millis(300), procedureCard);
            fadeIn.setFromValue(0);
            fadeIn.setToValue(1);
            fadeIn.play();

            executionProceduresListContainer.getChildren().add(procedureCard);
        }
    }

    /**
     * Create enhanced execution procedure card with modern design
     */
    private VBox createEnhancedExecutionProcedureCard(ExecutionProcedure procedure, int index) {
        // Builds a procedure card with a header (type, status badge, edit and delete buttons), a
        // separator and a grid that shows only the detail fields that are present. Hovering scales
        // the card to 1.02.
        VBox card = new VBox(12);
        card.getStyleClass().add("procedure-card-enhanced");
        card.setPadding(new Insets(15));

        // Header with title and status (RTL layout)
        HBox header = new HBox(15);
        header.setAlignment(Pos.CENTER_RIGHT);
        // The header and typeBox are forced to left-to-right, so their children appear in the
        // order added regardless of the surrounding orientation.
        header.setNodeOrientation(javafx.geometry.NodeOrientation.LEFT_TO_RIGHT);

        // Procedure type (RTL: right side when in RTL context)
        HBox typeBox = new HBox(8);
        typeBox.setAlignment(Pos.CENTER_RIGHT);
        typeBox.setNodeOrientation(javafx.geometry.NodeOrientation.LEFT_TO_RIGHT);
        Label typeIcon = new Label("📝");
        Label typeLabel = new Label(procedure.getProcedureType() != null ? procedure.getProcedureType() : "غير محدد");
        typeLabel.getStyleClass().add("procedure-type-label");
        typeLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 15px;");
        typeBox.getChildren().addAll(typeLabel, typeIcon);

        // Spacer
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // Status badge (RTL: left side when in RTL context)
        Label statusBadge = createStatusBadge(procedure.getStatus());

        // Action buttons
        HBox actions = new HBox(8);
        Button editBtn = createStyledButton("تعديل", "#2196F3", "✏️");
        editBtn.setOnAction(e -> onEditExecutionProcedureClicked(index, e));
        Button deleteBtn = createStyledButton("حذف", "#f44336", "🗑️");
        deleteBtn.setOnAction(e -> onDeleteExecutionProcedureClicked(index, e));
        actions.getChildren().addAll(editBtn, deleteBtn);

        header.getChildren().addAll(typeBox, spacer, statusBadge, actions);

        // Separator
        Separator separator = new Separator();
        separator.setStyle("-fx-background-color: #e0e0e0;");

        // Details section with grid layout (RTL support)
        GridPane detailsGrid = new GridPane();
        detailsGrid.setHgap(20);
        detailsGrid.setVgap(10);

        // The row counter advances only when a detail is added, so rows pack with no gaps. With
        // only a request date and a result summary, the date goes to row 0 and the summary to row
        // 1.
        int row = 0;

        // Request Date
        if (procedure.getRequestDate() != null) {
            addDetailRow(detailsGrid, row++, "تاريخ الطلب:",
                    procedure.getRequestDate().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")), "📅");
        }

        // Submission Method
        if (procedure.getSubmissionMethod() != null && !procedure.getSubmissionMethod().trim().isEmpty()) {
            addDetailRow(detailsGrid, row++, "طريقة التقديم:", procedure.getSubmissionMethod(), "📤");
        }

        // Decision Date
        if (procedure.getDecisionDate() != null) {
            addDetailRow(detailsGrid, row++, "تاريخ القرار:",
                    procedure.getDecisionDate().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")), "⚖️");
        }

        // Result Summary
        if (procedure.getResultSummary() != null && !procedure.getResultSummary().trim().isEmpty()) {
            VBox summaryBox = new VBox(5);
            Label summaryLabel = new Label("ملخص النتيجة:");
            summaryLabel.getStyleClass().add("detail-label");
            Label summaryText = new Label(procedure.getResultSummary());
            summaryText.getStyleClass().add("detail-value");
            summaryText.setWrapText(true);
            summaryText.setMaxWidth(400);
            summaryBox.getChildren().addAll(summaryLabel, summaryText);
            // The summary spans both columns (column span 2, row span 1), so its wrapped text can
            // use the full grid width.
            detailsGrid.add(summaryBox, 0, row++, 2, 1);
        }

        card.getChildren().addAll(header, separator, detailsGrid);

        // Add hover effect
        card.setOnMouseEntered(e -> enlargeExecutionCard(card, e));

        card.setOnMouseExited(e -> resetExecutionCardScale(card, e));

        return card;
    }

    /**
     * Create section header with count badge
     */
    private HBox createSectionHeader(String title, int count) {
        // A plainer header than createEnhancedSectionHeader, with a count label and the title and
        // no hover effect. It is used by updateExecutionProceduresDisplay.
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_RIGHT);
        header.setNodeOrientation(javafx.geometry.NodeOrientation.LEFT_TO_RIGHT);
        header.setPadding(new Insets(0, 0, 10, 0));

        Label titleLabel = new Label(title);
        titleLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: #333;");

        Label countBadge = new Label(String.valueOf(count));
        countBadge.setStyle("-fx-background-color: #2196F3; -fx-text-fill: white; "
                + "-fx-padding: 2 8; -fx-background-radius: 12; -fx-font-size: 12px;");

        header.getChildren().addAll(countBadge, titleLabel);

        return header;
    }

    /**
     * Create styled button with icon
     */
    private Button createStyledButton(String text, String color, String icon) {
        // Hover appends "-fx-opacity: 0.8;", and removeOpacityHighlight removes that exact text,
        // so the two strings must stay identical.
        Button button = new Button(icon + " " + text);
        button.setStyle(String.format(
                "-fx-background-color: %s; -fx-text-fill: white; -fx-font-size: 12px; "
                        + "-fx-padding: 6 12; -fx-background-radius: 5; -fx-cursor: hand;",
                color));

        button.setOnMouseEntered(e -> addOpacityHighlight(button, e));

        button.setOnMouseExited(e -> removeOpacityHighlight(button, e));

        return button;
    }

    /**
     * Create status badge with appropriate color
     */
    private Label createStatusBadge(String status) {
        // A null status shows the placeholder text in grey. Any status text not listed below also
        // falls back to the same grey, #6c757d.
        Label badge = new Label(status != null ? status : "غير محدد");

        String color = "#6c757d";
        if (status != null) {
            color = switch (status) {
                case "قيد الدراسة" -> "#ffc107";
                case "تم التقديم" -> "#17a2b8";
                case "قيد التنفيذ" -> "#007bff";
                case "تم التنفيذ" -> "#28a745";
                case "مرفوض" -> "#dc3545";
                case "معلق" -> "#6c757d";
                default -> "#6c757d";
            };
        }

        badge.setStyle(String.format(
                "-fx-background-color: %s; -fx-text-fill: white; -fx-padding: 4 10; "
                        + "-fx-background-radius: 15; -fx-font-size: 11px; -fx-font-weight: bold;",
                color));

        return badge;
    }

    /**
     * Add detail row to grid with proper RTL support
     */
    private void addDetailRow(GridPane grid, int row, String label, String value, String icon) {
        // Puts the label and its icon in column 0 and the value in column 1 of the given row. The
        // caller chooses the row number.
        HBox labelBox = new HBox(5);
        labelBox.setAlignment(Pos.CENTER_RIGHT);
        labelBox.setNodeOrientation(javafx.geometry.NodeOrientation.LEFT_TO_RIGHT);

        Label iconLabel = new Label(icon);
        Label labelText = new Label(label);
        labelText.getStyleClass().add("detail-label");
        labelText.setStyle("-fx-font-weight: bold; -fx-text-fill: #666;");
        labelBox.getChildren().addAll(labelText, iconLabel);

        Label valueLabel = new Label(value);
        valueLabel.getStyleClass().add("detail-value");
        valueLabel.setStyle("-fx-text-fill: #333;");

        grid.add(labelBox, 0, row);
        grid.add(valueLabel, 1, row);
    }

    /**
     * Show delete confirmation dialog
     */
    private void showDeleteConfirmation(String title, String message, Runnable onConfirm) {
        // Same confirm-then-run behaviour as showDeleteConfirmationDialog, but without the dialog
        // pane styling. It is used for execution procedure deletion.
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);

        ButtonType deleteButton = new ButtonType("حذف", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButton = new ButtonType("إلغاء", ButtonBar.ButtonData.CANCEL_CLOSE);
        alert.getButtonTypes().setAll(deleteButton, cancelButton);

        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == deleteButton) {
            onConfirm.run();
        }
    }

    /**
     * Delete the execution procedure at the given index
     */
    private void deleteExecutionProcedure(int index) {
        // The index is bounds-checked, so a stale or out-of-range index does nothing instead of
        // throwing.
        if (index >= 0 && index < executionProcedures.size()) {
            executionProcedures.remove(index);
            updateExecutionProceduresDisplay();
            showTemporaryNotification("تم حذف طلب التنفيذ بنجاح", "#28a745");
        }
    }

    /**
     * عرض إشعار مؤقت قصير المفعول
     * Display temporary notification for short duration
     */
    private void showTemporaryNotification(String message, String color) {
        // Slides a label into the scene root from -50 to 20 px over 300 ms, holds it for 2
        // seconds, fades it out over 300 ms and then removes it. The scene root must be a
        // StackPane for the cast below to succeed.
        javafx.scene.control.Label notification = new javafx.scene.control.Label(message);
        notification.setStyle(String.format(
                "-fx-background-color: %s; -fx-text-fill: white; -fx-padding: 10 20; -fx-background-radius: 5; -fx-font-size: 14px;",
                color));

        // إضافة الإشعار لأعلى الشاشة
        // Add notification to top of screen
        if (saveButton.getScene() != null) {
            javafx.scene.layout.StackPane root = (javafx.scene.layout.StackPane) saveButton.getScene().getRoot();
            notification.setTranslateY(-50);
            root.getChildren().add(notification);

            // تحريك الإشعار لأسفل
            // Move notification down
            javafx.animation.TranslateTransition slideIn = new javafx.animation.TranslateTransition(javafx.util.Duration.millis(300), notification);
            slideIn.setFromY(-50);
            slideIn.setToY(20);

            // انتظار ثانيتين ثم إخفاء الإشعار
            // Wait 2 seconds then hide notification
            javafx.animation.PauseTransition pause = new javafx.animation.PauseTransition(javafx.util.Duration.seconds(2));

            // Fade the notification out; it is removed when the sequence finishes
            javafx.animation.FadeTransition fadeOut = new javafx.animation.FadeTransition(javafx.util.Duration.millis(300), notification);
            fadeOut.setFromValue(1);
            fadeOut.setToValue(0);

            // Create sequential transition
            javafx.animation.SequentialTransition sequence = new javafx.animation.SequentialTransition(
                    slideIn, pause, fadeOut
            );

            // Removing the label when the sequence finishes keeps finished notifications from
            // piling up in the root.
            sequence.setOnFinished(e -> {
                root.getChildren().remove(notification);
            });

            sequence.play();
        }
    }

    private void loadToggleIcons() {
        // A missing resource leaves the matching icon null instead of failing. Any exception while
        // loading sets both icons back to null and is logged with its message only.
        try {
            java.io.InputStream expandStream = getClass().getResourceAsStream("/com/example/demo/icons/expand.png");
            if (expandStream != null) {
                expandIcon = new javafx.scene.image.Image(expandStream);
            } else {
                expandIcon = null;
            }

            // Load collapse icon safely
            java.io.InputStream collapseStream = getClass().getResourceAsStream("/com/example/demo/icons/collapse.png");
            if (collapseStream != null) {
                collapseIcon = new javafx.scene.image.Image(collapseStream);
            } else {
                collapseIcon = null;
            }

            // Only set icon if expandIcon loaded successfully
            if (expandIcon != null) {
                sessionToggleIcon.setImage(expandIcon);
            }
            // If files don't exist, icons remain null

        } catch (Exception e) {
            logger.error("Error loading toggle icons: " + e.getMessage());
            // Reset icons to null
            expandIcon = null;
            collapseIcon = null;
        }
    }


    public void setClient(Client client) {
        // Assigning the client also refreshes the sidebar labels immediately, and a null client
        // shows "-" placeholders.
        this.client = client;
        // Update sidebar when client is set
        updateClientSidebar();
    }

    public void setLitigants(List<Litigant> litigants) {
        // Wrap as ObservableList; null becomes an empty list
        this.litigants = litigants != null ? FXCollections.observableArrayList(litigants) : FXCollections.observableArrayList();
    }

    /**
     * Setup case type field with available types based on country
     * Populates the ComboBox with predefined case types from CaseTypeManager
     */
    private void setupCaseTypeField() {
        // Load case types based on selected country
        refreshCaseTypeField();
    }

    /**
     * Refresh case type field with available types
     * Updates the ComboBox with types from CaseTypeManager (default + custom for the selected country)
     */
    private void refreshCaseTypeField() {
        logger.info("[AddLawsuit] === Starting refreshCaseTypeField ===");
        
        // The country key used to pick case types comes from the currency setting in AppSettings.
        String selectedCountry = com.example.demo.utilities.AppSettings.getCurrency();
        logger.info("[AddLawsuit] Selected country: " + selectedCountry);
        
        // Get custom case types directly from AppSettings for debugging
        java.util.List<String> customTypes = com.example.demo.utilities.AppSettings.getCustomCaseTypes();
        logger.info("[AddLawsuit] Custom case types from AppSettings: " + customTypes.size() + " - " + customTypes);
        
        // Get default case types for comparison
        java.util.List<String> defaultTypes = CaseTypeManager.getDefaultCaseTypesForCountry(selectedCountry);
        logger.info("[AddLawsuit] Default case types: " + defaultTypes.size() + " - " + defaultTypes);
        
        // Get combined list
        java.util.List<String> caseTypesForCountry = CaseTypeManager.getCaseTypesForCountry(selectedCountry);
        logger.info("[AddLawsuit] Combined case types: " + caseTypesForCountry.size() + " - " + caseTypesForCountry);

        // Items are replaced only when the combined list is non-empty. Otherwise the combo keeps
        // whatever items it had before.
        if (caseTypeField != null) {
            if (caseTypesForCountry != null && !caseTypesForCountry.isEmpty()) {
                // Clear existing items and add new ones
                caseTypeField.getItems().clear();
                caseTypeField.getItems().addAll(caseTypesForCountry);

                logger.info("[AddLawsuit] Successfully loaded " + caseTypesForCountry.size() + " case types into ComboBox");
                logger.info("[AddLawsuit] ComboBox items after loading: " + caseTypeField.getItems());
            } else {
                logger.error("[AddLawsuit] No case types found for country: " + selectedCountry);
            }
        } else {
            logger.error("[AddLawsuit] ERROR: caseTypeField is null!");
        }
        
        logger.info("[AddLawsuit] === Finished refreshCaseTypeField ===");
    }

    /**
     * Setup case type interaction handlers
     * Configures event handlers for combo box selection, prompt texts, and context menu
     */
    private void setupCaseTypeInteraction() {
        // Copy the selected type into the custom field
        caseTypeField.setOnAction(event -> {
            // A null value, for example after the selection is cleared, leaves the custom field's
            // text unchanged.
            String selectedType = caseTypeField.getValue();
            if (selectedType != null) {
                customCaseTypeField.setText(selectedType);
            }
        });

        // Prompt texts for the custom field and the combo
        customCaseTypeField.setPromptText("أدخل نوع الدعوى");
        caseTypeField.setPromptText("اختر من القائمة");

        // Add context menu to reload the case types
        javafx.scene.control.ContextMenu contextMenu = new javafx.scene.control.ContextMenu();
        // Right-clicking the combo offers a reload through refreshCaseTypeField, so the list can
        // be re-read without reopening the screen.
        javafx.scene.control.MenuItem refreshItem = new javafx.scene.control.MenuItem("تحديث الأنواع");
        refreshItem.setOnAction(event -> refreshCaseTypeField());
        contextMenu.getItems().add(refreshItem);

        caseTypeField.setContextMenu(contextMenu);
    }

    @FXML
    private void handleSave() {
        // Clear any previous error styling
        clearErrorStyling();

        // Validate required fields with comprehensive error checking
        List<String> validationErrors = validateRequiredFields();

        // Validation errors are joined one per line into the error dialog, in the order they were
        // checked: court, number, year, type.
        if (!validationErrors.isEmpty()) {
            String errorDetails = String.join("\n", validationErrors);
            showSaveErrorDialog("بيانات غير مكتملة",
                    "يرجى ملء الحقول الإلزامية التالية:",
                    errorDetails);
            return;
        }

        // Show progress indicator for save operation
        showSaveProgress(true);

        // Disable save button to prevent double-clicking
        if (saveButton != null) {
            // The button stays disabled until onSuccess or onError re-enables it, which blocks a
            // second save while the first is still running.
            saveButton.setDisable(true);
        }

        // Use BackgroundTask for database operations
        BackgroundTask.ofRunnable(() -> {
                    try {
                        performSaveOperation();
                    } catch (Exception e) {
                        // performSaveOperation throws checked exceptions, so it is wrapped in a
                        // RuntimeException here. onError undoes exactly one level of that wrapping
                        // through getCause.
                        throw new RuntimeException(e);
                    }
                })
                .named("حفظ بيانات الدعوى")
                .onSuccess(success -> {
                    // Hide progress indicator
                    showSaveProgress(false);

                    // Re-enable save button
                    if (saveButton != null) {
                        saveButton.setDisable(false);
                    }

                    // Show success notification
                    showSaveSuccessDialog("نجح الحفظ", "تم حفظ بيانات الدعوى بنجاح.");
                })
                .onError(throwable -> {
                    // Hide progress indicator
                    showSaveProgress(false);

                    // Re-enable save button
                    if (saveButton != null) {
                        saveButton.setDisable(false);
                    }

                    // Unwrap the wrapping exception to get the original cause
                    Throwable actualError = throwable.getCause() != null ? throwable.getCause() : throwable;

                    // Show error notification with specific details
                    String errorTitle = actualError instanceof SQLException ? "خطأ في قاعدة البيانات" : "خطأ في النظام";
                    showSaveErrorDialog(errorTitle, "فشل حفظ الدعوى", actualError.getMessage());

                    logger.error("Failed to save lawsuit", actualError);
                })
                .run();
    }

    private void performSaveOperation() throws Exception {
        // Use SessionManager for proper session handling
        SessionManager sessionManager = SessionManager.getInstance();
        LawsuitBuilder builder = sessionManager.getCurrentBuilder();

        // If no active session, start a new one
        if (builder == null) {
            // No active session means the screen was opened without a builder. A new one is
            // started and given the client and every litigant, each with an empty second argument.
            sessionManager.startNewLawsuitSession();
            builder = sessionManager.getCurrentBuilder();

            // Add client if available
            if (client != null) {
                builder.setClient(client);
            }

            // Add litigants
            if (litigants != null) {
                for (Litigant litigant : litigants) {
                    builder.addLitigant(litigant, "");
                }
            }
        }

        // Ensure current lawsuit is initialized for both new and existing lawsuits
        if (currentLawsuit == null) {
            // Created only when nothing was loaded. It is filled from the form below, but after
            // saving it is replaced by the builder's lawsuit object.
            currentLawsuit = new Lawsuit();
        }

        // Sync current lawsuit fields before building
        updateLawsuitFromForm(currentLawsuit);

        // Set basic case details
        String selectedCaseType = getTextSafely(customCaseTypeField);
        // The case type comes from the text field rather than the combo, so both a typed type and
        // a picked type are saved.
        builder.setBasicDetails(
                selectedCaseType,
                getTextSafely(caseSubjectField),
                getTextSafely(courtNameField)
        );

        // Set case number and year
        builder.setCaseNumber(
                getTextSafely(caseNumberField),
                parseCaseYear()
        );

        // Set case registration date using LocalDate directly
        builder.setCaseRegistrationDate(caseRegistrationDatePicker.getValue());

        // Set circuit details
        builder.setCircuitDetails(
                getTextSafely(circuitNumberField),
                getTextSafely(circuitNameField),
                getTextSafely(judgeNameField)
        );

        // Validate before building
        ValidationResult validation = builder.validate();
        if (!validation.isValid()) {
            // The message is posted through Platform.runLater, because this method runs inside the
            // background task. The exception thrown next sends handleSave into its onError path.
            Platform.runLater(() -> {
                showError("خطأ في البيانات", "يرجى تصحيح الأخطاء التالية:\n" +
                        String.join("\n", validation.getErrors()));
            });
            throw new IllegalArgumentException("Validation failed: " + String.join(", ", validation.getErrors()));
        }

        // Save to database
        int lawsuitId = builder.saveToDatabase();
        currentLawsuit = builder.getCurrentLawsuit();
        currentLawsuit.setId(lawsuitId);

        // Save all related lists to database. The lawsuit row exists now, so the session is
        // cleared even when an item failed; a second save would otherwise insert it again.
        try {
            saveRelatedLists(lawsuitId);
        } finally {
            sessionManager.cancelCurrentSession();
        }

        // Update common objects for consistency
        CommonObjects.currentLawsuit = currentLawsuit;

        // Log success
        logger.info("Lawsuit saved successfully with ID: " + currentLawsuit.getId());
    }

    /**
     * Save all related lists (sessions, police reports, execution procedures, tasks, investigations, experts) to database
     */
    private void saveRelatedLists(int lawsuitId) throws SQLException {
        // Each item is saved in its own try, so one bad row does not stop the rest. The first
        // SQLException is kept and rethrown at the end. With three sessions where the second
        // fails, the first and third are still saved and the save is reported as failed.
        SQLException firstFailure = null;
        // Save judicial sessions
        if (judicialSessions != null && !judicialSessions.isEmpty()) {
            for (JudicialSession session : judicialSessions) {
                try {
                    // Save session to database
                    session.setLawsuitId(lawsuitId);
                    // An id above zero means the row exists and is updated. Otherwise the session
                    // is inserted under this lawsuit.
                    if (session.getId() > 0) {
                        this.legalDAO.updateSession(session);
                    } else {
                        this.legalDAO.addSession(session, lawsuitId);
                    }

                    // Save pending attachments for this session
                    if (!session.getPendingAttachments().isEmpty() || !session.getPendingDeletedAttachments().isEmpty()) {
                        AttachmentUIHelper.saveAttachmentsForEntity(
                                this.legalDAO,
                                session.getPendingAttachments(),
                                session.getPendingDeletedAttachments(),
                                "SESSION",
                                session.getId(),
                                lawsuitId,
                                session.getStageId()
                        );

                        // Clear pending lists after successful save
                        session.getPendingAttachments().clear();
                        session.getPendingDeletedAttachments().clear();
                    }
                } catch (SQLException e) {
                    logger.error("Failed to save judicial session for lawsuit ID: {}", lawsuitId, e);
                    if (firstFailure == null) firstFailure = e;
                }
            }
            // The count logged is the list size, not the number of rows that actually succeeded.
            logger.info("Saved {} judicial sessions for lawsuit ID: {}", judicialSessions.size(), lawsuitId);
        }

        // Save police reports
        if (policeReports != null && !policeReports.isEmpty()) {
            for (PoliceReport report : policeReports) {
                try {
                    report.setCaseId(lawsuitId);
                    if (report.getId() > 0) {
                        this.legalDAO.updatePoliceReport(report);
                    } else {
                        this.legalDAO.addPoliceReport(report);
                    }

                    // Save pending attachments for this police report
                    if (!report.getPendingAttachments().isEmpty() || !report.getPendingDeletedAttachments().isEmpty()) {
                        // Police report attachments are saved the same way as session ones, with
                        // the report number passed as an extra argument.
                        AttachmentUIHelper.saveAttachmentsForEntity(
                                this.legalDAO,
                                report.getPendingAttachments(),
                                report.getPendingDeletedAttachments(),
                                "POLICE_REPORT",
                                report.getId(),
                                lawsuitId,
                                report.getStageId(),
                                report.getReportNumber()
                        );

                        // Clear pending lists after successful save
                        report.getPendingAttachments().clear();
                        report.getPendingDeletedAttachments().clear();
                    }
                } catch (SQLException e) {
                    logger.error("Failed to save police report for lawsuit ID: {}", lawsuitId, e);
                    if (firstFailure == null) firstFailure = e;
                }
            }
            logger.info("Saved {} police reports for lawsuit ID: {}", policeReports.size(), lawsuitId);
        }

        // Save execution procedures
        if (executionProcedures != null && !executionProcedures.isEmpty()) {
            for (ExecutionProcedure procedure : executionProcedures) {
                try {
                    procedure.setLawsuitId(lawsuitId);
                    if (procedure.getId() > 0) {
                        this.legalDAO.updateExecutionProcedure(procedure);
                    } else {
                        this.legalDAO.addExecutionProcedure(procedure);
                    }
                } catch (SQLException e) {
                    logger.error("Failed to save execution procedure for lawsuit ID: {}", lawsuitId, e);
                    if (firstFailure == null) firstFailure = e;
                }
            }
            logger.info("Saved {} execution procedures for lawsuit ID: {}", executionProcedures.size(), lawsuitId);
        }
        // Save administrative tasks
        if (administrativeTasks != null && !administrativeTasks.isEmpty()) {
            for (AdministrativeTask task : administrativeTasks) {
                try {
                    task.setLawsuitId(lawsuitId);
                    // The client id is filled in only for tasks that have none (0) and only when a
                    // client is known. Tasks that already have a client keep it.
                    if (task.getClientId() == 0 && null != client) {
                        task.setClientId(client.getId());
                    }
                    if (task.getId() > 0) {
                        this.legalDAO.updateAdministrativeTask(task);
                    } else {
                        this.legalDAO.addAdministrativeTask(task);
                    }
                } catch (SQLException e) {
                    logger.error("Failed to save administrative task for lawsuit ID: {}", lawsuitId, e);
                    if (firstFailure == null) firstFailure = e;
                }
            }
            logger.info("Saved {} administrative tasks for lawsuit ID: {}", administrativeTasks.size(), lawsuitId);
        }

        // Save prosecution investigations
        if (prosecutionInvestigations != null && !prosecutionInvestigations.isEmpty()) {
            for (ProsecutionInvestigation investigation : prosecutionInvestigations) {
                try {
                    investigation.setCaseId(lawsuitId);
                    if (investigation.getId() > 0) {
                        this.legalDAO.updateProsecutionInvestigation(investigation);
                    } else {
                        this.legalDAO.addProsecutionInvestigation(investigation);
                    }
                } catch (SQLException e) {
                    logger.error("Failed to save prosecution investigation for lawsuit ID: {}", lawsuitId, e);
                    if (firstFailure == null) firstFailure = e;
                }
            }
            logger.info("Saved {} prosecution investigations for lawsuit ID: {}",
                prosecutionInvestigations.size(), lawsuitId);
        }

        // Save experts
        if (experts != null && !experts.isEmpty()) {
            for (Expert expert : experts) {
                try {
                    expert.setCaseId(lawsuitId);
                    if (expert.getId() > 0) {
                        legalDAO.updateExpert(expert);
                    } else {
                        legalDAO.addExpert(expert);
                    }
                } catch (SQLException e) {
                    logger.error("Failed to save expert for lawsuit ID: {}", lawsuitId, e);
                    if (firstFailure == null) firstFailure = e;
                }
            }
            logger.info("Saved {} experts for lawsuit ID: {}", experts.size(), lawsuitId);
        }
        // Raised only after every list has been attempted, so the caller sees the first failure
        // while all other items have still been written.
        if (firstFailure != null) {
            throw firstFailure;
        }
    }

    private void populateFormWithLawsuitData() {
        // Fields are set straight from the lawsuit. The year field is written only when a year
        // exists, so with a null year the field keeps whatever text it already had.
        if (currentLawsuit == null) return;

        // Populate basic details
        courtNameField.setText(currentLawsuit.getCourtName());
        customCaseTypeField.setText(currentLawsuit.getCaseType());
        caseSubjectField.setText(currentLawsuit.getCaseSubject());

        // Populate case number and year
        caseNumberField.setText(currentLawsuit.getCaseNumber());
        if (currentLawsuit.getCaseYear() != null) {
            caseYearField.setText(String.valueOf(currentLawsuit.getCaseYear()));
        }

        // Populate registration date
        caseRegistrationDatePicker.setValue(currentLawsuit.getCaseRegistrationDate());
        // Populate circuit details
        circuitNumberField.setText(currentLawsuit.getCircuitNumber());
        circuitNameField.setText(currentLawsuit.getCircuitName());
        judgeNameField.setText(currentLawsuit.getJudgeName());
        caseFileNumberField.setText(currentLawsuit.getCaseFileNumber());
        // Load related data for existing lawsuit
        if (currentLawsuit.getId() > 0) {
            // Load police report
            try {
               // Reports are loaded into currentPoliceReport and copied into the policeReports list
               // that saveRelatedLists writes. If this fails, both keep their previous values.
               this.currentPoliceReport = this.legalDAO.getPoliceReportsByCaseId(currentLawsuit.getId());
               if (this.currentPoliceReport != null) {
                   policeReports.setAll(this.currentPoliceReport);
               }
            } catch (SQLException e) {
                logger.error("Failed to load police report for lawsuit {}", currentLawsuit.getId(), e);
            }
            // Load prosecution investigations
            try {
                java.util.List<ProsecutionInvestigation> loadedInvestigations =
                    legalDAO.getProsecutionInvestigationsByCaseId(currentLawsuit.getId());
                if (loadedInvestigations != null) {
                    // setAll replaces the whole list, discarding any investigations added before
                    // this load.
                    prosecutionInvestigations.setAll(loadedInvestigations);
                }
            } catch (SQLException e) {
                logger.error("Failed to load prosecution investigations for lawsuit {}",
                    currentLawsuit.getId(), e);
            }

            // Load experts
            try {
                java.util.List<Expert> loadedExperts =
                    legalDAO.getExpertsByCaseId(currentLawsuit.getId());
                if (loadedExperts != null) {
                    experts.setAll(loadedExperts);
                }
            } catch (SQLException e) {
                logger.error("Failed to load experts for lawsuit {}", currentLawsuit.getId(), e);
            }
        }

        // Set client if available
        setClient(currentLawsuit.getClient());

        // Set litigants if available
        setLitigants(CommonObjects.currentLitigantList);
    }

    private void updateLawsuitFromForm(Lawsuit lawsuit) {
        // Copies every form field onto the given lawsuit. parseCaseYear gives null for a blank
        // year and throws, after showing an error, for text that is not a number.
        lawsuit.setCourtName(getTextSafely(courtNameField));
        lawsuit.setCaseType(getTextSafely(customCaseTypeField));
        lawsuit.setCaseSubject(getTextSafely(caseSubjectField));

        // Case number and year
        lawsuit.setCaseNumber(getTextSafely(caseNumberField));
        lawsuit.setCaseYear(parseCaseYear());

        // Set registration date directly as LocalDate
        lawsuit.setCaseRegistrationDate(caseRegistrationDatePicker.getValue());
        lawsuit.setCircuitNumber(getTextSafely(circuitNumberField));
        lawsuit.setCircuitName(getTextSafely(circuitNameField));
        lawsuit.setJudgeName(getTextSafely(judgeNameField));
        lawsuit.setCaseFileNumber(getTextSafely(caseFileNumberField));
    }

    @FXML
    private void openExecutionProcedureDialog() {
        // An index of -1 makes the dialog append a new procedure.
        openExecutionProcedureDialog(null, -1);
    }

    /**
     * Opens a dialog to add or edit an execution procedure.
     */
    private void openExecutionProcedureDialog(ExecutionProcedure existingProcedure, int editIndex) {
        // Shows the execution procedure form modally. The saved procedure is only added to the
        // list, and the database write happens later in saveRelatedLists.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-execution-procedure-form.fxml"));
            Parent formRoot = loader.load();

            AddExecutionProcedureFormController controller = loader.getController();
            if (existingProcedure != null) {
                controller.setEditingExecutionProcedure(existingProcedure);
            }

            Stage formStage = new Stage();
            formStage.initModality(Modality.APPLICATION_MODAL);
            if (saveButton != null && saveButton.getScene() != null) {
                formStage.initOwner(saveButton.getScene().getWindow());
            }
            formStage.setTitle(existingProcedure == null ? "إضافة طلب تنفيذ" : "تعديل طلب تنفيذ");
            // Unlike the other dialogs, this one gets its scene and size (800 by 650) from
            // WindowManager instead of a new Scene plus ThemeManager.
            WindowManager.setupResponsiveDialog(formStage, formRoot, 800, 650);
            controller.setCallback(new AddExecutionProcedureFormController.ExecutionProcedureFormCallback() {
                @Override
                public void onExecutionProcedureSaved(ExecutionProcedure procedure) {
                    if (editIndex >= 0) {
                        executionProcedures.set(editIndex, procedure);
                    } else {
                        executionProcedures.add(procedure);
                    }
                    updateEnhancedExecutionProceduresDisplay();
                    showNotification("تم حفظ طلب التنفيذ بنجاح", "#28a745");
                    formStage.close();
                }

                @Override
                public void onFormCancelled() {
                    formStage.close();
                }
            });

            formStage.showAndWait();

        } catch (IOException e) {
            logger.error("Failed to load execution procedure form.", e);
            showSaveErrorDialog("خطأ فادح", "لا يمكن تحميل نموذج طلب التنفيذ", e.getMessage());
        }
    }

    private void editExecutionProcedure(int index) {
        // Out-of-range indexes are ignored, so the dialog opens only for an existing procedure.
        if (index >= 0 && index < executionProcedures.size()) {
            ExecutionProcedure procedure = executionProcedures.get(index);
            openExecutionProcedureDialog(procedure, index);
        }
    }

    /**
     * Opens the session dialog for a new session.
     */
    @FXML
    private void openSessionDialog() {
        openEnhancedSessionDialog(null, -1);
    }



    /**
     * Opens the dialog to add or edit an administrative task.
     */
    private void openAdministrativeTaskDialog(AdministrativeTask existingTask, int editIndex) {
        // Shows the administrative task form modally. The saved task is stored in the list only,
        // and saveRelatedLists later writes it and fills in the client id.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-administrative-task-form.fxml"));
            Parent formRoot = loader.load();

            AddAdministrativeTaskFormController controller = loader.getController();
            if (existingTask != null) {
                controller.setEditingAdministrativeTask(existingTask);
            }

            Stage formStage = new Stage();
            formStage.initModality(Modality.APPLICATION_MODAL);
            if (saveButton != null && saveButton.getScene() != null) {
                formStage.initOwner(saveButton.getScene().getWindow());
            }
            formStage.setTitle(existingTask == null ? "إضافة مهمة إدارية" : "تعديل مهمة إدارية");
            formStage.setScene(new Scene(formRoot));
            ThemeManager.applyTheme(formStage.getScene());

            controller.setCallback(new AddAdministrativeTaskFormController.AdministrativeTaskFormCallback() {
                @Override
                public void onAdministrativeTaskSaved(AdministrativeTask task) {
                    // A non-negative edit index replaces the task in place. The add button passes
                    // -1, which appends.
                    if (editIndex >= 0) {
                        administrativeTasks.set(editIndex, task);
                    } else {
                        administrativeTasks.add(task);
                    }
                    updateEnhancedAdminTasksDisplay();
                    showNotification("تم حفظ المهمة الإدارية بنجاح", "#28a745");
                    formStage.close();
                }

                @Override
                public void onFormCancelled() {
                    formStage.close();
                }
            });

            formStage.showAndWait();

        } catch (IOException e) {
            logger.error("Failed to load administrative task form.", e);
            showSaveErrorDialog("خطأ فادح", "لا يمكن تحميل نموذج المهمة الإدارية", e.getMessage());
        }
    }

    @FXML
    private void openAdminTaskDialog() {
        // An index of -1 makes the dialog append a new task.
        openAdministrativeTaskDialog(null, -1);
    }

    /**
     * Returns the trimmed text of a field, or an empty string if the field or its text is null
     */
    private String getTextSafely(TextField field) {
        // Every validation and save path reads fields through this method, so input made only of
        // whitespace counts as blank and stored values carry no surrounding spaces.
        return (field != null && field.getText() != null) ? field.getText().trim() : "";
    }

    /**
     * Parses the case year; null when blank
     */
    private Integer parseCaseYear() {
        // For example, "2024" becomes 2024, an empty field becomes null and "20x4" shows an error
        // and rethrows. The error goes through showSaveErrorDialog, which posts it with runLater,
        // so this also works from the background save.
        try {
            String yearText = getTextSafely(caseYearField);
            return yearText.isBlank() ? null : Integer.parseInt(yearText);
        } catch (NumberFormatException e) {
            showError("خطأ في الإدخال", "سنة الدعوى يجب أن تكون رقماً صحيحاً (مثال: 2024).");
            throw e; // Re-throw to stop execution
        }
    }

    private void clearErrorStyling() {
        // removeAll drops every copy of the class. highlightErrorField adds the class once per
        // failed check, so repeated failed saves can leave duplicates. Tooltips are not cleared
        // here.
        if (courtNameField != null) {
            courtNameField.getStyleClass().removeAll("error-field");
        }
        if (caseNumberField != null) {
            caseNumberField.getStyleClass().removeAll("error-field");
        }
        if (caseYearField != null) {
            caseYearField.getStyleClass().removeAll("error-field");
        }
        if (customCaseTypeField != null) {
            customCaseTypeField.getStyleClass().removeAll("error-field");
        }
    }
    private void showSaveProgress(boolean show) {
        if (saveButton != null) {
            // Only the label changes; handleSave disables and re-enables the button itself.
            saveButton.setText(show ? "جاري الحفظ..." : "حفظ");
        }
    }

    private void loadDataFromCommonObjects() {
        // Get data from the current builder, or from shared objects if there is none
        try {
            SessionManager sessionManager = SessionManager.getInstance();
            LawsuitBuilder builder = sessionManager.getCurrentBuilder();

            if (builder != null) {
                client = builder.getCurrentClient();
                litigants = FXCollections.observableArrayList(builder.getCurrentLitigants());
                currentLawsuit = builder.getCurrentLawsuit();
            } else {
                client = CommonObjects.currentClient;
                litigants = CommonObjects.currentLitigantList != null ?
                        FXCollections.observableArrayList(CommonObjects.currentLitigantList) :
                        FXCollections.observableArrayList();
                currentLawsuit = CommonObjects.currentLawsuit;
            }

            setClient(client);
            // setLitigants copies the list again, so the field ends up holding a fresh list that
            // is separate from the builder's or CommonObjects'.
            setLitigants(litigants);

        } catch (Exception e) {
            logger.error("Error loading data", e);
            // Continue with empty data if there's an error
            if (litigants == null) litigants = FXCollections.observableArrayList();
        }
    }

    private void populateSummarySidebar() {
        // Update client information
        updateClientSidebar();

        // Update litigants information
        updateLitigantsSidebar();
    }
    private void updateClientSidebar() {
        // Update client name
        if (clientNameDisplay != null) {
            // Checks are null-only. The client name and type are written even when empty, while
            // the missing-client case shows "-".
            if (client != null) {
                clientNameDisplay.setText(client.getName());
            } else {
                clientNameDisplay.setText("-");
            }
        }

        // Update client type
        if (clientTypeDisplay != null) {
            if (client != null) {
                clientTypeDisplay.setText(client.getClientType());
            } else {
                clientTypeDisplay.setText("-");
            }
        }

        // Update client phone
        if (clientPhoneDisplay != null) {
            if (client != null && client.getPhone() != null) {
                clientPhoneDisplay.setText(client.getPhone());
            } else {
                clientPhoneDisplay.setText("-");
            }
        }

        // Update client ID and type
        if (clientIdDisplay != null) {
            // This picks the national ID whenever it is non-null, even if it is empty.
            // updateEnhancedClientDisplay also skips empty values, so the two methods can choose
            // different identities for the same client.
            if (client != null && client.getNationalId() != null) {
                clientIdDisplay.setText(client.getNationalId());
                clientIdTypeDisplay.setText("الرقم القومي");
            } else if (client != null && client.getCommercialRegister() != null) {
                clientIdDisplay.setText(client.getCommercialRegister());
                clientIdTypeDisplay.setText("السجل التجاري");
            } else {
                clientIdDisplay.setText("-");
                clientIdTypeDisplay.setText("");
            }
        }

        // Update email (show/hide based on availability)
        if (clientEmailDisplay != null && clientEmailRow != null) {
            // Whitespace-only emails and addresses count as missing, which hides the row.
            if (client != null && client.getEmail() != null && !client.getEmail().trim().isEmpty()) {
                clientEmailDisplay.setText(client.getEmail());
                clientEmailRow.setVisible(true);
                clientEmailRow.setManaged(true);
            } else {
                clientEmailRow.setVisible(false);
                clientEmailRow.setManaged(false);
            }
        }

        // Update address (show/hide based on availability)
        if (clientAddressDisplay != null && clientAddressRow != null) {
            if (client != null && client.getAddress() != null && !client.getAddress().trim().isEmpty()) {
                clientAddressDisplay.setText(client.getAddress());
                clientAddressRow.setVisible(true);
                clientAddressRow.setManaged(true);
            } else {
                clientAddressRow.setVisible(false);
                clientAddressRow.setManaged(false);
            }
        }
    }

    /**
     * Updates the litigants sidebar section - appends all litigants to the same container
     */
    private void updateLitigantsSidebar() {
        // Rebuilds the sidebar litigant list: a title, then one card per non-null litigant, or a
        // single placeholder card when the list is null or empty.
        if (litigantsContainer == null) return;

        // Clear existing content
        litigantsContainer.getChildren().clear();

        // Add title
        Label title = new Label("معلومات الخصوم");
        title.getStyleClass().add("sidebar-title");
        litigantsContainer.getChildren().add(title);

        // Add each litigant to the same container
        if (litigants != null && !litigants.isEmpty()) {
            for (Litigant litigant : litigants) {
                if (litigant != null) {
                    VBox litigantCard = createLitigantCard(litigant);
                    if (litigantCard != null) {
                        litigantsContainer.getChildren().add(litigantCard);
                    }
                }
            }
        }

        // If no litigants, show placeholder in the same container
        if (litigants == null || litigants.isEmpty()) {
            VBox placeholderCard = new VBox(8);
            placeholderCard.getStyleClass().add("info-card-sidebar");

            Label placeholderName = new Label("-");
            placeholderName.getStyleClass().add("info-value");

            Label placeholderLabel = new Label("الخصم");
            placeholderLabel.getStyleClass().add("info-label");

            placeholderCard.getChildren().addAll(placeholderName, placeholderLabel);
            litigantsContainer.getChildren().add(placeholderCard);
        }
    }

    /**
     * Creates a card for individual litigant
     */
    private VBox createLitigantCard(Litigant litigant) {
        // A null litigant, or an exception while building the card, gives the placeholder card, so
        // the sidebar shows "-" rather than failing.
        if (litigant == null) {
            return createPlaceholderCard();
        }

        VBox litigantCard = new VBox(8);
        litigantCard.getStyleClass().add("litigant-card");

        try {
            String name = litigant.getName();
            Label litigantName = new Label((name != null && !name.trim().isEmpty()) ? name : "-");
            litigantName.getStyleClass().add("info-value");

            Label litigantLabel = new Label("الخصم");
            litigantLabel.getStyleClass().add("info-label");

            litigantCard.getChildren().addAll(litigantName, litigantLabel);

            // Add phone if available
            String phone = litigant.getPhone();
            if (phone != null && !phone.trim().isEmpty()) {
                Label phoneLabel = new Label("الهاتف: " + phone);
                phoneLabel.getStyleClass().add("info-detail");
                litigantCard.getChildren().add(phoneLabel);
            }

            return litigantCard;

        } catch (Exception e) {
            logger.error("Error creating litigant card: " + e.getMessage());
            return createPlaceholderCard();
        }
    }

    /**
     * Creates a placeholder card
     */
    private VBox createPlaceholderCard() {
        VBox placeholderCard = new VBox(8);
        placeholderCard.getStyleClass().add("info-card-sidebar");

        Label placeholderName = new Label("-");
        placeholderName.getStyleClass().add("info-value");

        Label placeholderLabel = new Label("الخصم");
        placeholderLabel.getStyleClass().add("info-label");

        placeholderCard.getChildren().addAll(placeholderName, placeholderLabel);
        return placeholderCard;
    }

    @FXML
    private void resetForm() {
        // Cancelling the builder session first makes the next save start a fresh session. The
        // lists are then cleared in place, so objects still referencing them see them empty.
        SessionManager sessionManager = SessionManager.getInstance();
        sessionManager.cancelCurrentSession();

        // Clear all form fields
        courtNameField.clear();
        customCaseTypeField.clear();
        caseTypeField.setValue(null);
        caseSubjectField.clear();
        caseNumberField.clear();
        caseYearField.clear();
        caseRegistrationDatePicker.setValue(null);
        circuitNumberField.clear();
        circuitNameField.clear();
        judgeNameField.clear();
        caseFileNumberField.clear();

        // Reset class variables
        currentLawsuit = null;
        currentPoliceReport = null;
        client = null;
        litigants.clear();
        judicialSessions.clear();
        policeReports.clear();
        executionProcedures.clear();
        administrativeTasks.clear();
        prosecutionInvestigations.clear();
        experts.clear();

        // Every section is redrawn from the now-empty lists. With the client cleared, the sidebar
        // shows "-" placeholders.
        populateSummarySidebar();
        updateEnhancedSessionsDisplay();
        updateEnhancedPoliceReportsDisplay();
        updateEnhancedExecutionProceduresDisplay();
        updateEnhancedAdminTasksDisplay();
        updateEnhancedProsecutionInvestigationsDisplay();
        updateEnhancedExpertsDisplay();

    }

    /**
     * Shows the police report form modally. Attachments picked in the form are copied onto the
     * report and stay pending until saveRelatedLists stores them. The report itself is only kept
     * in the list here.
     */
    private void showPoliceReportForm(PoliceReport existingReport, int editIndex) {
        try {
            // 1. تحميل الـ FXML ونموذج التحكم (Controller)

            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-police-report-form.fxml"));

            Parent formRoot = loader.load();
            AddPoliceReportFormController controller = loader.getController();

            if (currentLawsuit != null) {
                // The case id is passed whenever a lawsuit object exists. For a lawsuit not yet
                // saved, that id may still be 0.
                controller.setCaseId(currentLawsuit.getId());
            }

            // 2. في حالة التعديل، قم بتعبئة الحقول بالبيانات الموجودة
            if (existingReport != null) {
                controller.setEditingPoliceReport(existingReport);
            }

            // 3. إعداد النافذة المنبثقة (Stage)
            Stage formStage = new Stage();
            formStage.initModality(Modality.APPLICATION_MODAL);

            // ربط النافذة بالنافذة الرئيسية لمنع التصرف بها حتى يتم إغلاقها
            if (saveButton != null && saveButton.getScene() != null) {
                formStage.initOwner(saveButton.getScene().getWindow());
            }

            formStage.setTitle(existingReport == null ? "إضافة محضر شرطة" : "تعديل محضر شرطة");
            formStage.setScene(new Scene(formRoot));
            ThemeManager.applyTheme(formStage.getScene()); // تطبيق الثيم الحالي

            // 4. استقبال البيانات من النموذج عند الحفظ
            controller.setCallback(new AddPoliceReportFormController.PoliceReportFormCallback() {
                @Override
                public void onPoliceReportSaved(PoliceReport report) {
                    report.setPendingAttachments(new ArrayList<>(controller.getAttachments()));
                    report.setPendingDeletedAttachments(new ArrayList<>(controller.getDeletedAttachments()));
                    // A non-negative index replaces the report at that position. The add path
                    // passes -1, which appends.
                    if (editIndex >= 0) {
                        // أثناء التعديل: استبدل المحضر القديم بالجديد في القائمة
                        policeReports.set(editIndex, report);
                    } else {
                        // أثناء الإضافة: أضف المحضر الجديد للقائمة
                        policeReports.add(report);
                    }
                    updateEnhancedPoliceReportsDisplay(); // تحديث العرض الرئيسي للمحاضر
                    showNotification("تمت العملية بنجاح", "#28a745");
                    formStage.close();
                }

                @Override
                public void onFormCancelled() {
                    formStage.close();
                }
            });

            // 5. عرض النافذة المنبثقة والانتظار حتى يتم إغلاقها
            formStage.showAndWait();

        } catch (IOException e) {
            logger.error("فشل في تحميل نموذج محضر الشرطة.", e);
            // عرض رسالة خطأ فادحة للمستخدم
            showSaveErrorDialog("خطأ فادح", "لا يمكن تحميل نموذج محضر الشرطة", e.getMessage());
        }
    }

    /**
     * Creates an enhanced card for a police report with action buttons.
     */
    private Node createEnhancedPoliceReportCard(PoliceReport report, int index) {
        // Fallback police report card used when the FXML card fails to load. It shows the number
        // (or N/A) and the date's toString form, with buttons that confirm before deleting.
        HBox card = new HBox(15);
        card.setAlignment(Pos.CENTER_RIGHT);
        card.getStyleClass().add("session-card-enhanced");
        card.setStyle("-fx-background-color: white; -fx-padding: 15; -fx-background-radius: 10; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.08), 8, 0, 0, 3); -fx-border-color: #e9ecef; -fx-border-width: 1; -fx-border-radius: 10;");

        VBox detailsBox = new VBox(8);
        detailsBox.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(detailsBox, Priority.ALWAYS);

        Label titleLabel = new Label("محضر رقم: " + (report.getReportNumber() != null ? report.getReportNumber() : "N/A"));
        titleLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");

        Label dateLabel = new Label("بتاريخ: " + (report.getReportDate() != null ? report.getReportDate().toString() : "غير محدد"));
        dateLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #6c757d;");

        detailsBox.getChildren().addAll(titleLabel, dateLabel);

        HBox actionsBox = new HBox(8);
        Button editBtn = createEnhancedActionButton("تعديل", "#17a2b8", "✏️");
        editBtn.setOnAction(event -> onEditPoliceReportClicked(report, index, event));

        Button deleteBtn = createEnhancedActionButton("حذف", "#dc3545", "🗑️");
        deleteBtn.setOnAction(event -> onDeletePoliceReportClicked(index, event));

        actionsBox.getChildren().addAll(editBtn, deleteBtn);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        card.getChildren().addAll(detailsBox, spacer, actionsBox);
        return card;
    }

    private void onDeletePoliceReportClicked(int index, javafx.event.ActionEvent e) {
        // Deletion happens only after confirmation. The list is then redrawn so that the remaining
        // cards get new indexes.
        showDeleteConfirmationDialog("حذف محضر الشرطة", "هل أنت متأكد من حذف هذا المحضر؟", () -> {
            policeReports.remove(index);
            updateEnhancedPoliceReportsDisplay();
            showNotification("تم حذف المحضر بنجاح", "#dc3545");
        });
    }
    private void onEditPoliceReportClicked(PoliceReport report, int index, javafx.event.ActionEvent e) {
        showPoliceReportForm(report, index);
    }
    private void showSaveErrorDialog(String title, String message, String details) {
        // Safe to call from the background save, because the alert is built on the JavaFX thread
        // through runLater. The suggested actions are appended after the details, separated by a
        // blank line when details exist.
        Platform.runLater(() -> {
            try {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle(title);
                alert.setHeaderText(message);

                String fullContent = details;
                if (details != null && !details.isEmpty()) {
                    fullContent += "\n\n";
                }
                fullContent += "الإجراءات المقترحة:\n" +
                               "• تحقق من صحة البيانات المدخلة.\n" +
                               "• تأكد من اتصال قاعدة البيانات.\n" +
                               "• إذا استمر الخطأ، تواصل مع الدعم الفني.";
                alert.setContentText(fullContent);

                alert.setResizable(true);
                alert.getDialogPane().setPrefWidth(550);
                alert.getDialogPane().setPrefHeight(350);

                DialogPane dialogPane = alert.getDialogPane();
                dialogPane.setStyle(
                    "-fx-font-family: 'Segoe UI', 'Tahoma', sans-serif; " +
                    "-fx-font-size: 14px; " +
                    "-fx-background-color: #fff5f5; " +
                    "-fx-border-color: #dc3545; " +
                    "-fx-border-width: 3px; " +
                    "-fx-border-radius: 10px; " +
                    "-fx-background-radius: 10px; " +
                    "-fx-effect: dropshadow(gaussian, rgba(220, 53, 69, 0.5), 15, 0, 0, 0);"
                );
                
                if (dialogPane.getHeader() != null) {
                    dialogPane.getHeader().setStyle("-fx-font-weight: bold; -fx-font-size: 18px; -fx-text-fill: #dc3545; -fx-padding: 10px;");
                }

                Label errorLabel = new Label("❌");
                errorLabel.setStyle("-fx-font-size: 48px; -fx-text-fill: #dc3545;");
                alert.setGraphic(errorLabel);

                Button okButton = (Button) dialogPane.lookupButton(ButtonType.OK);
                okButton.setText("حسنًا");
                okButton.setStyle(
                    "-fx-background-color: #dc3545; " +
                    "-fx-text-fill: white; " +
                    "-fx-font-weight: bold; " +
                    "-fx-font-size: 14px; " +
                    "-fx-padding: 10px 20px; " +
                    "-fx-border-radius: 6px; " +
                    "-fx-background-radius: 6px; " +
                    "-fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.3), 4, 0, 0, 2);"
                );

                // The alert is owned by the back button's window and is application-modal. If
                // building or showing it throws, a plain error alert with the same texts is shown
                // instead.
                alert.initOwner(backButton.getScene().getWindow());
                alert.initModality(Modality.APPLICATION_MODAL);

                alert.showAndWait();
            } catch (Exception e) {
                logger.error("Error showing save error dialog", e);
                // Fallback to a simple dialog if the styled one fails
                Alert fallbackAlert = new Alert(Alert.AlertType.ERROR, details);
                fallbackAlert.setTitle(title);
                fallbackAlert.setHeaderText(message);
                fallbackAlert.showAndWait();
            }
        });
    }
    private void showSaveSuccessDialog(String title, String message) {
        // Non-modal and without a visible OK button. After 2.5 seconds the pane fades over 0.5
        // seconds, the alert closes and the screen returns to the main view, about 3 seconds in
        // total.
        Platform.runLater(() -> {
            try {
                Stage currentStage = (Stage) backButton.getScene().getWindow();
                
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle(title);
                alert.setHeaderText(null);
                alert.setContentText(message);
                alert.getDialogPane().setPrefWidth(400);

                alert.initOwner(currentStage);
                alert.initModality(Modality.NONE);

                DialogPane dialogPane = alert.getDialogPane();
                dialogPane.setStyle(
                    "-fx-font-family: 'Segoe UI', 'Tahoma', sans-serif; " +
                    "-fx-font-size: 14px; " +
                    "-fx-background-color: #f8fff9; " +
                    "-fx-border-color: #28a745; " +
                    "-fx-border-width: 2px; " +
                    "-fx-border-radius: 12px; " +
                    "-fx-background-radius: 12px; " +
                    "-fx-effect: dropshadow(gaussian, rgba(40, 167, 69, 0.3), 10, 0, 0, 0);"
                );

                if (dialogPane.getHeader() != null) {
                    dialogPane.getHeader().setStyle("-fx-font-weight: bold; -fx-font-size: 18px; -fx-text-fill: #28a745; -fx-padding: 15px;");
                }

                Label successLabel = new Label("✅");
                successLabel.setStyle("-fx-font-size: 48px; -fx-text-fill: #28a745; -fx-effect: dropshadow(gaussian, rgba(40, 167, 69, 0.5), 5, 0, 0, 0);");
                alert.setGraphic(successLabel);

                dialogPane.lookupButton(ButtonType.OK).setVisible(false);

                alert.show();

                Timeline timeline = new Timeline(new KeyFrame(Duration.seconds(2.5), ev -> {
                    FadeTransition fadeOut = new FadeTransition(Duration.millis(500), dialogPane);
                    fadeOut.setFromValue(1.0);
                    fadeOut.setToValue(0.0);
                    fadeOut.setOnFinished(finished -> {
                        alert.close();
                        logger.info("Success dialog auto-dismissed, navigating back.");
                        navigateToPreviousScreen(); // Navigate after the dialog is gone
                    });
                    fadeOut.play();
                }));
                timeline.play();

            } catch (Exception e) {
                logger.error("Error showing success dialog", e);
                // Fallback
                showConfirmation("نجاح", "تم حفظ الدعوى بنجاح.");
                navigateToPreviousScreen(); // Navigate immediately in fallback
            }
        });
    }
    private java.util.List<String> validateRequiredFields() {
        // Checks four required fields in a fixed order and highlights each one that fails. For
        // example, a year of "24a" fails the parse and adds the numeric-year message instead of
        // the blank-year one.
        java.util.List<String> errors = new java.util.ArrayList<>();
        
        if (getTextSafely(courtNameField).isBlank()) {
            errors.add("• اسم المحكمة");
            highlightErrorField(courtNameField, "يرجى إدخال اسم المحكمة");
        }
        
        if (getTextSafely(caseNumberField).isBlank()) {
            errors.add("• رقم الدعوى");
            highlightErrorField(caseNumberField, "يرجى إدخال رقم الدعوى");
        }
        
        if (getTextSafely(caseYearField).isBlank()) {
            errors.add("• سنة الدعوى");
            highlightErrorField(caseYearField, "يرجى إدخال سنة الدعوى");
        } else {
            // Validate year format
            try {
                Integer.parseInt(getTextSafely(caseYearField));
            } catch (NumberFormatException e) {
                errors.add("• سنة الدعوى (يجب أن تكون رقماً)");
                highlightErrorField(caseYearField, "سنة الدعوى يجب أن تكون رقماً صحيحاً");
            }
        }
        
        if (getTextSafely(customCaseTypeField).isBlank()) {
            errors.add("• نوع الدعوى");
            highlightErrorField(customCaseTypeField, "يرجى إدخال نوع الدعوى");
        }
        
        return errors;
    }
    
    private void highlightErrorField(javafx.scene.control.TextField field, String message) {
        // Add error styling
        field.getStyleClass().add("error-field");
        
        // Add tooltip with error message
        javafx.scene.control.Tooltip errorTooltip = new javafx.scene.control.Tooltip(message);
        errorTooltip.setStyle("-fx-background-color: #f44336; -fx-text-fill: white; -fx-font-weight: bold;");
        field.setTooltip(errorTooltip);
        
        // Shake animation for attention
        TranslateTransition shake = new TranslateTransition(Duration.millis(60), field);
        shake.setFromX(0);
        shake.setByX(10);
        shake.setCycleCount(6);
        shake.setAutoReverse(true);
        shake.play();
        
        // Clear error styling when the field gains focus
        field.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            if (isFocused) {
                field.getStyleClass().remove("error-field");
                field.setTooltip(null); // Remove tooltip
            }
        });
    }
    private void showError(String title, String message) { 
        // Passing empty details makes the dialog show only the header message and the suggested
        // actions.
        showSaveErrorDialog(title, message, ""); 
    }
    private void showConfirmation(String title, String message) {
        // Blocking alert used only when the styled success dialog cannot be shown.
        Alert alert = new Alert(Alert.AlertType.INFORMATION, message, ButtonType.OK);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.showAndWait();
    }

    private void navigateToPreviousScreen() {
        try {
            // The resource name is resolved relative to this class's package. The current stage's
            // scene is replaced by a new scene holding the loaded view. A missing file or a load
            // error is only logged, and the screen stays as it is.
            java.net.URL mainViewUrl = getClass().getResource("main-view.fxml");
            if (mainViewUrl != null) {
                javafx.scene.Parent mainView = FXMLLoader.load(mainViewUrl);
                javafx.scene.Scene scene = new javafx.scene.Scene(mainView);
                Stage currentStage = (Stage) backButton.getScene().getWindow();
                currentStage.setScene(scene);
            } else {
                logger.error("Could not find main-view.fxml to navigate back.");
            }
        } catch (IOException e) {
            logger.error("IOException while navigating to previous screen.", e);
        }
    }

    private void onManualRefreshClicked(javafx.event.ActionEvent e) {
        logger.info("[AddLawsuit] Manual refresh requested");
        refreshCaseTypeField();
    }
    
    /**
     * Auto-transfers selected case type from ComboBox to CustomCaseTypeField when user selects an item
     */
    private void onCaseTypeSelected(javafx.event.ActionEvent e) {
        String selectedType = caseTypeField.getSelectionModel().getSelectedItem();
        if (selectedType != null && !selectedType.trim().isEmpty()) {
            // Transfer selected item to customCaseTypeField
            customCaseTypeField.setText(selectedType);
            
            // Clear the ComboBox selection for better UX
            Platform.runLater(() -> {
                caseTypeField.getSelectionModel().clearSelection();
            });
            
            logger.info("[AddLawsuit] Auto-transferred case type: " + selectedType);
        }
    }

    private static void removeNotificationFromRoot(StackPane root, Label notification, javafx.event.ActionEvent e) {
        root.getChildren().remove(notification);
    }

    private static void removeOpacityHighlight(Button button, MouseEvent e) {
        // Removes the exact opacity text added by addOpacityHighlight. Any other difference in the
        // string would leave the style unchanged.
        button.setStyle(button.getStyle().replace("-fx-opacity: 0.8;", ""));
    }

    private static void addOpacityHighlight(Button button, MouseEvent e) {
        button.setStyle(button.getStyle() + "-fx-opacity: 0.8;");
    }

    private static void resetExecutionCardScale(VBox card, MouseEvent e) {
        // Hovering scales the card to 1.02 over 200 ms, and leaving animates it back to 1.0 from
        // wherever the scale currently stands.
        ScaleTransition scaleDown = new ScaleTransition(Duration.millis(200), card);
        scaleDown.setToX(1.0);
        scaleDown.setToY(1.0);
        scaleDown.play();
    }

    private static void enlargeExecutionCard(VBox card, MouseEvent e) {
        ScaleTransition scaleUp = new ScaleTransition(Duration.millis(200), card);
        scaleUp.setToX(1.02);
        scaleUp.setToY(1.02);
        scaleUp.play();
    }

    private void onDeleteExecutionProcedureClicked(int index, javafx.event.ActionEvent e) {
        // Deletion goes through showDeleteConfirmation, and deleteExecutionProcedure bounds-checks
        // the index before removing.
        showDeleteConfirmation("حذف طلب التنفيذ", "هل تريد حذف طلب التنفيذ هذا؟", () -> deleteExecutionProcedure(index));
    }
    private void onEditExecutionProcedureClicked(int index, javafx.event.ActionEvent e) {
        // Delegates to editExecutionProcedure, which ignores indexes outside the list.
        editExecutionProcedure(index);
    }

    private void onDeleteAdminTaskClicked(int index, javafx.event.ActionEvent e) {
        // After confirmation the task is removed by index, and the whole section is rebuilt so
        // that later actions use the new indexes.
        showDeleteConfirmationDialog("حذف المهمة الإدارية", "هل أنت متأكد من حذف هذه المهمة؟", () -> {
            administrativeTasks.remove(index);
            updateEnhancedAdminTasksDisplay();
            showNotification("تم حذف المهمة بنجاح", "#dc3545");
        });
    }

    private void onEditAdminTaskClicked(AdministrativeTask task, int index, javafx.event.ActionEvent e) {
        openAdministrativeTaskDialog(task, index);
    }

    private void handleKeyboardShortcut(javafx.scene.input.KeyEvent event) {
        // Ctrl+S runs the same save as the button. Escape clears the whole form and the builder
        // session with no confirmation. Both consume the event so it goes no further.
        if (event.getCode() == javafx.scene.input.KeyCode.S && event.isControlDown()) {
            handleSave();
            event.consume();
        } else if (event.getCode() == javafx.scene.input.KeyCode.ESCAPE) {
            resetForm();
            event.consume();
        }
    }

    private static void removeEmptyCardGradient(VBox emptyCard, MouseEvent e) {
        // Turns the appended reversed gradient back into the original text, restoring the resting
        // look of the empty-state card.
        emptyCard.setStyle(emptyCard.getStyle().replace("-fx-background-color: linear-gradient(to bottom, #ffffff, #f8f9fa);", "-fx-background-color: linear-gradient(to bottom, #f8f9fa, #ffffff);"));
    }

    private static void applyEmptyCardGradient(VBox emptyCard, MouseEvent e) {
        emptyCard.setStyle(emptyCard.getStyle() + "-fx-background-color: linear-gradient(to bottom, #ffffff, #f8f9fa);");
    }

    private static void shrinkCountBadge(StackPane countBadge, MouseEvent e) {
        // Both badge transitions target an absolute scale rather than a relative step, so quick
        // repeated hovers settle at 1.0 or 1.1 instead of drifting.
        ScaleTransition scale = new ScaleTransition(Duration.millis(200), countBadge);
        scale.setToX(1.0); scale.setToY(1.0); scale.play();
    }

    private static void growCountBadge(StackPane countBadge, MouseEvent e) {
        ScaleTransition scale = new ScaleTransition(Duration.millis(200), countBadge);
        scale.setToX(1.1); scale.setToY(1.1); scale.play();
    }

    private void onTabChanged(javafx.beans.value.ObservableValue obs, Number oldIndex, Number newIndex) {
        // Forwards only the new index. The old index and the observable are not used.
        updateProgressSteps(newIndex.intValue());
    }
    
    private static void playFadeOut(FadeTransition fadeOut, javafx.event.ActionEvent e) {
        // Started by the 1-second pause in showNotification, so the toast stays opaque before it
        // begins to fade.
        fadeOut.play();
    }

    private static void closeNotificationStage(Stage notificationStage, javafx.event.ActionEvent e) {
        // Closes the toast's own stage once the fade-out finishes, so no invisible windows are
        // left open.
        notificationStage.close();
    }

    private static void removeActionButtonHighlight(Button button, MouseEvent e) {
        // Removes exactly the "-fx-opacity: 0.85;" text that addActionButtonHighlight appended.
        button.setStyle(button.getStyle().replace("-fx-opacity: 0.85;", ""));
    }

    private static void addActionButtonHighlight(Button button, MouseEvent e) {
        button.setStyle(button.getStyle() + "-fx-opacity: 0.85;");
    }

    private static void onSessionCardExited(HBox card, MouseEvent e) {
        // The card's base style already starts with a white background. Rewriting the appended
        // grey declaration to white returns the card to its resting colour.
        card.setStyle(card.getStyle().replace("-fx-background-color: #f8f9fa;", "-fx-background-color: white;"));
        ScaleTransition scale = new ScaleTransition(Duration.millis(200), card);
        scale.setToX(1.0); scale.setToY(1.0); scale.play();
    }

    private static void onSessionCardEntered(HBox card, MouseEvent e) {
        // The appended declaration comes after the base one, so the grey background wins while the
        // pointer is over the card. The card also scales to 1.02.
        card.setStyle(card.getStyle() + "-fx-background-color: #f8f9fa;");
        ScaleTransition scale = new ScaleTransition(Duration.millis(200), card);
        scale.setToX(1.02); scale.setToY(1.02); scale.play();
    }

    private void onDeleteSessionClicked(JudicialSession session, int index, javafx.event.ActionEvent e) {
        // The confirmation names the session's date in dd/MM/yyyy form, or leaves it out when the
        // session has no date.
        showDeleteConfirmationDialog("حذف الجلسة",
                "هل أنت متأكد من حذف جلسة " + (session.getDate() != null ? session.getDate().format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy")) : "") + "؟",
                () -> {
                    judicialSessions.remove(index);
                    updateEnhancedSessionsDisplay();
                    showNotification("تم حذف الجلسة بنجاح", "#dc3545");
                });
    }


    private void onEditSessionClicked(JudicialSession session, int index, javafx.event.ActionEvent e) {
        // The same dialog as adding a session, but with the existing session and its index, so the
        // saved result replaces it in place.
        openEnhancedSessionDialog(session, index);
    }




    private void onDeleteInvestigationClicked(int index, javafx.event.ActionEvent e) {
        // After confirmation the investigation is removed by index and the grid is rebuilt, which
        // reassigns rows and columns to the remaining cards.
        showDeleteConfirmationDialog("حذف تحقيق النيابة", "هل أنت متأكد من حذف هذا التحقيق؟", () -> {
            prosecutionInvestigations.remove(index);
            updateEnhancedProsecutionInvestigationsDisplay();
            showNotification("تم حذف التحقيق بنجاح", "#dc3545");
        });
    }

    private void onEditInvestigationClicked(ProsecutionInvestigation investigation, int index, javafx.event.ActionEvent e) {
        // Opens the investigation dialog in edit mode. Its callback replaces the item at this
        // index and, for a saved lawsuit, writes it straight away.
        openProsecutionInvestigationDialog(investigation, index);
    }

    class CaseTypeData {
        // بيانات أنواع الدعاوى حسب الدولة
        public static final Map<String, List<String>> COUNTRY_SPECIFIC_CASE_TYPES = new HashMap<>();

    }

}
