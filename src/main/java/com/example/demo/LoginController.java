/*
 * Runs the login screen: empty input is rejected on the spot, and the credentials are otherwise
 * checked by AuthService.login on a background task while the controls are disabled. A non-null
 * result marks the login successful and closes the stage. A null result or an error shows a
 * message in the error label and re-enables the form. The owner should pass the stage through
 * setStage and can read isLoginSuccessful once the window closes; the flag stays false if the
 * window closes in any other way.
 */
package com.example.demo;

import com.example.demo.utilities.AuthService;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.LogoManager;

import java.io.ByteArrayInputStream;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginController {
    private static final Logger logger = LoggerFactory.getLogger(LoginController.class);

    @FXML
    private StackPane loginRoot;
    @FXML
    private ImageView logoImage;
    @FXML
    private TextField usernameField;
    @FXML
    private PasswordField passwordField;
    @FXML
    private Button loginButton;
    @FXML
    private Label errorLabel;

    /**
     * May stay null; a successful login then sets the flag without closing anything.
     */
    private Stage stage;
    private boolean loginSuccessful = false;

    @FXML
    public void initialize() {
        // Initialize UI
        hideError();

        // Load logo image
        loadLogo();

        // Set up event handlers
        passwordField.setOnAction(e -> handleLogin());
        // Pressing Enter in either field submits the form.
        usernameField.setOnAction(e -> handleLogin());

        // Focus on username field
        Platform.runLater(() -> usernameField.requestFocus());
    }

    /**
     * Load the vertical logo image, if available
     */
    private void loadLogo() {
        try {
            // If no logo bytes are available, the image from the FXML stays. Any load failure is
            // only logged, so the login screen works without a logo.
            byte[] logoBytes = LogoManager.getVerticalLogoBytes();
            if (logoBytes != null) {
                logoImage.setImage(new Image(new ByteArrayInputStream(logoBytes)));
            }
        } catch (Exception e) {
            logger.warn("Failed to load logo on login screen: {}", e.getMessage());
        }
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public boolean isLoginSuccessful() {
        return loginSuccessful;
    }

    @FXML
    private void handleLogin() {
        String username = usernameField.getText();
        String password = passwordField.getText();

        // The username is checked after trimming, but the password is only checked for being
        // empty, so a password made only of spaces is still sent.
        if (username == null || username.trim().isEmpty()) {
            showError("الرجاء إدخال اسم المستخدم");
            usernameField.requestFocus();
            return;
        }

        if (password == null || password.isEmpty()) {
            showError("الرجاء إدخال كلمة المرور");
            passwordField.requestFocus();
            return;
        }

        // Disable controls during login
        setControlsDisabled(true);

        // Run login in background thread
        BackgroundTask.of(() -> {
            // Checked exceptions are wrapped so the lambda can throw them; the error handler below
            // unwraps them again through getCause.
            try {
                // Small delay before authenticating
                Thread.sleep(100);
                // A null result means the credentials were rejected, which the success handler
                // treats as a normal failed login rather than an error.
                return AuthService.login(username, password);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        })
                .named("تسجيل الدخول")
                .onSuccess(lawyer -> {
                    // The controls are re-enabled before either branch, so a failed attempt leaves
                    // the form ready for another try.
                    setControlsDisabled(false);
                    if (lawyer != null) {
                        loginSuccessful = true;
                        logger.info("Login successful for user: {}", username);
                        if (stage != null) {
                            stage.close();
                        }
                    } else {
                        showError("اسم المستخدم أو كلمة المرور غير صحيحة");
                        passwordField.clear();
                        passwordField.requestFocus();
                    }
                })
                .onError(e -> {
                    logger.error("Error during login", e);
                    setControlsDisabled(false);
                    // Unwraps one level so the message shown is the original failure's. The
                    // wrapping RuntimeException's own message would include the cause's class
                    // name.
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    String message = cause.getMessage() != null ? cause.getMessage() : "";
                    showError("حدث خطأ أثناء تسجيل الدخول: " + message);
                })
                .run();
    }

    private void setControlsDisabled(boolean disabled) {
        loginButton.setDisable(disabled);
        usernameField.setDisable(disabled);
        passwordField.setDisable(disabled);
        // The button text shows the checking state while controls are disabled and returns to the
        // normal caption afterwards.
        loginButton.setText(disabled ? "جاري التحقق..." : "دخول");
    }

    private void showError(String message) {
        if (errorLabel != null) {
            errorLabel.setText(message);
            errorLabel.setVisible(true);
            // Managed set to true lets the label take layout space only while it is shown;
            // hideError removes it from layout again.
            errorLabel.setManaged(true);
        }
    }

    private void hideError() {
        if (errorLabel != null) {
            errorLabel.setVisible(false);
            errorLabel.setManaged(false);
        }
    }
}
