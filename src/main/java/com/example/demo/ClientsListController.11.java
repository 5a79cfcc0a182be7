package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Client;
import com.example.demo.model.ClientRole;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.utilities.CommonObjects;
import com.example.demo.utilities.SessionManager;
import com.example.demo.utilities.StepStatusManager;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * وحدة التحكم المسؤولة عن واجهة عرض الموكلين وإداراتهم.
 * <p>
 * تتعامل هذه الوحدة مع عرض قوائم الموكلين، تفاصيل الحالة، وإجراءات الإضافة أو التعديل.
 * </p>
 *
 * @see LegalDAO
 * @see Client
 * @see Lawsuit
 */
public class ClientsListController {
    private static final Logger logger = LoggerFactory.getLogger(ClientsListController.class);


    private Client selectedClient;

    /** كائن الوصول إلى البيانات. */
    private final LegalDAO legalDAO = new LegalDAOImpl();

    /** قائمة بقضايا الموكل المختار حالياً. */
    private List<Lawsuit> selectedClientCases = new ArrayList<>();

    /** مؤشر للقضية المعروضة حالياً في حالة وجود عدة قضايا. */
    private int currentCaseDisplayIndex = -1;

    @FXML
    private void handleShowPoliceFiles() {
        if (selectedClient == null) {
            showWarningAlert("لم يتم تحديد موكل", "الرجاء تحديد الموكل أولاً.");
            return;
        }
        showFilesForType("police", "ملفات محاضر الشرطة");
    }

    @FXML
    private void handleShowPoaFiles() {
        if (selectedClient == null) {
            showWarningAlert("لم يتم تحديد موكل", "الرجاء تحديد الموكل أولاً.");
            return;
        }

        logger.info("Displaying POA files for client: {} (ID: {})",
                selectedClient.getName(), selectedClient.getId());
        showFilesForType("poa", "ملفات التوكيلات الرسمية");
    }

    /**
     * يتعامل مع زر "إضافة دعوى جديدة". يحفظ معلومات الموكل المختار في الجلسة
     * ويفتح نموذج تعيين الأدوار لبدء الدعوى.
     */
    @FXML
    private void handleAddNewLawsuit(ActionEvent event) {
        if (selectedClient == null) {
            showWarningAlert("لم يتم تحديد موكل", "الرجاء تحديد الموكل أولاً لإضافة دعوى جديدة له.");
            return;
        }

        try {
            // 1. حفظ معلومات الموكل المختار في الجلسة الحالية للاستخدام في الشاشات اللاحقة
            SessionManager sessionManager = SessionManager.getInstance();

            // The client is given the plaintiff role at first instance, appeal and cassation by
            // default for a new lawsuit.
            ClientRole clientRoles = new ClientRole("مدعي", "مستأنف", "طاعن");

          // The client must be put into the session before the next screen loads, since later
          // screens read the client and its roles from the session.
          sessionManager.startSessionWithClient(selectedClient, clientRoles);
          // Records where navigation started so later screens can return to the client list.
          sessionManager.setSessionData("navigationOrigin", "ClientListView"); // <-- حفظ أصل التنقل

            // تعيين الموكل الحالي في StepStatusManager
            StepStatusManager.setCurrentClient(selectedClient.getId());
            // The same client is also stored globally, so every place that reads the current
            // client sees this selection.
            CommonObjects.currentClient = selectedClient;

            // 2. فتح شاشة تعيين أدوار الموكل
            loadScene(
                    "add-litigants.fxml",
                    "تعيين أدوار الموكل وإضافة الخصوم: " + selectedClient.getName()
            );

        } catch (IOException e) {
            showErrorAlert("خطأ في التنقل", "لا يمكن فتح شاشة تعيين أدوار الموكل: " + e.getMessage());
            e.printStackTrace();
        }
    }


