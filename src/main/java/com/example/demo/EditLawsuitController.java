/*
 * Edits an existing lawsuit and one of its litigation stages in a JavaFX form, then writes both
 * back through LegalDAO. FXML loading runs initialize, which creates the DAO and fills the fixed
 * choice lists. The caller then passes the lawsuit to setLawsuitForEdit, which loads missing
 * stages and copies the lawsuit's values into the form. The stage combo's action handler copies
 * the chosen stage into the stage fields. On save the form is validated, copied back into the
 * shared Lawsuit and stage objects, persisted, and any financial state change is passed to
 * LawsuitFinancialStateMachine before the callback runs and the window closes.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.FinancialState;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LawsuitFinancialState;
import com.example.demo.model.LitigationStage;
import com.example.demo.service.LawsuitFinancialStateMachine;
import com.example.demo.utilities.AppSettings;
import com.example.demo.utilities.CaseTypeManager;
import com.example.demo.utilities.HijriDatePicker;
import com.example.demo.utilities.LawyerSelector;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the edit form; setLawsuitForEdit must be called after FXML loading, because
 * initialize is what creates legalDAO, which the stage lookup and the financial state load use.
 */
public class EditLawsuitController {
    
    private static final Logger logger = LoggerFactory.getLogger(EditLawsuitController.class);
    
    // Form fields
    @FXML private VBox editLawsuitFormRoot;
    @FXML private ComboBox<String> stageComboBox;

    
    @FXML private TextField courtNameField;
  
    @FXML private ComboBox<String> caseTypeField;
    @FXML private TextField customCaseTypeField;
    @FXML private TextField caseSubjectField;
    @FXML private TextField caseNumberField;
    @FXML private ComboBox<String> caseYearField;
    @FXML private ComboBox<String> caseClassificationComboBox;
    @FXML private ComboBox<String> financialStateCombo;
    @FXML private HijriDatePicker caseRegistrationDatePicker;
    @FXML private TextField circuitNumberField;
    @FXML private TextField circuitNameField;
    @FXML private TextField judgeNameField;
    @FXML private TextField caseCodeField;
    @FXML private TextField automaticCaseNumberField;
    @FXML private Button saveButton;
    @FXML private Button cancelButton;
    
    // Data
    private Lawsuit editingLawsuit = null;
    /**
     * The stage whose values occupy the stage fields; only this stage is written on save, and it
     * is one of editingLawsuit's own stage objects, so edits to it also change the caller's
     * lawsuit.
     */
    private LitigationStage currentEditingStage = null;
    /**
     * Optional; when it is never set, save and cancel still close the window but notify nobody.
     */
    private EditLawsuitCallback callback;
    /**
     * Created in initialize and used for the stage lookup, the case code check, the financial
     * state reads and both updates.
     */
    private LegalDAO legalDAO;
    /**
     * Built in setupLawyerSelector; its selection is preset from the lawsuit and read back into
     * the responsible lawyer id on save.
     */
    private LawyerSelector responsibleLawyerSelector;
    
    // Callback interface
    public interface EditLawsuitCallback {
        /**
         * Called only after the lawsuit, the current stage and any financial transition have been
         * written, and just before the window closes.
         */
        void onLawsuitUpdated(Lawsuit lawsuit);
        /**
         * Called from handleCancel before the window closes; nothing has been written to the
         * database at that point.
         */
        void onEditCancelled();
    }
    
    /**
     * Runs once after FXML injection; any exception from the setup steps is caught as a whole, so
     * a failing step skips every step after it and only an alert is shown.
     */
    @FXML
    public void initialize() {
        try {
            // Initialize DAO
            legalDAO = new LegalDAOImpl();
            
            // Initialize form components
            setupCaseYearField();
            setupCaseTypeField();
          
            setupCaseTypeInteraction();
            setupCaseClassificationField();
            setupFinancialStateCombo();
            setupEventHandlers();

            // The automatic number is shown read-only; updateLawsuitFromForm still copies its text
            // back, so the value loaded from the lawsuit is saved unchanged.
            if (automaticCaseNumberField != null) {
                automaticCaseNumberField.setEditable(false);
                automaticCaseNumberField.setDisable(true);
            }

            // Runs last because it adds a card to the already injected layout and does not depend
            // on the other setup steps.
            setupLawyerSelector();

            logger.info("EditLawsuitController initialized successfully");
            
        } catch (Exception e) {
            logger.error("Error initializing EditLawsuitController", e);
            showErrorAlert("خطأ في التهيئة", "فشل في تهيئة نموذج تعديل القضية: " + e.getMessage());
        }
    }
    
