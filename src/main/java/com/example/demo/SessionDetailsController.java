/*
 * Displays one judicial session read-only, alongside its related lawsuit. The caller calls
 * loadSessionDetails, which keeps the session and then, on the FX thread, fetches the lawsuit and
 * fills every control through the display helpers. Missing values are shown as placeholder text.
 * The edit button opens the session form; on save, its callback updates the database, reloads this
 * view and runs onEditCallback. The view-lawsuit button opens the lawsuit window, and close runs
 * onCloseCallback before shutting the window.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;

import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.NodeOrientation;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionDetailsController {

    private static final Logger logger = LoggerFactory.getLogger(SessionDetailsController.class);

    @FXML private Label dialogTitleLabel;
    @FXML private Label sessionIdLabel;
    @FXML private Label caseNumberLabel;
    @FXML private Label courtNameLabel;
    @FXML private Label caseTypeLabel;
    @FXML private Label sessionDateLabel;
    @FXML private Label roleNumberLabel;
    @FXML private Label sessionTypeLabel;
    @FXML private Label nextSessionLabel;
    @FXML private Label sessionTimeLabel;
    @FXML private Label judgeLabel;
    @FXML private Label secretaryLabel;
    @FXML private Label executorLabel;
    @FXML private TextArea currentDecisionArea;
    @FXML private TextArea previousDecisionArea;
    @FXML private TextArea notesArea;
    @FXML private Button editSessionButton;
    @FXML private Button viewLawsuitButton;
    @FXML private Button closeButton;

    private final LegalDAO legalDAO = new LegalDAOImpl();
    /**
     * Used for both the session date and the next session date, e.g. 2024-03-05 is shown as
     * 2024/03/05.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    private JudicialSession currentSession;
    private Lawsuit currentLawsuit;
    /**
     * Optional hooks set by the opener; either may stay null and is then skipped.
     */
    private Runnable onEditCallback;
    private Runnable onCloseCallback;

    @FXML
    public void initialize() {
        logger.info("Initializing SessionDetailsController...");

        setupRTLOrientation();
        setupTextAreas();

        logger.info("SessionDetailsController initialization completed.");
    }

    private void setupRTLOrientation() {
        // Each label is null-checked separately so an FXML that leaves any of them out still
        // initialises.
        if (dialogTitleLabel != null) dialogTitleLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        if (sessionIdLabel != null) sessionIdLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        if (caseNumberLabel != null) caseNumberLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        if (courtNameLabel != null) courtNameLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        if (caseTypeLabel != null) caseTypeLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        if (sessionDateLabel != null) sessionDateLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        if (roleNumberLabel != null) roleNumberLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        if (sessionTypeLabel != null) sessionTypeLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        if (nextSessionLabel != null) nextSessionLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        if (judgeLabel != null) judgeLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        if (secretaryLabel != null) secretaryLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        if (executorLabel != null) executorLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
    }

    private void setupTextAreas() {
        // The three areas are display-only: not editable, wrapped, and skipped by focus traversal
        // so keyboard focus stays on the buttons.
        TextArea[] textAreas = {currentDecisionArea, previousDecisionArea, notesArea};

        for (TextArea textArea : textAreas) {
            if (textArea != null) {
                textArea.setEditable(false);
                textArea.setWrapText(true);
                textArea.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
                textArea.setFocusTraversable(false);
            }
        }
    }

    /**
     * A null session is rejected with an alert and leaves the previous contents in place.
     */
    public void loadSessionDetails(JudicialSession session) {
        if (session == null) {
            showErrorAlert("خطأ", "لا يمكن عرض تفاصيل جلسة غير محددة.");
            return;
        }

        this.currentSession = session;
        // The lawsuit lookup and all display work are deferred to the FX thread; any failure,
        // including a missing lawsuit, ends as a logged error and an alert instead of propagating
        // to the caller.
        Platform.runLater(() -> {

            try {
                loadLawsuitData(session.getLawsuitId());

                // Display all session details
                displaySessionDetails();

                logger.info("Session details loaded successfully for session ID: " + session.getId());

            } catch (Exception e) {
                logger.error("Error loading session details: " + e.getMessage());
                showErrorAlert("خطأ في تحميل البيانات", "فشل في تحميل تفاصيل الجلسة: " + e.getMessage());
            }
        });
    }

    private void loadLawsuitData(int lawsuitId) throws SQLException {
        // The lawsuit field is overwritten before the check, so a failed lookup leaves it null and
        // handleViewLawsuit then refuses to open anything.
        currentLawsuit = legalDAO.getLawsuitById(lawsuitId);
        if (currentLawsuit == null) {
            throw new SQLException("لم يتم العثور على القضية المرتبطة بالجلسة");
        }
    }

    private void displaySessionDetails() {
        // Display session ID
        if (sessionIdLabel != null) {
            // The session id is shown as a number after the label text, e.g. session 42 shows
            // "#42".
            sessionIdLabel.setText("معرف الجلسة: #" + currentSession.getId());
        }

        // Display lawsuit information
        displayLawsuitInfo();

        // Display session information
        displayBasicSessionInfo();

        // Display personnel information
        displayPersonnelInfo();

        // Display decisions and notes
        displayDecisionsAndNotes();
    }

    private void displayLawsuitInfo() {
        if (currentLawsuit == null) return;

        if (caseNumberLabel != null) {
            String caseDisplay = currentLawsuit.getCaseNumber();
            // A year of null or 0 is treated as absent, e.g. number "15" with year 2023 shows
            // "15/2023", while year 0 shows just "15".
            if (currentLawsuit.getCaseYear() != null && currentLawsuit.getCaseYear() != 0) {
                caseDisplay += "/" + currentLawsuit.getCaseYear();
            }
            caseNumberLabel.setText(caseDisplay);
        }

        if (courtNameLabel != null) {
            courtNameLabel.setText(getOrDefault(currentLawsuit.getCourtName(), "غير محددة"));
        }

        if (caseTypeLabel != null) {
            caseTypeLabel.setText(getOrDefault(currentLawsuit.getCaseType(), "غير محدد"));
        }
    }

    private void displayBasicSessionInfo() {
        if (sessionDateLabel != null) {
            String dateText = currentSession.getDate() != null ?
                    currentSession.getDate().format(DATE_FORMATTER) : "غير محدد";
            sessionDateLabel.setText(dateText);
        }

        if (roleNumberLabel != null) {
            roleNumberLabel.setText(getOrDefault(currentSession.getRoleNumber(), "غير محدد"));
        }

        if (sessionTypeLabel != null) {
            sessionTypeLabel.setText(getOrDefault(currentSession.getType(), "غير محدد"));
        }

        if (nextSessionLabel != null) {
            String nextDateText = currentSession.getNextSessionDate() != null ?
                    currentSession.getNextSessionDate().format(DATE_FORMATTER) : "غير محددة";
            nextSessionLabel.setText(nextDateText);
        }

        if (sessionTimeLabel != null) {
            if (currentSession.getSessionTime() != null) {
                LocalTime t = currentSession.getSessionTime();
                int hour = t.getHour();
                // Converts the 24-hour time to a 12-hour form with the first marker for hours 0 to
                // 11 and the second for 12 to 23.
                String amPm = hour < 12 ? "ص" : "م";
                int displayHour = hour % 12;
                // Hours 0 and 12 both give 0 after the modulo and are shown as 12, e.g. 00:30
                // becomes "12:30" with the first marker, and 13:05 becomes "1:05" with the second.
                if (displayHour == 0) displayHour = 12;
                sessionTimeLabel.setText(String.format("%d:%02d %s", displayHour, t.getMinute(), amPm));
            } else {
                sessionTimeLabel.setText("غير محدد");
            }
        }
    }

    private void displayPersonnelInfo() {
        if (judgeLabel != null) {
            judgeLabel.setText(getOrDefault(currentSession.getJudge(), "غير محدد"));
        }

        if (secretaryLabel != null) {
            secretaryLabel.setText(getOrDefault(currentSession.getSessionSecretary(), "غير محدد"));
        }

        if (executorLabel != null) {
            executorLabel.setText(getOrDefault(currentSession.getExecutor(), "غير محدد"));
        }
    }

    private void displayDecisionsAndNotes() {
        if (currentDecisionArea != null) {
            // Each decision or note area falls back to its own message when the value is null or
            // blank.
            String currentDecision = getOrDefault(currentSession.getDecision(), "لا يوجد قرار مسجل");
            currentDecisionArea.setText(currentDecision);
        }

        if (previousDecisionArea != null) {
            String previousDecision = getOrDefault(currentSession.getPreviousSessionDecision(), "لا يوجد قرار سابق");
            previousDecisionArea.setText(previousDecision);
        }

        if (notesArea != null) {
            String notes = getOrDefault(currentSession.getNotes(), "لا توجد ملاحظات");
            notesArea.setText(notes);
        }
    }

    @FXML
    private void handleEditSession() {
        // Editing needs a loaded session; before loadSessionDetails succeeds even once, only an
        // alert is shown.
        if (currentSession == null) {
            showErrorAlert("خطأ", "لا يمكن تعديل جلسة غير محددة.");
            return;
        }

        try {
            openEditSessionForm();
        } catch (Exception e) {
            logger.error("Error opening edit session form: " + e.getMessage());
            showErrorAlert("خطأ في النظام", "فشل في فتح نموذج تعديل الجلسة: " + e.getMessage());
        }
    }

    private void openEditSessionForm() throws IOException {
        String fxmlPath = "/com/example/demo/add-judicial-session-form.fxml";
        FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlPath));
        Parent formRoot = loader.load();

        AddJudicialSessionFormController controller = loader.getController();
        // The form is put into edit mode with the session before the window opens, so it starts
        // pre-filled.
        controller.setEditingJudicialSession(currentSession);

        Stage formStage = new Stage();
        // Window-modal to this details window, and showAndWait below blocks here until the form
        // closes.
        formStage.initModality(Modality.WINDOW_MODAL);
        formStage.initOwner(closeButton.getScene().getWindow());
        formStage.setTitle("تعديل بيانات الجلسة");
        formStage.setScene(new Scene(formRoot));
        formStage.getScene().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        controller.setCallback(new AddJudicialSessionFormController.JudicialSessionFormCallback() {
            @Override
            public void onJudicialSessionSaved(JudicialSession updatedSession) {
                try {
                    // The DAO update runs here, in the callback. On failure the error is shown and
                    // the form stays open, so the user can save again.
                    legalDAO.updateSession(updatedSession);
                    com.example.demo.utilities.AttachmentUIHelper.saveAttachmentsForEntity(legalDAO, controller.getAttachments(), controller.getDeletedAttachments(),
                            "SESSION", updatedSession.getId(), updatedSession.getLawsuitId(), updatedSession.getStageId() > 0 ? updatedSession.getStageId() : null);
                    showSuccessAlert("نجاح", "تم تحديث بيانات الجلسة بنجاح.");

                    // Reload current session details
                    loadSessionDetails(updatedSession);

                    if (onEditCallback != null) {
                        onEditCallback.run();
                    }
                    // The form closes only after the save, the reload request and the edit hook; a
                    // database error skips all of these and keeps the form open.
                    formStage.close();
                } catch (SQLException e) {
                    showErrorAlert("خطأ في قاعدة البيانات", "فشل تحديث بيانات الجلسة: " + e.getMessage());
                }
            }

            @Override
            public void onFormCancelled() {
                formStage.close();
            }
        });

        formStage.showAndWait();
    }

    @FXML
    private void handleViewLawsuit() {
        // The lawsuit is only known after a successful load, so this also blocks when the lawsuit
        // lookup failed.
        if (currentLawsuit == null) {
            showErrorAlert("خطأ", "لا يمكن عرض قضية غير محددة.");
            return;
        }

        try {
            openLawsuitDetailsView();
        } catch (Exception e) {
            logger.error("Error opening lawsuit details: " + e.getMessage());
            showErrorAlert("خطأ في النظام", "فشل في فتح تفاصيل القضية: " + e.getMessage());
        }
    }

    private void openLawsuitDetailsView() throws IOException {
        // Load the lawsuit details FXML
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/lawsuit-details-view.fxml"));
        Parent detailsRoot = loader.load();

        LawsuitDetailsController controller = loader.getController();

        // Set up callbacks for the lawsuit details controller
        controller.setOnBackCallback(() -> {
            // Close the lawsuit details window when back is pressed
            Stage detailsStage = (Stage) detailsRoot.getScene().getWindow();
            detailsStage.close();
        });

        // Load the lawsuit details using the current lawsuit ID
        controller.loadLawsuitDetails(currentLawsuit.getId());

        // Create and show the details stage
        Stage detailsStage = new Stage();
        detailsStage.initModality(Modality.APPLICATION_MODAL);
        detailsStage.initOwner(closeButton.getScene().getWindow());
        detailsStage.setTitle("تفاصيل القضية");
        detailsStage.setScene(new Scene(detailsRoot));
        detailsStage.setMaximized(true);
        // Unlike the edit form, show does not wait here; the window is application-modal and
        // maximised.
        detailsStage.show();
    }

    @FXML
    private void handleClose() {
        // The close hook runs before the window closes, so the opener can still react while this
        // view is open.
        if (onCloseCallback != null) {
            onCloseCallback.run();
        }

        Stage stage = (Stage) closeButton.getScene().getWindow();
        stage.close();
    }

    public void setOnEditCallback(Runnable callback) {
        this.onEditCallback = callback;
    }

    public void setOnCloseCallback(Runnable callback) {
        this.onCloseCallback = callback;
    }

    private String getOrDefault(String value, String defaultValue) {
        // Blank or whitespace-only values count as missing, but a non-blank value is returned
        // untrimmed.
        return (value != null && !value.trim().isEmpty()) ? value : defaultValue;
    }

    private void showErrorAlert(String title, String content) {
        // Alerts are queued on the FX thread so they can be raised from inside other runLater
        // work; they are owned by this window only when the close button is already in a scene.
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.setContentText(content);
            alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            if (closeButton != null && closeButton.getScene() != null) {
                alert.initOwner(closeButton.getScene().getWindow());
            }
            alert.showAndWait();
        });
    }

    private void showSuccessAlert(String title, String content) {
        // The same deferred, window-owned display as the error alert, but with the information
        // type; after a save it is queued before the reload work.
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.setContentText(content);
            alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            if (closeButton != null && closeButton.getScene() != null) {
                alert.initOwner(closeButton.getScene().getWindow());
            }
            alert.showAndWait();
        });
    }
}
