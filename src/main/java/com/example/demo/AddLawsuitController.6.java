package com.example.demo;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Client;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.Litigant;
import com.example.demo.model.PoliceReport;
import com.example.demo.utilities.CommonObjects;
import com.example.demo.utilities.HijriDatePicker;
import com.example.demo.utilities.LawsuitBuilder;
import com.example.demo.utilities.SessionManager;
import com.example.demo.utilities.ThemeManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for adding a lawsuit.
 */
public class AddLawsuitController {

    // List Data
    private ObservableList<Litigant> litigants = FXCollections.observableArrayList();
    private ObservableList<ExecutionProcedure> executionProcedures = FXCollections.observableArrayList();
    private ObservableList<PoliceReport> policeReports = FXCollections.observableArrayList();
    private ObservableList<AdministrativeTask> administrativeTasks = FXCollections.observableArrayList();

    private Lawsuit currentLawsuit;
    private Client client;

    private static final Logger logger = LoggerFactory.getLogger(AddLawsuitController.class);

    // UI Components - Existing
    @FXML private VBox litigantsContainer;
    @FXML private Label clientNameDisplay;
    @FXML private Label clientTypeDisplay;
    @FXML private Label clientPhoneDisplay;
    @FXML private Label clientIdDisplay;
    @FXML private Label clientIdTypeDisplay;

    @FXML private Label clientEmailDisplay;
    @FXML private Label clientAddressDisplay;
    @FXML private HBox clientEmailRow;
    @FXML private HBox clientAddressRow;

    // Main Form Fields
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

    // Action Buttons
    @FXML private Button saveButton;

    private List<PoliceReport> currentPoliceReport;

    /**
     * Opens a dialog to add or edit an execution procedure.
     */
    private void openExecutionProcedureDialog(ExecutionProcedure existingProcedure, int editIndex) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-execution-procedure-form.fxml"));
            Parent formRoot = loader.load();

            AddExecutionProcedureFormController controller = loader.getController();
            if (existingProcedure != null) {
                controller.setEditingExecutionProcedure(existingProcedure);
            }

