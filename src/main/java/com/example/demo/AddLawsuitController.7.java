package com.example.demo;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.ProsecutionInvestigation;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.ScaleTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddLawsuitController {

    private ObservableList<PoliceReport> policeReports = FXCollections.observableArrayList();
    private ObservableList<AdministrativeTask> administrativeTasks = FXCollections.observableArrayList();
    private ObservableList<ProsecutionInvestigation> prosecutionInvestigations = FXCollections.observableArrayList();
    private ObservableList<JudicialSession> judicialSessions = FXCollections.observableArrayList();
    private static final Logger logger = LoggerFactory.getLogger(AddLawsuitController.class);

    @FXML private Button backButton;
    @FXML private TextField courtNameField;
    @FXML private ComboBox<String> caseTypeField;
    @FXML private TextField customCaseTypeField;
    @FXML private TextField caseNumberField;
    @FXML private TextField caseYearField;

    private void onDeletePoliceReportClicked(int index, javafx.event.ActionEvent e) {
        showDeleteConfirmationDialog("حذف محضر الشرطة", "هل أنت متأكد من حذف هذا المحضر؟", () -> {
            // The index is captured when the card's button is built, so it is only correct if the
            // list has not changed since the display was last rebuilt; the display is therefore
            // refreshed right after each removal.
            policeReports.remove(index);
            updateEnhancedPoliceReportsDisplay();
            showNotification("تم حذف المحضر بنجاح", "#dc3545");
        });
    }
    private void onEditPoliceReportClicked(PoliceReport report, int index, javafx.event.ActionEvent e) {
        showPoliceReportForm(report, index);
    }
    private void showSaveErrorDialog(String title, String message, String details) {
        // Deferred with runLater so callers on any thread can report errors; showAndWait inside
        // the runnable blocks only this queued task, not the caller.
        Platform.runLater(() -> {
            try {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle(title);
                alert.setHeaderText(message);

                // When details is empty, the suggested-actions block appears alone, with no
                // leading blank lines; showError always passes "" and takes this path.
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

                // The cast assumes the default ERROR alert keeps its single OK button; with other
                // button types the lookup returns null and the styling throws, which sends control
                // to the fallback.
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

                // The owner must be set before the dialog is shown; it ties the alert to the form
                // window so the modal block applies to the whole application.
                alert.initOwner(backButton.getScene().getWindow());
                alert.initModality(Modality.APPLICATION_MODAL);

                alert.showAndWait();
            } catch (Exception e) {
                // Any failure while building the styled dialog, including a null scene on
                // backButton, falls back to an unstyled alert that shows only the details text,
                // without the suggested steps.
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
        Platform.runLater(() -> {
            try {
                Stage currentStage = (Stage) backButton.getScene().getWindow();
                
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle(title);
                alert.setHeaderText(null);
                alert.setContentText(message);
                alert.getDialogPane().setPrefWidth(400);

                alert.initOwner(currentStage);
                // The dialog is non-modal and shown with show() rather than showAndWait(), so this
                // runnable returns at once and the timeline keeps running on the FX thread.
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

                // The OK button is hidden, so the user cannot dismiss the dialog early; the
                // timeline below is the only path that closes it and triggers navigation.
                dialogPane.lookupButton(ButtonType.OK).setVisible(false);

                alert.show();

                // The wait is measured from show(), so the dialog stays fully visible for 2.5 s
                // and then fades for 0.5 s; navigation happens only after the fade, about 3 s
                // after the save succeeded.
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
                // If the styled dialog fails, showConfirmation blocks until the user clicks OK,
                // and only then does navigation run.
                navigateToPreviousScreen(); // Navigate immediately in fallback
            }
        });
    }
    /**
     * Returns one bullet line per failed field, in form order; an empty list means every required
     * field passed. Each failing field is highlighted as a side effect.
     */
    private java.util.List<String> validateRequiredFields() {
        java.util.List<String> errors = new java.util.ArrayList<>();
        
        if (getTextSafely(courtNameField).isBlank()) {
            errors.add("• اسم المحكمة");
            highlightErrorField(courtNameField, "يرجى إدخال اسم المحكمة");
        }
        
        if (getTextSafely(caseNumberField).isBlank()) {
            errors.add("• رقم الدعوى");
            highlightErrorField(caseNumberField, "يرجى إدخال رقم الدعوى");
        }
        
        // The year is only parsed when it is non-blank, so a blank year adds one error rather than
        // two. Any value that parses as an int passes, for example "2024" or "-5", while "2024a"
        // fails.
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
        
        // The case type is read from the free-text field, not the ComboBox, because
        // onCaseTypeSelected copies the chosen item there and then clears the selection.
        if (getTextSafely(customCaseTypeField).isBlank()) {
            errors.add("• نوع الدعوى");
            highlightErrorField(customCaseTypeField, "يرجى إدخال نوع الدعوى");
        }
        
        return errors;
    }
    
    /**
     * Each call adds another focus listener and another "error-field" style class entry, so a
     * field that fails validation repeatedly builds up listeners. remove() drops only the first
     * matching class entry.
     */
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
        showSaveErrorDialog(title, message, ""); 
    }
    private void showConfirmation(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION, message, ButtonType.OK);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.showAndWait();
    }

    /**
     * This replaces the whole scene on the current stage rather than closing a window, so this
     * form's state is discarded. A missing FXML or a load error is only logged, and the user stays
     * on the form.
     */
    private void navigateToPreviousScreen() {
        try {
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
        // Clearing the selection is deferred with runLater so it does not change the selection
        // model while its own action event is still being handled; clearing also fires this
        // handler again with null, which the check below ignores.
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
        // This removes exactly the text that addOpacityHighlight appended, so the two must use
        // identical strings; any spacing difference would leave the opacity in place.
        button.setStyle(button.getStyle().replace("-fx-opacity: 0.8;", ""));
    }

    private static void addOpacityHighlight(Button button, MouseEvent e) {
        // Appending without a separator relies on the existing style ending in ";"; otherwise the
        // combined CSS is malformed.
        button.setStyle(button.getStyle() + "-fx-opacity: 0.8;");
    }

    private static void resetExecutionCardScale(VBox card, MouseEvent e) {
        ScaleTransition scaleDown = new ScaleTransition(Duration.millis(200), card);
        scaleDown.setToX(1.0);
        scaleDown.setToY(1.0);
        scaleDown.play();
    }

    private static void enlargeExecutionCard(VBox card, MouseEvent e) {
        ScaleTransition scaleUp = new ScaleTransition(Duration.millis(200), card);
        // The 2% enlargement is undone by resetExecutionCardScale, which animates back to 1.0
        // instead of reversing by a fixed amount, so a quick exit mid-animation still ends at
        // normal size.
        scaleUp.setToX(1.02);
        scaleUp.setToY(1.02);
        scaleUp.play();
    }

    private void onDeleteExecutionProcedureClicked(int index, javafx.event.ActionEvent e) {
        showDeleteConfirmation("حذف طلب التنفيذ", "هل تريد حذف طلب التنفيذ هذا؟", () -> deleteExecutionProcedure(index));
    }
    private void onEditExecutionProcedureClicked(int index, javafx.event.ActionEvent e) {
        editExecutionProcedure(index);
    }

    private void onDeleteAdminTaskClicked(int index, javafx.event.ActionEvent e) {
        showDeleteConfirmationDialog("حذف المهمة الإدارية", "هل أنت متأكد من حذف هذه المهمة؟", () -> {
            administrativeTasks.remove(index);
            updateEnhancedAdminTasksDisplay();
            showNotification("تم حذف المهمة بنجاح", "#dc3545");
        });
    }

    private void onEditAdminTaskClicked(AdministrativeTask task, int index, javafx.event.ActionEvent e) {
        openAdministrativeTaskDialog(task, index);
    }

    /**
     * Ctrl+S saves and Escape resets the form; both consume the event so that other handlers do
     * not act on it as well.
     */
    private void handleKeyboardShortcut(javafx.scene.input.KeyEvent event) {
        if (event.getCode() == javafx.scene.input.KeyCode.S && event.isControlDown()) {
            handleSave();
            event.consume();
        } else if (event.getCode() == javafx.scene.input.KeyCode.ESCAPE) {
            resetForm();
            event.consume();
        }
    }

    private static void removeEmptyCardGradient(VBox emptyCard, MouseEvent e) {
        // Swaps the gradient that applyEmptyCardGradient appended for a reversed one instead of
        // removing it, so each enter and exit pair leaves one more declaration in the style
        // string.
        emptyCard.setStyle(emptyCard.getStyle().replace("-fx-background-color: linear-gradient(to bottom, #ffffff, #f8f9fa);", "-fx-background-color: linear-gradient(to bottom, #f8f9fa, #ffffff);"));
    }

    private static void applyEmptyCardGradient(VBox emptyCard, MouseEvent e) {
        emptyCard.setStyle(emptyCard.getStyle() + "-fx-background-color: linear-gradient(to bottom, #ffffff, #f8f9fa);");
    }

    private static void shrinkCountBadge(StackPane countBadge, MouseEvent e) {
        ScaleTransition scale = new ScaleTransition(Duration.millis(200), countBadge);
        scale.setToX(1.0); scale.setToY(1.0); scale.play();
    }

    private static void growCountBadge(StackPane countBadge, MouseEvent e) {
        ScaleTransition scale = new ScaleTransition(Duration.millis(200), countBadge);
        scale.setToX(1.1); scale.setToY(1.1); scale.play();
    }

    private void onTabChanged(javafx.beans.value.ObservableValue obs, Number oldIndex, Number newIndex) {
        updateProgressSteps(newIndex.intValue());
    }
    
    private static void playFadeOut(FadeTransition fadeOut, javafx.event.ActionEvent e) {
        fadeOut.play();
    }

    private static void closeNotificationStage(Stage notificationStage, javafx.event.ActionEvent e) {
        notificationStage.close();
    }

    private static void removeActionButtonHighlight(Button button, MouseEvent e) {
        button.setStyle(button.getStyle().replace("-fx-opacity: 0.85;", ""));
    }

    private static void addActionButtonHighlight(Button button, MouseEvent e) {
        button.setStyle(button.getStyle() + "-fx-opacity: 0.85;");
    }

    private static void onSessionCardExited(HBox card, MouseEvent e) {
        // Hover state is tracked only through string replacement in the inline style, so the
        // background text here must match onSessionCardEntered exactly.
        card.setStyle(card.getStyle().replace("-fx-background-color: #f8f9fa;", "-fx-background-color: white;"));
        ScaleTransition scale = new ScaleTransition(Duration.millis(200), card);
        scale.setToX(1.0); scale.setToY(1.0); scale.play();
    }

    private static void onSessionCardEntered(HBox card, MouseEvent e) {
        card.setStyle(card.getStyle() + "-fx-background-color: #f8f9fa;");
        ScaleTransition scale = new ScaleTransition(Duration.millis(200), card);
        scale.setToX(1.02); scale.setToY(1.02); scale.play();
    }

    private void onDeleteSessionClicked(JudicialSession session, int index, javafx.event.ActionEvent e) {
        // If the session has no date, the question is shown without a date rather than failing.
        showDeleteConfirmationDialog("حذف الجلسة",
                "هل أنت متأكد من حذف جلسة " + (session.getDate() != null ? session.getDate().format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy")) : "") + "؟",
                () -> {
                    judicialSessions.remove(index);
                    updateEnhancedSessionsDisplay();
                    showNotification("تم حذف الجلسة بنجاح", "#dc3545");
                });
    }


    private void onEditSessionClicked(JudicialSession session, int index, javafx.event.ActionEvent e) {
        openEnhancedSessionDialog(session, index);
    }




    private void onDeleteInvestigationClicked(int index, javafx.event.ActionEvent e) {
        showDeleteConfirmationDialog("حذف تحقيق النيابة", "هل أنت متأكد من حذف هذا التحقيق؟", () -> {
            prosecutionInvestigations.remove(index);
            updateEnhancedProsecutionInvestigationsDisplay();
            showNotification("تم حذف التحقيق بنجاح", "#dc3545");
        });
    }

    private void onEditInvestigationClicked(ProsecutionInvestigation investigation, int index, javafx.event.ActionEvent e) {
        openProsecutionInvestigationDialog(investigation, index);
    }

    class CaseTypeData {
        // بيانات أنواع الدعاوى حسب الدولة
        public static final Map<String, List<String>> COUNTRY_SPECIFIC_CASE_TYPES = new HashMap<>();

    }

}