    private void setupCaseYearField() {
        if (caseYearField != null) {
            // Offers the ten years before and the ten years after the current year, 21 entries in
            // all; for a current year Y the items run from Y-10 to Y+10 and Y is preselected until
            // a stage supplies its own year.
            int currentYear = LocalDate.now().getYear();
            ObservableList<String> years = FXCollections.observableArrayList();
            
            for (int year = currentYear - 10; year <= currentYear + 10; year++) {
                years.add(String.valueOf(year));
            }
            
            caseYearField.setItems(years);
            caseYearField.setValue(String.valueOf(currentYear));
            caseYearField.setPromptText("اختر سنة القضية");
        }
    }
    
    private void setupCaseTypeField() {
        if (caseTypeField != null) {
            try {
                // Default to Egypt
                String selectedCountry = "مصر"; // Default country
                // The case type list is loaded once for a fixed country; an empty or null result
                // leaves the combo with no items, and typing into the custom field still works.
                List<String> caseTypesForCountry = CaseTypeManager.getCaseTypesForCountry(selectedCountry);
                
                if (caseTypesForCountry != null && !caseTypesForCountry.isEmpty()) {
                    caseTypeField.getItems().clear();
                    caseTypeField.getItems().addAll(caseTypesForCountry);
                    logger.info("Loaded {} case types for country: {}", caseTypesForCountry.size(), selectedCountry);
                } else {
                    logger.warn("No case types found for country: {}", selectedCountry);
                }
                
                caseTypeField.setPromptText("اختر من القائمة");
                
            } catch (Exception e) {
                logger.error("Error setting up case type field", e);
            }
        }
    }
    
    /**
     * Setup enhanced case type field interaction - when user selects from ComboBox,
     * it automatically transfers to the custom field and clears the ComboBox
     */
    private void setupCaseTypeInteraction() {
        // The combo acts only as a picker that feeds the custom text field; the text field, not
        // the combo, is what validation and save read.
        if (caseTypeField != null && customCaseTypeField != null) {
            // Set up the action handler for the ComboBox
            caseTypeField.setOnAction(e -> {
                // Clearing the selection later also fires this handler with a null selection,
                // which the check below ignores, so the text field keeps the value copied into it.
                String selectedType = caseTypeField.getSelectionModel().getSelectedItem();
                if (selectedType != null && !selectedType.trim().isEmpty()) {
                    // Auto-transfer to custom field
                    customCaseTypeField.setText(selectedType);
                    
                    // Clear the ComboBox selection after transferring
                    javafx.application.Platform.runLater(() -> {
                        // Deferred with runLater so that the selection is not changed while the
                        // combo is still dispatching the current action; the field was already
                        // filled synchronously above.
                        caseTypeField.getSelectionModel().clearSelection();
                    });
                    
                    logger.debug("Auto-transferred case type: {}", selectedType);
                }
            });
        }
    }
    
    private void setupFinancialStateCombo() {
        // These five labels are the only strings that mapFinancialState and financialStateDisplay
        // translate; each one corresponds to one enum constant in the two switches below.
        financialStateCombo.getItems().addAll(
                "نشطة","كسب","صلح","عزل وكيل","تنفيذ"
        );
    }

    private FinancialState mapFinancialState(String display) {
        // Any string outside the four listed labels, including the label for active, falls to
        // ACTIVE; a null argument would fail in the switch, which is why
        // applyFinancialStateTransition returns early on an empty combo.
        return switch (display) {
            case "كسب" -> FinancialState.WON;
            case "صلح" -> FinancialState.SETTLED;
            case "عزل وكيل" -> FinancialState.AGENCY_TERMINATED;
            case "تنفيذ" -> FinancialState.EXECUTION;
            default -> FinancialState.ACTIVE;
        };
    }

