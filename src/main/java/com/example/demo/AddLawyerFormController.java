/*
 * JavaFX controller for a popup that either creates a new lawyer record or edits an existing one.
 * A caller may call setEditingLawyer after loading the form to fill the fields and switch to edit
 * mode; otherwise a new Lawyer is built on save. handleSave checks the input on the calling
 * thread, copies the trimmed field values into a Lawyer, then hands the database write to a
 * BackgroundTask and closes the window when it succeeds. Once the window is closed, the caller can
 * read isSaved and getSavedLawyer, which are set only after the DAO call returns without an
 * exception.
 */
package com.example.demo;

import com.example.demo.dao.impl.LawyerDAOImpl;
import com.example.demo.model.Lawyer;
import com.example.demo.utilities.AuthService;
import com.example.demo.utilities.BackgroundTask;

import java.net.URL;
import java.sql.SQLException;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the Add/Edit Lawyer form popup.
 * Handles client-side validation and lawyer data persistence.
 * Passwords are hashed with PBKDF2 via AuthService.
 */
public class AddLawyerFormController implements Initializable {

    private static final Logger logger = LoggerFactory.getLogger(AddLawyerFormController.class);

    @FXML private ScrollPane formRoot;
    @FXML private Label      formTitleLabel;
    @FXML private Label      errorLabel;

    // Basic info
    @FXML private TextField  nameField;
    @FXML private TextField  nationalIdField;
    @FXML private TextField  barNumberField;

    // Contact
    @FXML private TextField  phoneField;
    @FXML private TextField  secondaryPhoneField;
    @FXML private TextField  emailField;
    @FXML private TextField  addressField;

    // Professional
    @FXML private TextField  specializationField;
    @FXML private TextField  officeNameField;

    // Settings
    @FXML private CheckBox   activeCheckBox;
    @FXML private CheckBox   adminCheckBox;

    // Account
    @FXML private TextField  usernameField;
    @FXML private PasswordField passwordField;

    // Notes
    @FXML private TextArea   notesArea;

    // Buttons
    @FXML private Button saveButton;