    @FXML
    private void showPreviousCase() {
        // Does nothing when already at the first case or when no case is selected (index -1).
        if (currentCaseDisplayIndex > 0) {
            currentCaseDisplayIndex--;
            displayCaseByIndex(currentCaseDisplayIndex);
            updateCaseNavigation();
        }
    }

    @FXML
    private void showNextCase() {
        // With an empty case list the bound is -1, so nothing moves; the index stops at the last
        // case.
        if (currentCaseDisplayIndex < selectedClientCases.size() - 1) {
            currentCaseDisplayIndex++;
            displayCaseByIndex(currentCaseDisplayIndex);
            updateCaseNavigation();
        }
    }

    /**
     * جمع وعرض الملفات حسب النوع
     */
    private void showFilesForType(String fileType, String title) {
        try {
            // An unknown fileType matches no case and keeps this empty list, which leads to the
            // "no files" warning rather than an error.
            List<File> files = new ArrayList<>();

            switch (fileType) {
                case "sessions":
                    files = collectSessionsFiles();
                    break;
                case "execution":
                    files = collectExecutionFiles();
                    break;
                case "investigation":
                    files = collectInvestigationFiles();
                    break;
                case "police":
                    files = collectPoliceFiles();
                    break;
                case "poa":
                    files = collectPoaFiles();
                    break;
            }

            if (files.isEmpty()) {
                String emptyMessage;
                // The POA title gets a hint pointing to the POA section; every other title gets a
                // generic message built from the title.
                if (title.contains("توكيل")) {
                    emptyMessage = "لا توجد ملفات توكيل لهذا الموكل. يمكنك إضافة توكيل جديد من قسم التوكيلات.";
                } else {
                    emptyMessage = "لا توجد ملفات من نوع " + title + " لهذا الموكل.";
                }
                showWarningAlert("لا توجد ملفات", emptyMessage);
                return;
            }

            showFilesDialog(files, title);

        } catch (Exception e) {
            logger.error("Error showing files for type: " + fileType, e);
            showErrorAlert("خطأ", "حدث خطأ أثناء عرض الملفات: " + e.getMessage());
        }
    }

    /**
     * يفتح نموذج إضافة إجراء تنفيذي كـ overlay.
     * @param lawsuit الدعوى التي سيرتبط بها إجراء التنفيذ.
     */
    private void openAddExecutionProcedureForm(Lawsuit lawsuit) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-execution-procedure-form.fxml"));
            VBox executionForm = loader.load();

            AddExecutionProcedureFormController controller = loader.getController();
            controller.setCallback(new AddExecutionProcedureFormController.ExecutionProcedureFormCallback() {
                @Override
                public void onExecutionProcedureSaved(ExecutionProcedure procedure) {
                    try {
                        // The procedure is tied to the lawsuit captured when the form was opened,
                        // regardless of anything the form set.
                        procedure.setLawsuitId(lawsuit.getId());
                        legalDAO.addExecutionProcedure(procedure);
                        showSuccessAlert("نجاح", "تم حفظ طلب التنفيذ بنجاح.");
                        // Reloading the case by id after a successful save makes the new procedure
                        // appear; on failure the display is left unchanged.
                        refreshCaseDisplay(lawsuit.getId());
                    } catch (SQLException e) {
                        showErrorAlert("خطأ قاعدة البيانات", "فشل حفظ طلب التنفيذ: " + e.getMessage());
                    }
                    // The overlay is hidden whether the save succeeded or failed, so after a
                    // database error the user sees the error alert but the entered data is gone.
                    hideFormOverlay();
                }

                @Override
                public void onFormCancelled() {
                    hideFormOverlay();
                }
            });