    private String financialStateDisplay(FinancialState state) {
        // Inverse of mapFinancialState for the four named states; any other constant is shown as
        // the active label, so a stored state not listed here is displayed as active.
        return switch (state) {
            case WON -> "كسب";
            case SETTLED -> "صلح";
            case AGENCY_TERMINATED -> "عزل وكيل";
            case EXECUTION -> "تنفيذ";
            default -> "نشطة";
        };
    }


    /**
     * Initialize the clickable case classification field with proper configuration
     */
    private void setupCaseClassificationField() {
        // Check if ComboBox is properly injected
        if (caseClassificationComboBox == null) {
            logger.error("caseClassificationComboBox is null!");
            return;
        }
        
        try {
            // Get the available classifications from settings
            List<String> classifications = AppSettings.getCaseClassifications();
            // The list is read here, on the calling thread, and captured by the lambda below; only
            // the updates to the combo's items are deferred.
            logger.info("Loading classifications: {}", classifications);
            
            // Add the classifications to the ComboBox on the JavaFX Application Thread
            javafx.application.Platform.runLater(() -> {
                // Runs after initialize returns, so setLawsuitForEdit may already have set the
                // combo's value before these items are cleared and refilled.
                try {
                    // Clear existing items and add new ones
                    caseClassificationComboBox.getItems().clear();
                    
                    // Both a null list and an empty list lead to the built-in fallback labels, so
                    // the combo always ends up with choices.
                    if (classifications != null && !classifications.isEmpty()) {
                        // Add all classifications to the ComboBox
                        caseClassificationComboBox.getItems().addAll(classifications);
                        logger.info("Successfully loaded {} classifications into ComboBox", classifications.size());
                        
                        // Set a default prompt text
                        caseClassificationComboBox.setPromptText("اختر تصنيف القضية");
                        
                    } else {
                        // Add some fallback classifications if settings are empty
                        List<String> fallbackClassifications = Arrays.asList(
                            "قضايا متداولة", "قضايا منتهية", "قضايا حديثة", 
                            "قضايا مستعجلة", "قضايا مؤجلة"
                        );
                        caseClassificationComboBox.getItems().addAll(fallbackClassifications);
                        logger.info("Added fallback classifications: {}", fallbackClassifications);
                        caseClassificationComboBox.setPromptText("اختر من التصنيفات الأساسية");
                    }
                    
                } catch (Exception e) {
                    logger.error("Error updating classification ComboBox: {}", e.getMessage(), e);
                }
            });
            
        } catch (Exception e) {
            logger.error("Error in setupCaseClassificationField: {}", e.getMessage(), e);
        }
    }

    private void setupLawyerSelector() {
        // The card is added to the scene only when the root's second child is a ScrollPane whose
        // content is a VBox; with any other layout the selector is still created and used on save,
        // but it is never shown.
        responsibleLawyerSelector = new LawyerSelector(true, true);
        responsibleLawyerSelector.getNode().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        VBox lawyerCard = new VBox(12);
        lawyerCard.getStyleClass().add("form-card");
        lawyerCard.setPadding(new Insets(18));

        Label sectionTitle = new Label("المحامي المسؤول");
        sectionTitle.getStyleClass().add("form-section-header");
        sectionTitle.setFont(Font.font("Arial", FontWeight.BOLD, 18));

        Label hint = new Label("اختر المحامي المسؤول عن متابعة القضية");
        hint.setStyle("-fx-font-size: 12px; -fx-text-fill: -text-muted;");

        lawyerCard.getChildren().addAll(sectionTitle, hint, responsibleLawyerSelector.getNode());

        if (editLawsuitFormRoot != null && editLawsuitFormRoot.getChildren().size() > 1) {
            Node scrollPane = editLawsuitFormRoot.getChildren().get(1);
            if (scrollPane instanceof javafx.scene.control.ScrollPane) {
                Node content = ((javafx.scene.control.ScrollPane) scrollPane).getContent();
                if (content instanceof VBox) {
                    ((VBox) content).getChildren().add(lawyerCard);
                }
            }
        }
    }