    /**
     * Null means add mode. When it is set, handleSave writes the form values straight into this
     * same object, so the caller's instance changes before the database call runs, even if that
     * call then fails.
     */
    private Lawyer   editingLawyer = null;
    /**
     * Both are written inside the BackgroundTask job, not in its success callback, and they stay
     * false and null when the form is cancelled or the save fails.
     */
    private boolean  saved         = false;
    private Lawyer   savedLawyer   = null;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Hiding the label also sets managed to false, so it takes no layout space until a message
        // is shown.
        hideError();
        // Deferring the focus request lets it run after initialize returns and the form has been
        // placed in its scene.
        Platform.runLater(() -> nameField.requestFocus());
    }

    /** Switches the form to edit mode for the given lawyer. */
    public void setEditingLawyer(Lawyer lawyer) {
        this.editingLawyer = lawyer;
        // populateForm writes into the injected FXML controls, so this must be called after the
        // FXML loader has run.
        populateForm();
    }

    /** Whether a save occurred. */
    public boolean isSaved() { return saved; }

    public Lawyer getSavedLawyer() { return savedLawyer; }

    // ── Populate form for editing ─────────────────────────────────────────

    private void populateForm() {
        // Without a lawyer the form keeps its add-mode title and empty fields.
        if (editingLawyer == null) return;
        formTitleLabel.setText("تعديل بيانات المحامي");

        nameField.setText(safeStr(editingLawyer.getName()));
        nationalIdField.setText(safeStr(editingLawyer.getNationalId()));
        barNumberField.setText(safeStr(editingLawyer.getBarAssociationNumber()));

        phoneField.setText(safeStr(editingLawyer.getPhone()));
        secondaryPhoneField.setText(safeStr(editingLawyer.getSecondaryPhone()));
        emailField.setText(safeStr(editingLawyer.getEmail()));
        addressField.setText(safeStr(editingLawyer.getAddress()));

        specializationField.setText(safeStr(editingLawyer.getSpecialization()));
        officeNameField.setText(safeStr(editingLawyer.getOfficeName()));

        activeCheckBox.setSelected(editingLawyer.isActive());
        adminCheckBox.setSelected(editingLawyer.isAdmin());

        usernameField.setText(safeStr(editingLawyer.getUsername()));
        notesArea.setText(safeStr(editingLawyer.getNotes()));

        // Password: show placeholder (don't reveal existing hash)
        passwordField.setPromptText("اتركها فارغة للإبقاء على كلمة المرور الحالية");
    }

    // ── Save handler ──────────────────────────────────────────────────────

    @FXML
    private void handleSave() {
        hideError();

        // ── Validation ────────────────────────────────────────────────────
        String name = safeStr(nameField.getText());
        // The text is trimmed by safeStr, so a name of only spaces counts as empty.
        if (name.isEmpty()) {
            showError("الرجاء إدخال الاسم الكامل");
            nameField.requestFocus();
            return;
        }

        // If username is set, check uniqueness
        String username = safeStr(usernameField.getText());
        if (!username.isEmpty()) {
            try {
                // Example: when editing a lawyer whose username is "Sara", typing "sara" finds a
                // match but passes, because the comparison ignores case. A new record with any
                // existing username is rejected. If the lookup throws SQLException, the error is
                // only logged and the save goes on.
                boolean exists = LawyerDAOImpl.getInstance().usernameExists(username);
                boolean isNew  = editingLawyer == null;
                if (exists && (isNew || !username.equalsIgnoreCase(editingLawyer.getUsername()))) {
                    showError("اسم المستخدم موجود بالفعل");
                    usernameField.requestFocus();
                    return;
                }
            } catch (SQLException e) {
                logger.error("Error checking username", e);
            }
        }

        // Password: required for new account with username
        String password = passwordField.getText();
        // The six-character minimum applies only when creating a record that has a username. In
        // edit mode a blank password means the stored one is kept.
        if (editingLawyer == null && !username.isEmpty()
                && (password == null || password.length() < 6)) {
            showError("كلمة المرور يجب أن تكون 6 أحرف على الأقل عند تعيين اسم مستخدم");
            passwordField.requestFocus();
            return;
        }

        // ── Build lawyer object ───────────────────────────────────────────
        saveButton.setDisable(true);
        saveButton.setText("جاري الحفظ...");

        // In edit mode the existing object is reused, so its id carries through to updateLawyer.
        Lawyer lawyer = editingLawyer != null ? editingLawyer : new Lawyer();
        lawyer.setName(name);
        lawyer.setNationalId(safeStr(nationalIdField.getText()));
        // The bar number column is unique, so a blank one is stored as NULL rather than "".
        lawyer.setBarAssociationNumber(safeStr(barNumberField.getText()).isEmpty() ? null : safeStr(barNumberField.getText()));
        lawyer.setPhone(safeStr(phoneField.getText()));
        lawyer.setSecondaryPhone(safeStr(secondaryPhoneField.getText()));
        lawyer.setEmail(safeStr(emailField.getText()));
        lawyer.setAddress(safeStr(addressField.getText()));
        lawyer.setSpecialization(safeStr(specializationField.getText()));
        lawyer.setOfficeName(safeStr(officeNameField.getText()));
        lawyer.setActive(activeCheckBox.isSelected());
        // The role is stored as a string, either "ADMIN" or "LAWYER", chosen by the checkbox.
        lawyer.setRole(adminCheckBox.isSelected() ? "ADMIN" : "LAWYER");
        lawyer.setNotes(safeStr(notesArea.getText()));

        // Handle username/password
        if (!username.isEmpty()) {
            lawyer.setUsername(username);
            if (password != null && !password.isEmpty()) {
                // The salt is cleared to an empty string, and only the value returned by
                // hashPasswordPbkdf2 is stored as the hash.
                lawyer.setPasswordSalt("");
                lawyer.setPasswordHash(AuthService.hashPasswordPbkdf2(password));
            }
            // If editing without changing password, keep existing hash
            if (editingLawyer != null && (password == null || password.isEmpty())) {
                lawyer.setPasswordHash(editingLawyer.getPasswordHash());
                lawyer.setPasswordSalt(editingLawyer.getPasswordSalt());
            }
        }

        Lawyer finalLawyer = lawyer;

        BackgroundTask.ofRunnable(() -> {
            try {
                if (editingLawyer == null) {
                    // The mode chosen when the form was set up decides whether the record is
                    // inserted or updated.
                    int id = LawyerDAOImpl.getInstance().addLawyer(finalLawyer);
                    logger.info("Lawyer added: ID {} - {}", id, finalLawyer.getName());
                } else {
                    LawyerDAOImpl.getInstance().updateLawyer(finalLawyer);
                    logger.info("Lawyer updated: ID {} - {}", finalLawyer.getId(), finalLawyer.getName());
                    // If editing own account, update session
                    if (AuthService.getCurrentLawyer() != null
                            && AuthService.getCurrentLawyer().getId() == finalLawyer.getId()) {
                        AuthService.setCurrentLawyer(finalLawyer);
                    }
                }
                this.saved       = true;
                this.savedLawyer = finalLawyer;
            } catch (SQLException e) {
                logger.error("Error saving lawyer", e);
                // Wrapping the SQLException lets it leave the Runnable; the error callback below
                // unwraps it again to show its message.
                throw new RuntimeException(e);
            }
        }).named("حفظ بيانات المحامي")
          .onSuccess(v -> { saveButton.setDisable(false); saveButton.setText("حفظ"); closeForm(); })
          .onError(e -> {
              // Example: a RuntimeException wrapping an SQLException with the message "duplicate
              // key" shows "duplicate key". When the cause has no message, the outer exception's
              // message is used instead.
              Throwable cause = e.getCause() != null ? e.getCause() : e;
              String message = cause.getMessage() != null ? cause.getMessage() : e.getMessage();
              saveButton.setDisable(false); saveButton.setText("حفظ");
              showError("حدث خطأ أثناء الحفظ: " + message);
          })
          .run();
    }

    @FXML
    private void handleCancel() {
        closeForm();
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private void closeForm() {
        // The window is reached through the save button's scene, and the cast requires that the
        // form is shown in a Stage.
        Stage stage = (Stage) saveButton.getScene().getWindow();
        stage.close();
    }

    private void showError(String message) {
        // The null check lets these helpers work with layouts that have no error label.
        if (errorLabel != null) {
            errorLabel.setText(message);
            errorLabel.setVisible(true);
            errorLabel.setManaged(true);
        }
    }

    private void hideError() {
        if (errorLabel != null) {
            errorLabel.setVisible(false);
            errorLabel.setManaged(false);
        }
    }

    /**
     * Turns null into "" and trims surrounding whitespace, so every other check can call isEmpty
     * without guarding against null.
     */
    private String safeStr(String s) { return s != null ? s.trim() : ""; }
}
