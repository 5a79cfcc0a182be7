package com.example.demo;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Litigant;
import com.example.demo.model.PoliceReport;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TabPane;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddLawsuitController {
    @FXML private VBox policeReportsListContainer;

    private ObservableList<ExecutionProcedure> executionProcedures = FXCollections.observableArrayList();
    private ObservableList<PoliceReport> policeReports = FXCollections.observableArrayList();
    private static final Logger logger = LoggerFactory.getLogger(AddLawsuitController.class);

    @FXML private VBox litigantsCardsContainer;
    @FXML private VBox executionProceduresListContainer;
    @FXML private TabPane mainTabPane;
    @FXML private Button saveButton;


    /**
     * Builds one session row: a numbered circle, then the date and optional judge, next date and
     * decision, then edit and delete buttons. Missing or empty fields are left out, except the
     * date, which shows a placeholder.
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
        // The circle shows a one-based number while the callbacks keep the zero-based index.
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
        // A null date shows a placeholder instead of failing in format.
        Label dateLabel = new Label(session.getDate() != null ?
                session.getDate().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) : "غير محدد");
        dateLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px; -fx-text-fill: #2c3e50;");
        // The text is added before the icon. With right alignment the icon lands at the right
        // edge, in reading order for right-to-left text.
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
            // Decisions longer than 50 characters are cut to 50 and get "...", so the label shows
            // at most 53 characters.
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
        editBtn.setOnAction(e -> _lambda$createEnhancedSessionCard$7(session, index, e));

        Button deleteBtn = createEnhancedActionButton("حذف", "#dc3545", "🗑️");
        deleteBtn.setOnAction(e -> _lambda$createEnhancedSessionCard$9(session, index, e));

        actionsBox.getChildren().addAll(editBtn, deleteBtn);

        // تأثيرات تفاعلية
        card.setOnMouseEntered(e -> _lambda$createEnhancedSessionCard$10(card, e));

        card.setOnMouseExited(e -> _lambda$createEnhancedSessionCard$11(card, e));

        card.getChildren().addAll(numberStack,
                new Separator(Orientation.VERTICAL),
                detailsBox,
                actionsBox);

        return card;
    }

    /**
     * Redraws the execution procedures section: a header with the current count, then one card per
     * procedure, each fading in over 300 ms.
     */
    private void updateEnhancedExecutionProceduresDisplay() {
        // Returns quietly when the container was not injected, so this can be called before or
        // without the FXML view.
        if (executionProceduresListContainer == null) return;
     // Rebuilds from scratch on every call, so the list always mirrors executionProcedures in its
     // current order.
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
     * Makes a rounded, colored button labelled as the icon, a space and the text. The color string
     * is inserted as-is into the CSS background.
     */
    private Button createEnhancedActionButton(String text, String color, String icon) {
        Button button = new Button(icon + " " + text);
        button.setStyle(String.format("-fx-background-color: %s; -fx-text-fill: white; " +
                        "-fx-font-size: 11px; -fx-padding: 5 10; -fx-background-radius: 15; " +
                        "-fx-cursor: hand; -fx-font-weight: bold;",
                color));

        button.setOnMouseEntered(e -> _lambda$createEnhancedActionButton$12(button, e));

        button.setOnMouseExited(e -> _lambda$createEnhancedActionButton$13(button, e));

        return button;
    }

    /**
     * Shows a short-lived, borderless, always-on-top message in its own transparent stage, which
     * closes itself after fading out.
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
            // Starts 100 px left of the window's horizontal centre and 50 px below its top edge.
            notificationStage.setX(parentWindow.getX() + parentWindow.getWidth() / 2 - 100);
            notificationStage.setY(parentWindow.getY() + 50);
        }

        notificationStage.show();

        // تأثير الاختفاء
        FadeTransition fadeOut = new FadeTransition(Duration.seconds(2), notification);
        fadeOut.setFromValue(1.0);
        fadeOut.setToValue(0.0);
        fadeOut.setOnFinished(e -> _lambda$showNotification$14(notificationStage, e));

        // The notification stays fully visible for 1 second, then fades over 2 seconds, about 3
        // seconds on screen in all. The stage is closed when the fade finishes.
        PauseTransition pause = new PauseTransition(Duration.seconds(1));
        pause.setOnFinished(e -> _lambda$showNotification$15(fadeOut, e));
        pause.play();
    }

    /**
     * Asks for confirmation and runs onConfirm only when the delete button is chosen. It blocks
     * until the dialog is closed.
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

        // Replaces the default OK and Cancel buttons, so only these two choices are ever offered.
        alert.getButtonTypes().setAll(deleteButton, cancelButton);

        Optional<ButtonType> result = alert.showAndWait();
        // The result is compared by identity with the custom delete button. Cancel, closing the
        // dialog or an empty result all skip onConfirm.
        if (result.isPresent() && result.get() == deleteButton) {
            onConfirm.run();
        }
    }

    /**
     * Builds a litigant card with name and index badge, plus phone and address rows only when
     * those fields are non-empty.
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
            // Addresses are cut at 30 characters plus "..." to keep the card compact.
            HBox addressRow = createDetailRow("📍", litigant.getAddress().length() > 30 ?
                    litigant.getAddress().substring(0, 30) + "..." : litigant.getAddress());
            card.getChildren().add(addressRow);
        }

        return card;
    }

    /**
     * One small right-aligned row, with the text placed before the icon so the icon ends at the
     * right. The text wraps instead of being cut.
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
     * Appends a placeholder card and does not clear the container first, so callers must clear it
     * to avoid duplicates.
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
            // The first tab is selected before the listener is attached, so this initial selection
            // does not reach the listener.
            mainTabPane.getSelectionModel().selectFirst();
            mainTabPane.getSelectionModel().selectedIndexProperty().addListener(
                    (observable, oldValue, newValue) -> _lambda$initializeTabPane$16(observable, oldValue, newValue));
        }
    }

    private void updateProgressSteps(int selectedTabIndex) {
        // Logs tab changes
        logger.info("Tab changed to index: " + selectedTabIndex);
    }

    @FXML
    private void openPoliceReportDialog() {
        // A null report with index -1 opens the form for a new report rather than for editing an
        // existing one.
        showPoliceReportForm(null, -1);
    }


    /**
     * Shows the report in a modal dialog. Each missing field is shown with a placeholder rather
     * than "null".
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
     * Redraws the police report section: a header with the count, then a two-column grid of cards
     * wired to edit, delete and view-details actions.
     */
    private void updateEnhancedPoliceReportsDisplay() {
        if (policeReportsListContainer == null) return;
        policeReportsListContainer.getChildren().clear();

        HBox header = createEnhancedSectionHeader("محاضر الشرطة المضافة", policeReports.size());
        policeReportsListContainer.getChildren().add(header);

        // With no reports, only the header with a count of 0 is shown and no grid is added.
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
        // Two equal 50% columns. Together with the i / 2 and i % 2 placement, this gives a fixed
        // two-per-row layout.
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
                cardController.setCallback(new PoliceReportCardController.CardActionCallback() {
                    @Override
                    public void onEdit(PoliceReport report, int index) {
                        showPoliceReportForm(report, index);
                    }

                    @Override
                    public void onDelete(int index) {
                        // Removing by position shifts every later report down one place. The whole
                        // grid is rebuilt right after, so each card gets its new index again and
                        // no card keeps a stale one.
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
                // If the FXML card cannot be loaded or set up, the error is logged and a card
                // built in code takes the same grid cell. One bad card does not stop the rest of
                // the list.
                logger.error("Failed to create police report card for index " + i, e);
                // في حالة الفشل، استخدم البطاقة المُنشأة برمجياً كبديل
                Node fallbackCard = createEnhancedPoliceReportCard(policeReports.get(i), i);
                // Same cell formula as the FXML path, so a fallback card sits exactly where the
                // loaded card would have been.
                int row = i / 2;
                int col = i % 2;
                reportsGrid.add(fallbackCard, col, row);
            }
        }

        policeReportsListContainer.getChildren().add(reportsGrid);
    }
    /**
     * Section header with a round count badge, the title and a gradient line that takes the
     * remaining width. Hovering the header affects only the badge.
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
        header.setOnMouseEntered(e -> _lambda$createEnhancedSectionHeader$17(countBadge, e));

        header.setOnMouseExited(e -> _lambda$createEnhancedSectionHeader$18(countBadge, e));

        header.getChildren().addAll(countBadge, titleLabel, separator);
        return header;
    }
}