    private void setupEventHandlers() {
        // Handle stage selection change in combo box
        if (stageComboBox != null) {
            stageComboBox.setOnAction(e -> {
                String selectedStageName = stageComboBox.getValue();
                // The handler does nothing until a lawsuit with stages has been set, so selections
                // made before setLawsuitForEdit are ignored.
                if (selectedStageName != null && editingLawsuit != null && editingLawsuit.getStages() != null) {
                    // Find the first stage whose type matches the selected name
                    for (LitigationStage stage : editingLawsuit.getStages()) {
                        // Matching is by display name, and the loop stops at the first hit, so
                        // when two stages share a type the earlier one in the list is always the
                        // one edited.
                        if (stage.getStageType() != null
                                && stage.getStageType().getDisplayName().equals(selectedStageName)) {
                            currentEditingStage = stage;
                            populateStageData();  // Only populate left panel with this stage's data
                            break;
                        }
                    }
                }
            });
        }
    }
    
    /**
     * Set the lawsuit to be edited
     */
    public void setLawsuitForEdit(Lawsuit lawsuit) {
        // The lawsuit is kept by reference; the stage list fetched below and the edits made on
        // save are applied to this same object.
        this.editingLawsuit = lawsuit;
        
        if (lawsuit != null) {
            // Fetch stages if they're missing
            if (lawsuit.getStages() == null || lawsuit.getStages().isEmpty()) {
                try {
                    // Stages are fetched only when the list is null or empty; on an SQLException
                    // the lawsuit keeps its original list, and the form is still filled without
                    // stage entries.
                    List<LitigationStage> stages = legalDAO.getLitigationStagesByLawsuitId(lawsuit.getId());
                    lawsuit.setStages(stages);
                } catch (SQLException e) {
                    logger.error("Error fetching stages", e);
                }
            }
            
            // Fills the form after the stages are in place, because filling the stage combo
            // depends on them.
            populateFormWithLawsuitData();
            logger.info("Set lawsuit for edit: ID = {}", lawsuit.getId());
        }
    }
    
    public void setCallback(EditLawsuitCallback callback) {
        this.callback = callback;
    }
    
    /**
     * Populate the form with the existing lawsuit data
     */
    private void populateFormWithLawsuitData() {
        if (editingLawsuit == null) return;
        
        try {
            // Populate main lawsuit fields (right panel)
            customCaseTypeField.setText(editingLawsuit.getCaseType());
            // The case type goes into the free-text field, so a stored type that is not in the
            // country list is still shown and kept.
            caseSubjectField.setText(editingLawsuit.getCaseSubject());
            
            if (caseClassificationComboBox != null && editingLawsuit.getClassification() != null) {
                caseClassificationComboBox.setValue(editingLawsuit.getClassification());
            }

            // Sets the financial state combo from the database; saving later compares the combo's
            // value against a fresh read.
            loadFinancialState();

            if (caseCodeField != null) {
                caseCodeField.setText(editingLawsuit.getCaseCode());
            }

            if (automaticCaseNumberField != null) {
                automaticCaseNumberField.setText(editingLawsuit.getAutomaticCaseNumber());
            }

            // Populate stage selector combo box with all stages
            if (stageComboBox != null) {
                // Cleared first so that calling setLawsuitForEdit again does not append the new
                // stage names to the old ones.
                stageComboBox.getItems().clear();
                
                if (editingLawsuit.getStages() != null) {
                    for (LitigationStage stage : editingLawsuit.getStages()) {
                        // Add stage type names to combo box
                        if (stage.getStageType() != null) {
                            stageComboBox.getItems().add(stage.getStageType().getDisplayName());
                        }
                    }
                    
                    // Select the first stage by default
                    if (!stageComboBox.getItems().isEmpty()) {
                        // Selecting the first name and firing the action makes currentEditingStage
                        // the first stage with that type and fills the stage fields; with no typed
                        // stages, currentEditingStage stays null and the stage fields are neither
                        // validated nor saved.
                        stageComboBox.getSelectionModel().selectFirst();
                        // The combo's skin fires that action, and the form is filled before it is shown
                        stageComboBox.fireEvent(new ActionEvent());
                    }
                }
            }

            if (responsibleLawyerSelector != null) {
                // The stored lawyer id is passed as is; how the selector handles an id it does not
                // know depends on LawyerSelector.
                responsibleLawyerSelector.selectLawyerById(editingLawsuit.getResponsibleLawyerId());
            }
            
            logger.info("Form populated with lawsuit data successfully");
            
        } catch (Exception e) {
            logger.error("Error populating form with lawsuit data", e);
            showErrorAlert("خطأ في تحميل البيانات", "فشل في تحميل بيانات القضية: " + e.getMessage());
        }
    }
    
