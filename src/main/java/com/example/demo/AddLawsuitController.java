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
import com.example.demo.utilities.HijriDatePicker;
import com.example.demo.utilities.ThemeManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddLawsuitController {

    @FXML
    private VBox policeReportsListContainer;

    @FXML
    private VBox adminTasksListContainer;

    @FXML
    private VBox prosecutionInvestigationsListContainer;

    @FXML
    private VBox expertsListContainer;

    private ObservableList<Litigant> litigants = FXCollections.observableArrayList();
    private ObservableList<ExecutionProcedure> executionProcedures = FXCollections.observableArrayList();
    private ObservableList<JudicialSession> judicialSessions = FXCollections.observableArrayList();
    private ObservableList<PoliceReport> policeReports = FXCollections.observableArrayList();
    private ObservableList<AdministrativeTask> administrativeTasks = FXCollections.observableArrayList();
    private ObservableList<ProsecutionInvestigation> prosecutionInvestigations = FXCollections.observableArrayList();
    private ObservableList<Expert> experts = FXCollections.observableArrayList();

    private Lawsuit currentLawsuit;
    private Client client;

    private static final Logger logger = LoggerFactory.getLogger(AddLawsuitController.class);
    // Litigants FXML elements
    @FXML private VBox litigantsCardsContainer;
    @FXML private Button backButton;

    @FXML private VBox summarySidebar;
    @FXML private VBox litigantsContainer;
    // Client display labels
    @FXML private Label clientNameDisplay;
    @FXML private Label clientTypeDisplay;
    @FXML private Label clientPhoneDisplay;
    @FXML private Label clientIdDisplay;
    @FXML private Label clientIdTypeDisplay;
    @FXML private Label clientIdIconDisplay;
    @FXML private Label clientEmailDisplay;
    @FXML private Label clientAddressDisplay;
    @FXML private HBox clientEmailRow;
    @FXML private HBox clientAddressRow;

    @FXML private TextField courtNameField;
    @FXML private ComboBox<String> caseTypeField;
    @FXML private TextField customCaseTypeField;
    @FXML private TextField caseSubjectField;
    @FXML private TextField caseNumberField;
    @FXML private TextField caseYearField;
    @FXML private HijriDatePicker caseRegistrationDatePicker;
    @FXML private TextField circuitNumberField;
    @FXML private TextField circuitNameField;
    @FXML private TextField judgeNameField;
    @FXML private TextField caseFileNumberField;

    @FXML private ImageView sessionToggleIcon;
    @FXML private VBox sessionsListContainer;
    @FXML private VBox executionProceduresListContainer;

    @FXML private VBox policeReportSummaryContainer;

    @FXML
    private TabPane mainTabPane;

    @FXML private Button saveButton;
    @FXML private Button cancelButton;
    /**
     * The reports themselves are kept in the policeReports list.
     */
    private List<PoliceReport> currentPoliceReport;
    private final LegalDAO legalDAO = new LegalDAOImpl();

    // Icons
    private Image expandIcon;
    private Image collapseIcon;

    /**
     * This runs after FXML injection. The lists must be filled and the form populated before the
     * displays are built, because each update method draws from the current list contents.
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
            populateFormWithLawsuitData();
        }

        // Initialize UI components
        populateSummarySidebar();
        updateEnhancedSessionsDisplay();
        updateEnhancedExecutionProceduresDisplay();
        updateClientAndLitigantsDisplay();
        updateEnhancedProsecutionInvestigationsDisplay();
        updateEnhancedExpertsDisplay();
        loadCardsAsynchronously();

        // Setup keyboard shortcuts
        setupKeyboardShortcuts();
    }

    /**
     * The no-argument overload opens the form in add mode, using index -1 as the marker for
     * appending.
     */
    @FXML private void openExpertDialog() {
        openExpertDialog(null, -1);
    }

    private void openExpertDialog(Expert expertToEdit, int index) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-expert-form.fxml"));
            Parent formRoot = loader.load();
            AddExpertFormController controller = loader.getController();

            // Without an expert to edit, the form starts blank.
            if (expertToEdit != null) {
                controller.setEditingExpert(expertToEdit);
            }

            Stage formStage = new Stage();
            // Application-modal mode stops edits to the main form while the dialog is open, so
            // index-based updates cannot race with other list changes.
            formStage.initModality(Modality.APPLICATION_MODAL);
            // The owner is set only when the main scene is already attached; during early setup
            // the dialog opens without an owner but stays application-modal.
            if (saveButton != null && saveButton.getScene() != null) {
                formStage.initOwner(saveButton.getScene().getWindow());
            }
            formStage.setTitle(expertToEdit == null ? "إضافة خبير للقضية" : "تعديل بيانات الخبير");
            formStage.setScene(new Scene(formRoot));
            ThemeManager.applyTheme(formStage.getScene());

            controller.setCallback(new AddExpertFormController.ExpertFormCallback() {
                @Override
                public void onExpertSaved(Expert expert) {
                    // A non-negative index replaces the expert at that position and -1 appends.
                    // Experts are only kept in memory here and are never written until the lawsuit
                    // is saved.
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

            // This blocks until the form closes, so every list change from the callback is done
            // before the method returns.
            formStage.showAndWait();

        } catch (IOException e) {
            logger.error("Failed to load expert form.", e);
            showSaveErrorDialog("خطأ فادح", "لا يمكن تحميل نموذج بيانات الخبير", e.getMessage());
        }
    }
    private void updateEnhancedExpertsDisplay() {
        // The container is injected only when the FXML defines it; without it the section is
        // skipped rather than failing.
        if (expertsListContainer == null) return;

        // The section is rebuilt from scratch on each call, so the header count and card indices
        // always match the current list.
        expertsListContainer.getChildren().clear();

        // Create enhanced section header
        HBox sectionHeader = createEnhancedSectionHeader("الخبراء المنتدبون في القضية", experts.size());
        expertsListContainer.getChildren().add(sectionHeader);

        // An empty list shows a placeholder instead of a container with no cards.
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
                            // The index is the card's position from the last rebuild. The display
                            // is rebuilt right after removal, so every remaining card gets a fresh
                            // index before another delete can use a stale one.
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
                logger.error("Failed to create expert card for index " + i, e);
            }
        }

        expertsListContainer.getChildren().add(expertsContainer);
    }

    /**
     * This opens the form in add mode; index -1 makes the save callback append.
     */
    @FXML private void openProsecutionInvestigationDialog() {
        openProsecutionInvestigationDialog(null, -1);
    }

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
                    // A non-negative index means edit-in-place at that position; -1 (from the
                    // no-argument overload) means append. The index must still match the list,
                    // since it was captured when the card was built.
                    if (index >= 0) {
                        prosecutionInvestigations.set(index, investigation);
                    } else {
                        prosecutionInvestigations.add(investigation);
                    }

                    updateEnhancedProsecutionInvestigationsDisplay();

                    // Save immediately when the lawsuit already exists in the database
                    if (currentLawsuit != null && currentLawsuit.getId() > 0) {
                        // Only an existing lawsuit (positive id) gets its investigation written at
                        // once, since the case id must be known; otherwise the item stays in the
                        // observable list until the whole lawsuit is saved.
                        try {
                            investigation.setCaseId(currentLawsuit.getId());
                            // An edit whose investigation has no database id yet (id not positive)
                            // is inserted rather than updated, so an item added before the lawsuit
                            // existed is not lost.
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
        // This section is optional in the layout; nothing is drawn when the container is not
        // injected.
        if (prosecutionInvestigationsListContainer == null) return;

        prosecutionInvestigationsListContainer.getChildren().clear();

        // Section header
        HBox sectionHeader = createEnhancedSectionHeader("تحقيقات النيابة المضافة", prosecutionInvestigations.size());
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
        // Two 50% columns that both grow keep the cards in each row at equal width as the window
        // resizes.
        ColumnConstraints col1 = new ColumnConstraints();
        col1.setPercentWidth(50);
        col1.setHgrow(Priority.ALWAYS);
        ColumnConstraints col2 = new ColumnConstraints();
        col2.setPercentWidth(50);
        col2.setHgrow(Priority.ALWAYS);
        investigationsGrid.getColumnConstraints().addAll(col1, col2);

        // Create cards
        for (int i = 0; i < prosecutionInvestigations.size(); i++) {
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
                                // Removal shifts later items down, so the grid is rebuilt at once
                                // to reassign each card's index and grid cell.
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

}
