package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Client;
import com.example.demo.model.Expert;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.Litigant;
import com.example.demo.model.OpposingCounsel;
import com.example.demo.model.ProsecutionInvestigation;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientsListController {

    private static final Logger logger = LoggerFactory.getLogger(ClientsListController.class);

    //<editor-fold desc="FXML and Instance Variables">
    private final LegalDAO legalDAO = new LegalDAOImpl();
    private Client selectedClient;
    //</editor-fold>

    private VBox createCounselBox(OpposingCounsel counsel) {
        VBox container = new VBox(10);
        container.setPadding(new Insets(10));
        container.getStyleClass().add("details-group-box");
        // The top border alone (width 1 0 0 0) draws a divider line above each counsel block when
        // several are stacked.
        container.setStyle("-fx-border-color: -border-default; -fx-border-width: 1 0 0 0; -fx-padding-top: 15;");

        // Title
        Label title = new Label("محامي الخصم");
        title.getStyleClass().add("details-section-title");

        // Grid for details
        GridPane counselGrid = new GridPane();
        counselGrid.setHgap(15);
        counselGrid.setVgap(8);
        counselGrid.setPadding(new Insets(5, 0, 0, 0));

        // Each row increments the index, so the five fields fill rows 0 to 4 in the order written.
        int rowIndex = 0;
        // Missing values show a placeholder text instead of being skipped, unlike the session grid
        // helpers, so every counsel block always has all five rows.
        addGridRow(counselGrid, rowIndex++, "الاسم:", getDisplayValue(counsel.getName(), "غير متوفر"));
        addGridRow(counselGrid, rowIndex++, "الهاتف:", getDisplayValue(counsel.getPhone(), "غير متوفر"));
        addGridRow(counselGrid, rowIndex++, "البريد الإلكتروني:", getDisplayValue(counsel.getEmail(), "غير متوفر"));
        addGridRow(counselGrid, rowIndex++, "اسم المكتب:", getDisplayValue(counsel.getFirmName(), "غير متوفر"));
        addGridRow(counselGrid, rowIndex++, "التخصص:", getDisplayValue(counsel.getSpecialization(), "غير محدد"));

        ColumnConstraints col1 = new ColumnConstraints();
        // The label column keeps at least its preferred width so labels are not truncated, while
        // the value column takes all extra width.
        col1.setMinWidth(Region.USE_PREF_SIZE);

        ColumnConstraints col2 = new ColumnConstraints();
        col2.setHgrow(Priority.ALWAYS);

        counselGrid.getColumnConstraints().addAll(col1, col2);

        container.getChildren().addAll(title, counselGrid);
        return container;
    }

    private void addDetailToSessionGrid(GridPane grid, int rowIndex, String labelText, String valueText) {
        // Rows whose value is null or only whitespace are skipped and leave their row index
        // unused; the GridPane simply shows no nodes there.
        if (valueText == null || valueText.trim().isEmpty()) {
            return;
        }
        Label label = new Label(labelText);
        label.getStyleClass().add("grid-label");
        Label value = new Label(valueText);
        value.getStyleClass().add("grid-value");
        value.setWrapText(true);
        grid.add(label, 0, rowIndex);
        grid.add(value, 1, rowIndex);
    }

    private void addDetailToSessionGrid(GridPane grid, int rowIndex, String labelText, Node valueNode) {
        // A null node adds nothing, not even the label, so callers may pass optional values
        // directly.
        if (valueNode == null) return;
        Label label = new Label(labelText);
        label.getStyleClass().add("grid-label");
        grid.add(label, 0, rowIndex);
        grid.add(valueNode, 1, rowIndex);
    }





                        // Event: Add Prosecution Investigation
    private void handleAddProsecutionInvestigation(Lawsuit lawsuit) {
        try {
            // Load the form FXML
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-prosecution-investigation-form.fxml"));
            VBox investigationForm = loader.load();

            // Get controller instance
            AddProsecutionInvestigationFormController controller = loader.getController();
            // The lawsuit id must be set before the form is shown, so that the investigation it
            // returns is already tied to this lawsuit.
            controller.setLawsuitId(lawsuit.getId());
            controller.setCallback(new AddProsecutionInvestigationFormController.ProsecutionInvestigationFormCallback() {
                @Override
                public void onProsecutionInvestigationSaved(ProsecutionInvestigation investigation) {
                    try {
                        // Save to DB
                        legalDAO.addProsecutionInvestigation(investigation);
                        showSuccessAlert("تم الحفظ", "تم حفظ تحقيق النيابة بنجاح.");

                        // Refresh case details
                        refreshCaseDisplay(lawsuit.getId());

                    } catch (SQLException e) {
                        showErrorAlert("خطأ في قاعدة البيانات", "فشل حفظ تحقيق النيابة: " + e.getMessage());
                    }
                    // The overlay is hidden whether the save succeeded or failed, so after a
                    // database error the user sees the error alert with the form already closed
                    // and must reopen it to retry.
                    hideFormOverlay();
                }

                @Override
                public void onFormCancelled() {
                    hideFormOverlay();
                }
            });

            showFormInOverlay(investigationForm);

        } catch (IOException e) {
            // Only the message is logged here, without the stack trace, unlike the other form
            // loaders.
            logger.error("خطأ في فتح نافذة إضافة تحقيق النيابة: {}", e.getMessage());
            showErrorAlert("خطأ", "فشل في فتح نافذة إضافة تحقيق النيابة: " + e.getMessage());
        }
    }

    private void handleEditExpert(Expert expert, Lawsuit parentLawsuit) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-expert-form.fxml"));
            VBox expertForm = loader.load();
            AddExpertFormController controller = loader.getController();
            controller.setLawsuitId(parentLawsuit.getId());
            // Passing the expert puts the shared expert form into edit mode; the saved result goes
            // to updateExpert rather than addExpert, so it must keep the existing id.
            controller.setEditingExpert(expert); // Pass the expert to be edited
            controller.setCallback(new AddExpertFormController.ExpertFormCallback() {
                @Override
                public void onExpertSaved(Expert updatedExpert) {
                    try {
                        legalDAO.updateExpert(updatedExpert);
                        showSuccessAlert("نجاح", "تم تحديث بيانات الخبير بنجاح.");
                        refreshCaseDisplay(parentLawsuit.getId());
                    } catch (SQLException e) {
                        showErrorAlert("خطأ قاعدة البيانات", "فشل تحديث بيانات الخبير: " + e.getMessage());
                    }
                    hideFormOverlay();
                }

                @Override
                public void onFormCancelled() {
                    hideFormOverlay();
                }
            });
            showFormInOverlay(expertForm);
        } catch (IOException e) {
            logger.error("Failed to load expert form.", e);
            showErrorAlert("خطأ فادح", "لا يمكن تحميل نموذج إضافة الخبير: " + e.getMessage());
        }
    }


    private void handleAddExpert(Lawsuit lawsuit) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-expert-form.fxml"));
            VBox expertForm = loader.load();
            AddExpertFormController controller = loader.getController();

            controller.setLawsuitId(lawsuit.getId());
            controller.setCallback(new AddExpertFormController.ExpertFormCallback() {
                @Override
                public void onExpertSaved(Expert expert) {
                    try {
                        // Ensure the case ID is set
                        expert.setCaseId(lawsuit.getId());
                        legalDAO.addExpert(expert);
                        showSuccessAlert("نجاح", "تم إضافة الخبير بنجاح.");
                        refreshCaseDisplay(lawsuit.getId());
                    } catch (SQLException e) {
                        logger.error("Failed to save expert", e);
                        showErrorAlert("خطأ قاعدة البيانات", "فشل في إضافة الخبير: " + e.getMessage());
                    }
                    hideFormOverlay();
                }

                @Override
                public void onFormCancelled() {
                    hideFormOverlay();
                }
            });
            showFormInOverlay(expertForm);
        } catch (IOException e) {
            logger.error("Failed to load expert form.", e);
            showErrorAlert("خطأ فادح", "لا يمكن تحميل نموذج إضافة الخبير: " + e.getMessage());
        }
    }

    private void handleDeleteExpert(Expert expert, Lawsuit parentLawsuit) {
        Optional<ButtonType> result = showConfirmationAlert("تأكيد الحذف", "هل أنت متأكد من حذف الخبير: " + expert.getName() + "؟");
        // Only an explicit OK deletes; closing the dialog yields an empty result or another
        // button, and nothing is removed.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            try {
                legalDAO.deleteExpert(expert.getId());
                showSuccessAlert("تم الحذف", "تم حذف الخبير بنجاح.");
                // The details panel is refreshed only after a successful delete, so a failed
                // delete leaves the shown experts unchanged.
                refreshCaseDisplay(parentLawsuit.getId()); // Refresh the details panel
            } catch (SQLException e) {
                showErrorAlert("خطأ في الحذف", "فشل حذف الخبير: " + e.getMessage());
            }
        }
    }





    private void openAddLitigantForm(Lawsuit lawsuit) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-litigant-form.fxml"));
            VBox litigantForm = loader.load();

            LitigantFormController controller = loader.getController();

            controller.setCallback(new LitigantFormController.LitigantFormCallback() {
                @Override
                public void onLitigantSaved(Litigant litigant, String role, List<File> attachments) {
                    try {
                        legalDAO.saveLitigant(litigant);
                        // saveLitigant is expected to fill in the generated id; an id of zero or
                        // below means no row key came back, so the role link is skipped, because
                        // linking under an invalid id would attach the role to no litigant.
                        if (litigant.getId() > 0) {
                            // The role map holds only the new litigant, so this call links exactly
                            // one litigant to the lawsuit under the role chosen in the form; the
                            // attachment files passed to the callback are not saved here.
                            Map<Integer, String> newLitigantRole = new HashMap<>();
                            newLitigantRole.put(litigant.getId(), role);
                            legalDAO.saveLitigantRoles(lawsuit.getId(), newLitigantRole);
                            showSuccessAlert("نجاح", "تمت إضافة الخصم وربطه بالقضية بنجاح.");
                            refreshCaseDisplay(lawsuit.getId());
                        } else {
                            showErrorAlert("خطأ", "فشل حفظ الخصم قبل ربطه بالقضية، لم يتم الحصول على ID.");
                        }
                    } catch (SQLException e) {
                        showErrorAlert("خطأ في قاعدة البيانات", "فشل إضافة الخصم أو ربطه بالقضية: " + e.getMessage());
                    }
                    hideFormOverlay();
                }

                @Override
                public void onFormCancelled() {
                    hideFormOverlay();
                }
            });

            showFormInOverlay(litigantForm);

        } catch (Exception e) {
            logger.error("Failed to load litigant form.", e);
            showErrorAlert("خطأ فادح", "لا يمكن تحميل نموذج إضافة الخصم: " + e.getMessage());
        }
    }



    private void openAddAdministrativeTaskForm(Lawsuit lawsuit) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-administrative-task-form.fxml"));
            VBox adminTaskForm = loader.load();

            AddAdministrativeTaskFormController controller = loader.getController();
            controller.setCallback(new AddAdministrativeTaskFormController.AdministrativeTaskFormCallback() {
                @Override
                public void onAdministrativeTaskSaved(AdministrativeTask task) {
                    try {
                        // تأكيد ربط المهمة بالقضية والموكل
                        task.setLawsuitId(lawsuit.getId());
                        // The client id is set only while a client is selected; with none
                        // selected, whatever client id the form put on the task is kept as is.
                        if (selectedClient != null) {
                            task.setClientId(selectedClient.getId()); // تأكيد الربط مع الموكل
                        }

                        legalDAO.addAdministrativeTask(task);
                        showSuccessAlert("نجاح", "تم حفظ المهمة الإدارية بنجاح.");
                        refreshCaseDisplay(lawsuit.getId());
                    } catch (SQLException e) {
                        showErrorAlert("خطأ قاعدة البيانات", "فشل حفظ المهمة الإدارية: " + e.getMessage());
                    }
                    hideFormOverlay();
                }

                @Override
                public void onFormCancelled() {
                    hideFormOverlay();
                }
            });

            showFormInOverlay(adminTaskForm);

        } catch (IOException e) {
            logger.error("Failed to load administrative task form.", e);
            showErrorAlert("خطأ فادح", "لا يمكن تحميل نموذج المهمة الإدارية: " + e.getMessage());
        }
    }






    @FXML
    private void handleShowSessionsFiles() {
        // Each file view requires a selected client first; the type key passed on ("sessions",
        // "execution", "investigation") picks which set of files is listed.
        if (selectedClient == null) {
            showWarningAlert("لم يتم تحديد موكل", "الرجاء تحديد الموكل أولاً.");
            return;
        }
        showFilesForType("sessions", "ملفات الجلسات القضائية");
    }

    @FXML
    private void handleShowExecutionFiles() {
        if (selectedClient == null) {
            showWarningAlert("لم يتم تحديد موكل", "الرجاء تحديد الموكل أولاً.");
            return;
        }
        showFilesForType("execution", "ملفات طلبات التنفيذ");
    }

    @FXML
    private void handleShowInvestigationFiles() {
        if (selectedClient == null) {
            showWarningAlert("لم يتم تحديد موكل", "الرجاء تحديد الموكل أولاً.");
            return;
        }
        showFilesForType("investigation", "ملفات تحقيقات النيابة");
    }


}