    /**
     * Populate the form with stage-specific data
     */
    private void populateStageData() {
        // Each field is overwritten on every stage switch, so values typed for one stage are
        // discarded unsaved when another stage is chosen.
        if (currentEditingStage == null) return;
        
        try {
            courtNameField.setText(currentEditingStage.getCourtName());
            caseNumberField.setText(currentEditingStage.getCaseNumber());
            
            // A stage with no year keeps whatever the year combo already shows, which is either
            // the previous stage's year or the preselected current year, and that value is then
            // saved for this stage.
            if (currentEditingStage.getCaseYear() != null) {
                caseYearField.setValue(String.valueOf(currentEditingStage.getCaseYear()));
            }
            
            // Set even when null, which clears the picker for stages without a registration date.
            caseRegistrationDatePicker.setValue(currentEditingStage.getCaseRegistrationDate());
            circuitNumberField.setText(currentEditingStage.getCircuitNumber());
            circuitNameField.setText(currentEditingStage.getCircuitName());
            judgeNameField.setText(currentEditingStage.getJudgeName());
            
        } catch (Exception e) {
            logger.error("Error populating stage data", e);
        }
    }
    
    /**
     * Handle save button click
     */
    @FXML
    private void handleSave(ActionEvent event) {
        try {
            // Guards a save pressed before setLawsuitForEdit was called or after it was given
            // null.
            if (editingLawsuit == null) {
                showErrorAlert("خطأ", "لا توجد قضية للتعديل");
                return;
            }
            
            // Validate form data
            List<String> validationErrors = validateForm();
            // Validation runs before the form is copied into the model, so the case code check
            // compares against the code that is still stored, and a failed validation leaves the
            // lawsuit object untouched.
            if (!validationErrors.isEmpty()) {
                showValidationErrors(validationErrors);
                return;
            }
            
            // Update lawsuit data from form
            updateLawsuitFromForm();
            
            // Update lawsuit in database
            legalDAO.updateLawsuit(editingLawsuit);
            
            // Update the current stage if there is one
            if (currentEditingStage != null) {
                // Written after the lawsuit row; if this update throws, the lawsuit row is already
                // saved and the window stays open showing the error.
                legalDAO.updateLitigationStage(currentEditingStage);
            }

            // Apply financial state transition if changed
            applyFinancialStateTransition();
            
            logger.info("Lawsuit updated successfully: ID = {}", editingLawsuit.getId());
            
            // Notify callback
            if (callback != null) {
                // By this point the in-memory lawsuit and stage already hold the form values; a
                // database error above also leaves them changed, since the form was copied before
                // the writes.
                callback.onLawsuitUpdated(editingLawsuit);
            }
            
            // Close the window
            closeWindow();
            
        } catch (SQLException e) {
            // showErrorAlert blocks until it is dismissed, and the window is not closed, so the
            // user can retry the save.
            logger.error("Database error while updating lawsuit", e);
            showErrorAlert("خطأ في قاعدة البيانات", "فشل في حفظ التعديلات: " + e.getMessage());
        } catch (Exception e) {
            logger.error("Unexpected error while saving lawsuit", e);
            showErrorAlert("خطأ غير متوقع", "حدث خطأ أثناء حفظ التعديلات: " + e.getMessage());
        }
    }
    
    /**
     * Handle cancel button click
     */
    @FXML
    private void handleCancel(ActionEvent event) {
        logger.info("Edit cancelled by user");
        
        // Cancelling writes nothing, but stages fetched in setLawsuitForEdit remain attached to
        // the caller's lawsuit object.
        if (callback != null) {
            callback.onEditCancelled();
        }
        
        closeWindow();
    }
    
