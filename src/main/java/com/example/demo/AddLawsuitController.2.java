package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.Client;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.Litigant;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.ThemeManager;

import java.io.IOException;
import java.sql.SQLException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.TranslateTransition;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddLawsuitController {

    private ObservableList<Litigant> litigants = FXCollections.observableArrayList();
    private ObservableList<JudicialSession> judicialSessions = FXCollections.observableArrayList();
    private Lawsuit currentLawsuit;
    private Client client;
    private static final Logger logger = LoggerFactory.getLogger(AddLawsuitController.class);

    // =================== FXML Components ===================

    // 🎯 حاويات البطاقات المطلوبة في النموذج
    @FXML private VBox litigantsCardsContainer;  // حاوي بطاقات الخصوم
    @FXML private Label clientNameDisplay;
    @FXML private Label clientPhoneDisplay;
    @FXML private Label clientIdDisplay;
    @FXML private Label clientIdTypeDisplay;
    @FXML private VBox sessionsListContainer;
    @FXML private Button saveButton;

    private final LegalDAO legalDAO = new LegalDAOImpl();
    // =================== Utility Methods ===================

    /**
     * 🔍 عرض تفاصيل تحقيق النيابة بشكل مفصل
     */
    private void showProsecutionInvestigationDetails(ProsecutionInvestigation investigation) {
        Alert detailAlert = new Alert(Alert.AlertType.INFORMATION);
        detailAlert.setTitle("تفاصيل تحقيق النيابة");

        String headerText = "تحقيق رقم: ";
        // The header prefers the police report number, then the local prosecution number. This
        // dialog tests only for null, while the card builder also skips blank strings, so an empty
        // report number shows an empty title here.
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
        content.append("• تاريخ التحقيق: ").append(investigation.getInvestigationDate() != null ?
                investigation.getInvestigationDate().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")) : "غير محدد").append("\n");
        content.append("• وكيل النيابة: ").append(investigation.getProsecutorName() != null ? investigation.getProsecutorName() : "غير محدد").append("\n");
        content.append("• مكتب النيابة: ").append(investigation.getProsecutionOffice() != null ? investigation.getProsecutionOffice() : "غير محدد").append("\n");
        content.append("• نوع التحقيق: ").append(investigation.getInvestigationType() != null ? investigation.getInvestigationType() : "غير محدد").append("\n");
        content.append("• الحالة: ").append(investigation.getInvestigationStatus() != null ? investigation.getInvestigationStatus() : "غير محدد").append("\n\n");

        // Charges, result and notes sections are added only when their text is non-blank. Empty
        // fields leave no stray heading in the dialog.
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
        // A number that is null or whitespace-only falls through to the next source. If neither
        // the police report number nor the local number has text, the card shows "غير محدد".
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
        if (investigation.getInvestigationDate() != null) {
            detailsText += " | التاريخ: " + investigation.getInvestigationDate().format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
        }
        // Status is appended only when it is non-null and non-empty. A missing date or status
        // shortens the line instead of showing a placeholder.
        if (investigation.getInvestigationStatus() != null && !investigation.getInvestigationStatus().isEmpty()) {
            detailsText += " | الحالة: " + investigation.getInvestigationStatus();
        }

        Label detailsLabel = new Label(detailsText);
        detailsLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #6c757d;");

        detailsBox.getChildren().addAll(titleLabel, detailsLabel);

        // أزرار الإجراءات
        HBox actionsBox = new HBox(8);
        Button editBtn = createEnhancedActionButton("تعديل", "#17a2b8", "✏️");
        editBtn.setOnAction(e -> _lambda$createEnhancedProsecutionInvestigationCard$0(investigation, index, e));

        Button deleteBtn = createEnhancedActionButton("حذف", "#dc3545", "🗑️");
        deleteBtn.setOnAction(e -> _lambda$createEnhancedProsecutionInvestigationCard$2(index, e));

        actionsBox.getChildren().addAll(editBtn, deleteBtn);

        card.getChildren().addAll(detailsBox, actionsBox);
        return card;
    }

    // =================== Card Loading ===================

    /**
     * 🔄 تحديث بطاقات المحاضر والمهام والتحقيقات بعد تأخير قصير في الخلفية
     */
    private void loadCardsAsynchronously() {
        BackgroundTask.ofRunnable(() -> {
            try {
                // This short pause only moves the card refresh to after the current layout pass.
                // The three update calls run in onSuccess, not inside the background runnable, so
                // the scene graph is not touched from the worker thread.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of swallowing it. The task then completes
                // normally and still triggers the card refresh.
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
        updateEnhancedClientDisplay();
        updateEnhancedLitigantsDisplay();
    }

    /**
     * 🎨 تحديث عرض الموكل
     */
    private void updateEnhancedClientDisplay() {
        // Without a client nothing is changed, so the labels keep whatever text they already had.
        if (client == null) return;

        if (clientNameDisplay != null) {
            clientNameDisplay.setText(client.getName() != null ? client.getName() : "-");
            clientNameDisplay.setStyle("-fx-font-weight: bold; -fx-font-size: 14px; -fx-text-fill: #2c3e50;");
        }

        if (clientPhoneDisplay != null) {
            clientPhoneDisplay.setText(client.getPhone() != null ? client.getPhone() : "-");
        }

        // The id and its type label are set together. The national id takes precedence over the
        // commercial register, and "-" is shown when both are empty.
        if (clientIdDisplay != null && clientIdTypeDisplay != null) {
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
        if (litigantsCardsContainer == null) return;

        // مسح البطاقات الحالية (الاحتفاظ بالعنوان)
        litigantsCardsContainer.getChildren().removeIf(node ->
                !(node instanceof HBox) || !((HBox) node).getChildren().stream()
                        .anyMatch(child -> child instanceof Label && ((Label) child).getText().equals("الخصوم")));

        // A null or empty list shows the placeholder card in place of litigant cards.
        if (litigants != null && !litigants.isEmpty()) {
            // إنشاء بطاقات للخصوم مع حركة
            for (int i = 0; i < litigants.size(); i++) {
                Litigant litigant = litigants.get(i);
                // The card number is one-based for display, so the first litigant is shown as 1.
                VBox litigantCard = createEnhancedLitigantCard(litigant, i + 1);

                // إضافة حركة ظهور
                javafx.animation.FadeTransition fadeIn = new javafx.animation.FadeTransition(
                        Duration.millis(300), litigantCard);
                fadeIn.setFromValue(0.0);
                fadeIn.setToValue(1.0);
                // The fade starts before the card is added to the container. It is effectively
                // invisible at frame zero, so there is no flash of the fully opaque card.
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
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-judicial-session-form.fxml"));
            Parent formRoot = loader.load();
            AddJudicialSessionFormController controller = loader.getController();

            if (existingSession != null) {
                controller.setEditingJudicialSession(existingSession);
            }

            // 🎯 إعداد Modal مصقول
            Stage formStage = new Stage();
            // APPLICATION_MODAL together with showAndWait blocks this method until the form
            // closes, so the callback has already run by the time control returns.
            formStage.initModality(Modality.APPLICATION_MODAL);

            // An owner is attached only when the save button is already in a scene. During early
            // initialisation the dialog opens without an owner.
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
                            // An update needs both an edit index and a stored id above zero. A
                            // session edited before the lawsuit was first saved has id 0, so it is
                            // inserted as a new row instead.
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
        if (sessionsListContainer == null) return;

        // The whole container is cleared and the header rebuilt each time, so the header count,
        // for example "الجلسات المضافة" with 3, always matches judicialSessions.size().
        sessionsListContainer.getChildren().clear();

        HBox header = createEnhancedSectionHeader("الجلسات المضافة", judicialSessions.size());
        sessionsListContainer.getChildren().add(header);

        for (int i = 0; i < judicialSessions.size(); i++) {
            JudicialSession session = judicialSessions.get(i);
            // The card gets the zero-based list index, which the edit and delete actions use to
            // address judicialSessions. Litigant cards receive i + 1 instead.
            HBox sessionCard = createEnhancedSessionCard(session, i);

            // إضافة حركة انزلاق
            TranslateTransition slideIn = new TranslateTransition(Duration.millis(300), sessionCard);
            slideIn.setFromX(-50);
            slideIn.setToX(0);

            FadeTransition fadeIn = new FadeTransition(Duration.millis(300), sessionCard);
            fadeIn.setFromValue(0);
            fadeIn.setToValue(1);

            // Slide and fade run together for 300 ms. Each card starts 50 px to the left and fully
            // transparent.
            ParallelTransition parallel = new ParallelTransition(slideIn, fadeIn);
            parallel.play();

            sessionsListContainer.getChildren().add(sessionCard);
        }
    }

}