            Stage formStage = new Stage();
            formStage.initModality(Modality.APPLICATION_MODAL);
            // The dialog is given an owner only when the save button is already in a scene.
            // Otherwise it still opens as application-modal, just without an owner window.
            if (saveButton != null && saveButton.getScene() != null) {
                formStage.initOwner(saveButton.getScene().getWindow());
            }
            formStage.setTitle(existingProcedure == null ? "إضافة طلب تنفيذ" : "تعديل طلب تنفيذ");
            // This dialog gets its scene and size from WindowManager, unlike the other dialogs,
            // which build a plain Scene and apply the theme themselves.
            WindowManager.setupResponsiveDialog(formStage, formRoot, 800, 650);
            controller.setCallback(new AddExecutionProcedureFormController.ExecutionProcedureFormCallback() {
                @Override
                public void onExecutionProcedureSaved(ExecutionProcedure procedure) {
                    // An editIndex of -1 means a new entry is appended. Any index of zero or more
                    // replaces that position and must still be within the list size, or set
                    // throws.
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

            // The call blocks until the dialog closes, so the save callback has already updated
            // the list and display by the time this method returns.
            formStage.showAndWait();

        } catch (IOException e) {
            logger.error("Failed to load execution procedure form.", e);
            showSaveErrorDialog("خطأ فادح", "لا يمكن تحميل نموذج طلب التنفيذ", e.getMessage());
        }
    }

    private void editExecutionProcedure(int index) {
        // An out-of-range index is ignored silently, so no dialog opens and nothing changes.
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
        // Passing null and -1 opens the dialog in add mode.
        openEnhancedSessionDialog(null, -1);
    }



    /**
     * Opens the dialog to add or edit an administrative task.
     */
    private void openAdministrativeTaskDialog(AdministrativeTask existingTask, int editIndex) {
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
        // Passing null and -1 opens the task form in add mode, so a saved task is appended.
        openAdministrativeTaskDialog(null, -1);
    }

    /**
     * Returns the trimmed text of a field, or an empty string if the field or its text is null
     */
    private String getTextSafely(TextField field) {
        // Surrounding whitespace is trimmed, so a field holding only spaces yields an empty
        // string.
        return (field != null && field.getText() != null) ? field.getText().trim() : "";
    }

    /**
     * Parses the case year; null when blank
     */
    private Integer parseCaseYear() {
        try {
            String yearText = getTextSafely(caseYearField);
            // A blank field means no year and returns null. Any other text must parse as an int;
            // for example, " 2024 " is trimmed first and gives 2024.
            return yearText.isBlank() ? null : Integer.parseInt(yearText);
        } catch (NumberFormatException e) {
            showError("خطأ في الإدخال", "سنة الدعوى يجب أن تكون رقماً صحيحاً (مثال: 2024).");
            // The error is shown here, but the caller still has to catch NumberFormatException to
            // stop the save.
            throw e; // Re-throw to stop execution
        }
    }

    private void clearErrorStyling() {
        if (courtNameField != null) {
            // removeAll strips every copy of the class, in case it was added more than once.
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
            // Only the button label changes; the button stays enabled while saving.
            saveButton.setText(show ? "جاري الحفظ..." : "حفظ");
        }
    }

    private void loadDataFromCommonObjects() {
        // Get data from the current builder, or from shared objects if there is none
        try {
            SessionManager sessionManager = SessionManager.getInstance();
            // A builder in progress takes precedence over the shared CommonObjects values.
            LawsuitBuilder builder = sessionManager.getCurrentBuilder();

            if (builder != null) {
                client = builder.getCurrentClient();
                // The litigants are copied into a new observable list, so later edits here do not
                // change the builder's list.
                litigants = FXCollections.observableArrayList(builder.getCurrentLitigants());
                currentLawsuit = builder.getCurrentLawsuit();
            } else {
                client = CommonObjects.currentClient;
                // A null shared list becomes an empty list, so litigants is never null after this
                // branch.
                litigants = CommonObjects.currentLitigantList != null ?
                        FXCollections.observableArrayList(CommonObjects.currentLitigantList) :
                        FXCollections.observableArrayList();
                currentLawsuit = CommonObjects.currentLawsuit;
            }

            setClient(client);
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
            if (client != null && client.getNationalId() != null) {
                clientIdDisplay.setText(client.getNationalId());
                // The national ID wins when present. The commercial register is shown only when
                // the national ID is null. This assumes clientIdTypeDisplay is injected whenever
                // clientIdDisplay is.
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
            // An email made only of whitespace counts as absent and hides the row.
            if (client != null && client.getEmail() != null && !client.getEmail().trim().isEmpty()) {
                clientEmailDisplay.setText(client.getEmail());
                clientEmailRow.setVisible(true);
                // Visibility and managed are switched together, so a hidden row also leaves no
                // empty gap in the layout.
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
        // Without the container there is nothing to render, so the method exits before clearing
        // anything.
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
                // Null entries in the list are skipped rather than shown as placeholders.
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
        if (litigant == null) {
            return createPlaceholderCard();
        }

        VBox litigantCard = new VBox(8);
        litigantCard.getStyleClass().add("litigant-card");

        try {
            String name = litigant.getName();
            // A null or blank name is shown as "-".
            Label litigantName = new Label((name != null && !name.trim().isEmpty()) ? name : "-");
            litigantName.getStyleClass().add("info-value");

            Label litigantLabel = new Label("الخصم");
            litigantLabel.getStyleClass().add("info-label");

            litigantCard.getChildren().addAll(litigantName, litigantLabel);

            // Add phone if available
            String phone = litigant.getPhone();
            // The phone line is added only for a non-blank phone number.
            if (phone != null && !phone.trim().isEmpty()) {
                Label phoneLabel = new Label("الهاتف: " + phone);
                phoneLabel.getStyleClass().add("info-detail");
                litigantCard.getChildren().add(phoneLabel);
            }

            return litigantCard;

        } catch (Exception e) {
            // Any failure while reading the litigant falls back to a placeholder card, so one bad
            // entry does not break the sidebar.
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
        SessionManager sessionManager = SessionManager.getInstance();
        // The current session is cancelled first, so the builder is dropped before the fields and
        // data are cleared.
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
        // The existing observable list is cleared in place rather than replaced, so anything bound
        // to it sees the change.
        litigants.clear();

        // The sidebar is redrawn after client and litigants are reset, so it shows placeholders.
        populateSummarySidebar();

    }

    private void showPoliceReportForm(PoliceReport existingReport, int editIndex) {
        try {
            // 1. تحميل الـ FXML ونموذج التحكم (Controller)

            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-police-report-form.fxml"));

            Parent formRoot = loader.load();
            AddPoliceReportFormController controller = loader.getController();

            // The case ID is passed only when a lawsuit already exists. For a new lawsuit the form
            // gets no case ID.
            if (currentLawsuit != null) {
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
                    // The attachment lists are read from the form controller while it is still
                    // open and copied into new lists, so the report keeps them after the dialog
                    // closes. They stay pending on the report until the lawsuit itself is saved.
                    report.setPendingAttachments(new ArrayList<>(controller.getAttachments()));
                    report.setPendingDeletedAttachments(new ArrayList<>(controller.getDeletedAttachments()));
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
        HBox card = new HBox(15);
        // Right alignment suits the right-to-left Arabic labels.
        card.setAlignment(Pos.CENTER_RIGHT);
        card.getStyleClass().add("session-card-enhanced");
        card.setStyle("-fx-background-color: white; -fx-padding: 15; -fx-background-radius: 10; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.08), 8, 0, 0, 3); -fx-border-color: #e9ecef; -fx-border-width: 1; -fx-border-radius: 10;");

        VBox detailsBox = new VBox(8);
        detailsBox.setAlignment(Pos.CENTER_RIGHT);
        // The details box and the spacer both grow, which pushes the action buttons to the far
        // edge of the card.
        HBox.setHgrow(detailsBox, Priority.ALWAYS);

        // A missing report number is shown as "N/A", and a missing date as "غير محدد".
        Label titleLabel = new Label("محضر رقم: " + (report.getReportNumber() != null ? report.getReportNumber() : "N/A"));
        titleLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");

        Label dateLabel = new Label("بتاريخ: " + (report.getReportDate() != null ? report.getReportDate().toString() : "غير محدد"));
        dateLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #6c757d;");

        detailsBox.getChildren().addAll(titleLabel, dateLabel);

        HBox actionsBox = new HBox(8);
        Button editBtn = createEnhancedActionButton("تعديل", "#17a2b8", "✏️");
        // The index is the report's position when the card was created. Cards must be rebuilt
        // whenever the list changes, or the buttons act on the wrong entry.
        editBtn.setOnAction(event -> _lambda$createEnhancedPoliceReportCard$41(report, index, event));

        Button deleteBtn = createEnhancedActionButton("حذف", "#dc3545", "🗑️");
        deleteBtn.setOnAction(event -> _lambda$createEnhancedPoliceReportCard$43(index, event));

        actionsBox.getChildren().addAll(editBtn, deleteBtn);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        card.getChildren().addAll(detailsBox, spacer, actionsBox);
        return card;
    }

}