    /**
     * Update lawsuit object with form data
     */
    private void updateLawsuitFromForm() {
        // Copies the form into editingLawsuit and currentEditingStage in place; handleSave then
        // persists those same objects.
        if (editingLawsuit == null) return;
        
        // Update main lawsuit data (right panel)
        editingLawsuit.setCaseType(getTextSafely(customCaseTypeField));
        editingLawsuit.setCaseSubject(getTextSafely(caseSubjectField));
        
        // Save the case classification
        if (caseClassificationComboBox != null && caseClassificationComboBox.getValue() != null) {
            // An empty classification combo leaves the stored classification unchanged instead of
            // clearing it.
            String selectedClassification = caseClassificationComboBox.getValue();
            editingLawsuit.setClassification(selectedClassification);
        }
        
        editingLawsuit.setCaseCode(getTextSafely(caseCodeField));
        editingLawsuit.setAutomaticCaseNumber(getTextSafely(automaticCaseNumberField));
        
        // Update the currently selected stage (left panel)
        if (currentEditingStage != null) {
            // Only the stage shown in the form is changed; the other stages keep their loaded
            // values and are not written.
            currentEditingStage.setCourtName(getTextSafely(courtNameField));
            currentEditingStage.setCaseNumber(getTextSafely(caseNumberField));
            currentEditingStage.setCaseYear(parseCaseYear());
            currentEditingStage.setCaseRegistrationDate(caseRegistrationDatePicker.getValue());
            currentEditingStage.setCircuitNumber(getTextSafely(circuitNumberField));
            currentEditingStage.setCircuitName(getTextSafely(circuitNameField));
            currentEditingStage.setJudgeName(getTextSafely(judgeNameField));
            // The current stage's court, circuit and judge are the lawsuit's own too (saved by updateLawsuit)
            if (currentEditingStage == editingLawsuit.getActiveStage()) {
                // The check is by object identity, so the mirror happens only when getActiveStage
                // returns the very instance held in the stage list.
                editingLawsuit.setCourtName(currentEditingStage.getCourtName());
                editingLawsuit.setCircuitNumber(currentEditingStage.getCircuitNumber());
                editingLawsuit.setCircuitName(currentEditingStage.getCircuitName());
                editingLawsuit.setJudgeName(currentEditingStage.getJudgeName());
            }
        }

        if (responsibleLawyerSelector != null) {
            // Always overwrites the stored id with the selector's current choice when the selector
            // exists.
            editingLawsuit.setResponsibleLawyerId(responsibleLawyerSelector.getSelectedLawyerId());
        }
    }
    
    /**
     * Validate form data
     */
    private List<String> validateForm() {
        // Returns all failures together, each already prefixed with a bullet, so
        // showValidationErrors can list them in one alert.
        List<String> errors = new ArrayList<>();
        
        // Validate main lawsuit fields
        if (getTextSafely(customCaseTypeField).isBlank()) {
            errors.add("• نوع القضية مطلوب");
        }
        
        // Case code uniqueness: allow the current lawsuit to keep its code, but block duplicates from other lawsuits
        String caseCode = getTextSafely(caseCodeField);
        // A blank code skips the uniqueness check entirely, so several lawsuits may have no code.
        if (!caseCode.isBlank()) {
            try {
                // If the code exists and equals this lawsuit's stored code, it is its own and
                // passes; for example, keeping the stored code passes, while changing it to a code
                // held by another lawsuit fails. An SQLException adds no error, so the save then
                // goes ahead unchecked.
                if (legalDAO.checkCaseCodeExists(caseCode)) {
                    // Check if this case code is used by the current lawsuit being edited
                    boolean isCurrentLawsuitCode = editingLawsuit != null && 
                                                  editingLawsuit.getCaseCode() != null && 
                                                  editingLawsuit.getCaseCode().equals(caseCode);
                    
                    // Only show error if it's used by a different lawsuit
                    if (!isCurrentLawsuitCode) {
                        errors.add("• رقم الملف مكرر (مستخدم في قضية أخرى)");
                    }
                }
            } catch (SQLException e) {
                logger.error("Error checking duplicate case code", e);
            }
        }
        
        // Validate stage-specific fields
        if (currentEditingStage != null) {
            // Stage fields are required only when a stage is being edited; a lawsuit without
            // stages can be saved with these fields empty.
            if (getTextSafely(courtNameField).isBlank()) {
                errors.add("• اسم المحكمة مطلوب للدرجة المحددة");
            }
            
            if (getTextSafely(caseNumberField).isBlank()) {
                errors.add("• رقم القضية مطلوب للدرجة المحددة");
            }
            
            // The year is required as text here; parseCaseYear later turns a non-numeric value
            // into null instead of rejecting it.
            if (caseYearField.getValue() == null || caseYearField.getValue().isBlank()) {
                errors.add("• سنة القضية مطلوبة للدرجة المحددة");
            }
        }
        
        return errors;
    }
    