            showFormInOverlay(executionForm);

        } catch (IOException e) {
            logger.error("Failed to load execution procedure form.", e);
            showErrorAlert("خطأ فادح", "لا يمكن تحميل نموذج طلب التنفيذ: " + e.getMessage());
        }
    }

    /**
     * يفتح نموذج إضافة جلسة قضائية جديدة، مرتبطاً بدعوى محددة.
     */
    private void handleAddSessionInternal(Lawsuit targetLawsuit) {
        if (targetLawsuit == null)
            return;
        // An empty Optional opens the form in add mode for this lawsuit.
        openSessionForm(targetLawsuit, Optional.empty());
    }

    private void handleEditSession(JudicialSession sessionToEdit, Lawsuit parentLawsuit) {
        // Silently ignored unless both the session and its lawsuit are given, because saving needs
        // the lawsuit id.
        if (sessionToEdit == null || parentLawsuit == null)
            return;
        openSessionForm(parentLawsuit, Optional.of(sessionToEdit));
    }

    private void openSessionForm(Lawsuit lawsuit, Optional<JudicialSession> sessionToEdit) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-judicial-session-form.fxml"));
            VBox sessionForm = loader.load();
            AddJudicialSessionFormController controller = loader.getController();

            // In edit mode only the session is handed over and setCaseId is not called; the
            // lawsuit id used on save still comes from the lawsuit passed in, not from the
            // session.
            if (sessionToEdit.isPresent()) {
                controller.setEditingJudicialSession(sessionToEdit.get());
            } else {
                controller.setCaseId(lawsuit.getId());
            }

            controller.setCallback(new AddJudicialSessionFormController.JudicialSessionFormCallback() {
                @Override
                public void onJudicialSessionSaved(JudicialSession session) {
                    try {
                        // An id above zero is taken to mean the session already exists and is
                        // updated; zero or a negative id is inserted under this lawsuit instead,
                        // so a form that leaves the id unset always creates a new row.
                        if (session.getId() > 0) { // A simple check for editing
                            legalDAO.updateSession(session);
                            showSuccessAlert("نجاح", "تم تحديث بيانات الجلسة بنجاح.");
                        } else {
                            legalDAO.addSession(session, lawsuit.getId());
                            showSuccessAlert("نجاح", "تمت إضافة الجلسة الجديدة بنجاح.");
                        }
                        refreshCaseDisplay(lawsuit.getId());
                    } catch (SQLException e) {
                        showErrorAlert("خطأ في قاعدة البيانات", "فشل حفظ بيانات الجلسة: " + e.getMessage());
                    }
                    hideFormOverlay();
                }

                @Override
                public void onFormCancelled() {
                    hideFormOverlay();
                }
            });

            showFormInOverlay(sessionForm);

        } catch (IOException e) {
            logger.error("Failed to load judicial session form.", e);
            showErrorAlert("خطأ فادح", "لا يمكن تحميل نموذج الجلسة القضائية: " + e.getMessage());
        }
    }

    /**
     * يفتح نافذة تعديل تحقيق نيابة موجود
     * @param investigation التحقيق المراد تعديله
     * @param parentLawsuit الدعوى الأم
     */
    private void handleEditProsecutionInvestigation(ProsecutionInvestigation investigation, Lawsuit parentLawsuit) {
        try {
            // 1. 📂 تحميل واجهة المستخدم من ملف FXML
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-prosecution-investigation-form.fxml"));
            VBox investigationForm = loader.load();

            // 2. 🎮 الحصول على التحكم بالنموذج
            AddProsecutionInvestigationFormController controller = loader.getController();

            // 3. 📝 وضع الكائن الحالي في وضعية التعديل
            controller.setEditingProsecutionInvestigation(investigation);

            // 4. 🔄 ربط النموذج بمنطق حفظ البيانات
            controller.setCallback(new AddProsecutionInvestigationFormController.ProsecutionInvestigationFormCallback() {
                @Override
                public void onProsecutionInvestigationSaved(ProsecutionInvestigation updatedInvestigation) {
                    try {
                        // 🔑 منطق الحفظ/التحديث
                        legalDAO.updateProsecutionInvestigation(updatedInvestigation);
                        showSuccessAlert("تم التحديث", "تم تحديث تحقيق النيابة بنجاح.");

                        // Refreshes the parent lawsuit passed in, not the lawsuit stored in the
                        // updated investigation.
                        refreshCaseDisplay(parentLawsuit.getId());

                    } catch (SQLException e) {
                        showErrorAlert("خطأ في قاعدة البيانات", "فشل تحديث تحقيق النيابة: " + e.getMessage());
                    }
                    hideFormOverlay(); // إغلاق نافذة الـ overlay
                }

                @Override
                public void onFormCancelled() {
                    hideFormOverlay();
                }
            });

            // 5. 🚀 إظهار النموذج
            showFormInOverlay(investigationForm);

        } catch (IOException e) {
            logger.error("خطأ في فتح نافذة تعديل تحقيق النيابة: {}", e.getMessage());
            showErrorAlert("خطأ", "فشل في فتح نافذة تعديل تحقيق النيابة: " + e.getMessage());
        }
    }


    /**
     * يحذف جلسة تحقيق نيابة محددة بعد تأكيد المستخدم.
     * @param investigation التحقيق الذي سيحذف.
     * @param parentLawsuit الدعوى الأم لإعادة تحميل البيانات بعد الحذف.
     */
    private void handleDeleteProsecutionInvestigation(ProsecutionInvestigation investigation, Lawsuit parentLawsuit) {
        Optional<ButtonType> result = showConfirmationAlert(
                "تأكيد الحذف",
                "هل أنت متأكد من حذف جلسة التحقيق رقم: " + investigation.getProsecutionLocalNumber() + "؟");

        // Deletes only on an explicit OK; closing the dialog gives an empty result and changes
        // nothing.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            try {
                legalDAO.deleteProsecutionInvestigation(investigation.getId());
                showSuccessAlert("تم الحذف", "تم حذف جلسة التحقيق بنجاح.");
                // Refreshing runs only after a successful delete, so a failed delete keeps the
                // investigation visible.
                refreshCaseDisplay(parentLawsuit.getId());
            } catch (SQLException e) {
                logger.error("خطأ في حذف جلسة التحقيق {}: {}", investigation.getId(), e.getMessage());
                showErrorAlert("خطأ في الحذف", "فشل في حذف جلسة التحقيق: " + e.getMessage());
            }
        }
    }



    /**
     * يفتح نموذج إضافة محضر شرطة جديد، مرتبطاً بدعوى محددة.
     * @param lawsuit الدعوى التي سيرتبط بها المحضر.
     */
    private void openAddPoliceReportForm(Lawsuit lawsuit) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-police-report-form.fxml"));
            VBox policeReportForm = loader.load();

            AddPoliceReportFormController controller = loader.getController();
            // The case id must be set before the form is shown so the report it builds is linked
            // to this lawsuit.
            controller.setCaseId(lawsuit.getId());

            controller.setCallback(new AddPoliceReportFormController.PoliceReportFormCallback() {
                @Override
                public void onPoliceReportSaved(PoliceReport report) {
                    try {
                        legalDAO.addPoliceReport(report);
                        // Attachments are saved only after addPoliceReport returns without an
                        // SQLException, so a failed insert never leaves attachments for a report
                        // that was not stored.
                        controller.saveAttachments(report);
                        showSuccessAlert("نجاح", "تمت إضافة محضر الشرطة بنجاح.");
                        refreshCaseDisplay(lawsuit.getId());
                    } catch (SQLException e) {
                        showErrorAlert("خطأ في قاعدة البيانات", "فشل في إضافة محضر الشرطة: " + e.getMessage());
                    }
                    // As with the other forms, the overlay closes even if the insert failed.
                    hideFormOverlay();
                }

                @Override
                public void onFormCancelled() {
                    hideFormOverlay();
                }
            });

            showFormInOverlay(policeReportForm);

        } catch (IOException e) {
            logger.error("Failed to load police report form.", e);
            showErrorAlert("خطأ فادح", "لا يمكن تحميل نموذج محضر الشرطة: " + e.getMessage());
        }
    }
}