    /**
     * Show validation errors
     */
    private void showValidationErrors(List<String> errors) {
        // Builds one message, a heading followed by one error per line, so every failure appears
        // in a single dialog.
        StringBuilder message = new StringBuilder("يرجى تصحيح الأخطاء التالية:\n\n");
        for (String error : errors) {
            message.append(error).append("\n");
        }
        
        showErrorAlert("بيانات غير مكتملة", message.toString());
    }
    
    /**
     * Parse case year from field
     */
    private Integer parseCaseYear() {
        try {
            String yearValue = caseYearField.getValue();
            // Blank or missing text gives null, and text that is not a number gives null through
            // the catch below; for example, a year entry of Y is saved as the integer Y.
            return (yearValue != null && !yearValue.isBlank()) ? Integer.parseInt(yearValue) : null;
        } catch (NumberFormatException e) {
            logger.warn("Invalid case year format: {}", caseYearField.getValue());
            return null;
        }
    }
    
    /**
     * Get text from TextField safely
     */
    private String getTextSafely(TextField field) {
        // Treats a missing field or missing text as empty and trims surrounding spaces, so text
        // that contains only spaces counts as blank in validateForm.
        return field != null && field.getText() != null ? field.getText().trim() : "";
    }
    
    /**
     * Close the window
     */
    private void closeWindow() {
        // Needs the form root to be attached to a scene whose window is a Stage, which closes the
        // whole edit window.
        javafx.stage.Stage stage = (javafx.stage.Stage) editLawsuitFormRoot.getScene().getWindow();
        stage.close();
    }

    private void loadFinancialState() {
        // On a load error the combo is left empty, so saving records no transition.
        if (editingLawsuit == null || financialStateCombo == null) return;
        try {
            // The stored state's display label is placed in the combo, so an unchanged combo maps
            // back to the same stored state when the form is saved.
            LawsuitFinancialState state = legalDAO.getLawsuitFinancialState(editingLawsuit.getId());
            financialStateCombo.setValue(financialStateDisplay(state.getFinancialState()));
        } catch (SQLException e) {
            logger.error("Error loading financial state", e);
            financialStateCombo.setValue(null);
        }
    }

    private void applyFinancialStateTransition() {
        if (editingLawsuit == null || financialStateCombo == null) return;
        try {
            // The stored state is read again at save time, so the comparison is against the
            // database as it is now, not as it was when the form opened.
            LawsuitFinancialState current = legalDAO.getLawsuitFinancialState(editingLawsuit.getId());
            String selectedValue = financialStateCombo.getValue();
            // Returning here skips the read-back comparison; the empty combo left by a failed load
            // therefore never changes the stored state.
            if (selectedValue == null) return;
            FinancialState selected = mapFinancialState(selectedValue);
            // A transition runs only when the chosen state differs from the stored one. Saving
            // without touching the combo therefore records no transition. An empty combo records
            // no transition, and any other value mapFinancialState does not recognise counts as ACTIVE.
            if (current.getFinancialState() != selected) {
                // A new state machine is created for each change and given the lawsuit id, the new
                // state and a fixed reason text; an SQLException is only logged, so the save still
                // finishes and the window closes.
                LawsuitFinancialStateMachine stateMachine = new LawsuitFinancialStateMachine();
                stateMachine.transition(editingLawsuit.getId(), selected, "تحديث من شاشة تعديل القضية");
            }
        } catch (SQLException e) {
            logger.error("Error applying financial state transition", e);
        }
    }
    
    /**
     * Show error alert
     */
    private void showErrorAlert(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content);
        // Modal and blocking: callers such as handleSave and initialize continue only after the
        // user dismisses the dialog.
        alert.showAndWait();
    }
}
