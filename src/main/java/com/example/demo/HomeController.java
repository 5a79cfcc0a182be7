/*
 * Backs the dashboard screen. When FXML loading calls initialize, it syncs the theme widgets to
 * ThemeManager, fills the title, welcome and statistics labels, and wires button actions in code.
 * The theme toggle writes the chosen theme back to ThemeManager and refreshes the icon and
 * indicator. The settings and backup buttons load their own FXML into a new window styled with the
 * current theme, while the other section buttons only show an alert. Every injected control except
 * rootPane is null-checked, so an FXML may omit some of them.
 */
package com.example.demo;

import com.example.demo.utilities.AppSettings;
import com.example.demo.utilities.ThemeManager;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class HomeController implements Initializable {

    private static final Logger logger = Logger.getLogger(HomeController.class.getName());

    @FXML private BorderPane rootPane;
    @FXML private Label titleLabel;
    @FXML private HBox navigationBar;
    @FXML private VBox dashboardContent;
    @FXML private Button settingsButton;
    @FXML private Button clientsButton;
    @FXML private Button lawsuitsButton;
    @FXML private Button sessionsButton;
    @FXML private Button reportsButton;
    @FXML private Button backupButton;
    @FXML private Label welcomeLabel;
    @FXML private Label quickStatsLabel;
    @FXML private Label themeIndicator;
    @FXML private ToggleButton themeToggle;
    @FXML private Label themeIcon;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Order matters: applyDarkTheme first sets the indicator to the bare display name, then
        // initializeUI overwrites it through updateThemeIndicator, so the prefixed text is what
        // finally shows.
        applyDarkTheme();
        initializeUI();
        setupEventHandlers();
        
        logger.info("HomeController initialized with dark theme");
    }
    
    private void applyDarkTheme() {
        // During FXML loading the root is normally not yet placed in a scene, so this branch can
        // be skipped; the scene must then be themed by whoever attaches it.
        if (rootPane.getScene() != null) {
            ThemeManager.applyTheme(rootPane.getScene());
        }
        
        if (themeIndicator != null) {
            themeIndicator.setText(ThemeManager.getThemeDisplayName());
            // Update styling based on theme
            themeIndicator.getStyleClass().removeAll("dark", "light");
            // Removing both classes first leaves exactly one of dark or light on the label, even
            // if this runs more than once.
            themeIndicator.getStyleClass().add(ThemeManager.isDarkTheme() ? "dark" : "light");
        }
        
        if (themeToggle != null) {
            boolean isDark = ThemeManager.isDarkTheme();
            // Sync the toggle's initial state to the current theme; it is "on" = dark.
            themeToggle.setSelected(isDark);
            updateThemeIcon(isDark);
        }
    }
    
    /**
     * Updates the theme toggle icon based on current theme
     */
    private void updateThemeIcon(boolean isDark) {
        if (themeIcon != null) {
            // Show moon for dark theme, sun for light theme
            themeIcon.setText(isDark ? "☾" : "☀");
        }
    }
    
    private void initializeUI() {
        if (titleLabel != null) {
            titleLabel.setText("لوحة التحكم الرئيسية");
            titleLabel.getStyleClass().add("dashboard-title");
        }
        
        if (welcomeLabel != null) {
            // The office name is read only when this controller initializes; the label is not
            // updated afterwards.
            String officeName = AppSettings.getOfficeName();
            welcomeLabel.setText("مرحباً بك في " + officeName);
            welcomeLabel.getStyleClass().add("welcome-message");
        }
        
        if (quickStatsLabel != null) {
            quickStatsLabel.setText("إحصائيات سريعة: 0 قضايا، 0 موكلين، 0 جلسات قادمة");
            quickStatsLabel.getStyleClass().add("quick-stats");
        }
        
        updateThemeIndicator();
    }
    
    private void setupEventHandlers() {
        if (themeToggle != null) {
            // Assigning onAction here replaces any handler the FXML set, because initialize runs
            // after the FXML attributes are applied; the @FXML annotations on the open methods
            // matter only if the FXML references them.
            themeToggle.setOnAction(e -> {
                // With a ToggleButton, isSelected() is already the post-click state:
                // selected = dark, unselected = light. No extra flip is needed.
                boolean selected = themeToggle.isSelected();

                ThemeManager.ThemeType desired =
                        selected ? ThemeManager.ThemeType.DARK : ThemeManager.ThemeType.LIGHT;

                // Comparing first avoids resetting an unchanged theme. For example, with LIGHT
                // current and the toggle switched on, desired is DARK, setTheme runs and the icon
                // becomes the moon.
                if (ThemeManager.getCurrentTheme() != desired) {
                    ThemeManager.setTheme(desired);
                }

                // Align the icon and the status label with the new state.
                updateThemeIcon(selected);
                updateThemeIndicator();
            });
        }
        
        if (settingsButton != null) {
            settingsButton.setOnAction(e -> openSettings());
        }
        
        if (clientsButton != null) {
            clientsButton.setOnAction(e -> openClientsList());
        }
        
        if (lawsuitsButton != null) {
            lawsuitsButton.setOnAction(e -> openLawsuitsList());
        }
        
        if (sessionsButton != null) {
            sessionsButton.setOnAction(e -> openSessionsList());
        }
        
        if (reportsButton != null) {
            reportsButton.setOnAction(e -> openReports());
        }
        
        if (backupButton != null) {
            backupButton.setOnAction(e -> openBackup());
        }
    }
    
    @FXML
    private void openSettings() {
        try {
            // Each call builds a new loader, so a fresh settings view and controller are created
            // and no state survives between openings.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/settings-dialog.fxml"));
            Parent root = loader.load();
            
            Stage currentStage = (Stage) settingsButton.getScene().getWindow();
            Stage settingsStage = new Stage();
            settingsStage.setTitle("إعدادات التطبيق");
            settingsStage.setScene(new Scene(root));
            
            ThemeManager.applyTheme(settingsStage.getScene());
            
            // showAndWait blocks until the settings window closes, so the indicator refresh below
            // sees any theme chosen there.
            settingsStage.showAndWait();
            
            updateThemeIndicator();
            
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Error opening settings dialog", e);
            showErrorDialog("خطأ في فتح الإعدادات", "فشل في فتح نافذة الإعدادات: " + e.getMessage());
        }
    }
    
    /**
     * Opens the clients list
     */
    @FXML
    private void openClientsList() {
        // The clients, lawsuits, sessions and reports buttons only show an information alert; no
        // view is loaded.
        showInfoDialog("قائمة الموكلين", "سيتم فتح قائمة الموكلين قريباً");
    }
    
    /**
     * Opens the lawsuits list
     */
    @FXML
    private void openLawsuitsList() {
        showInfoDialog("قائمة القضايا", "سيتم فتح قائمة القضايا قريباً");
    }
    
    /**
     * Opens the sessions list
     */
    @FXML
    private void openSessionsList() {
        showInfoDialog("قائمة الجلسات", "سيتم فتح قائمة الجلسات قريباً");
    }
    
    /**
     * Opens the reports
     */
    @FXML
    private void openReports() {
        showInfoDialog("التقارير", "سيتم فتح التقارير قريباً");
    }
    
    /**
     * Opens the backup interface
     */
    @FXML
    private void openBackup() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/google-drive-backup-view.fxml"));
            Parent root = loader.load();
            
            Stage currentStage = (Stage) backupButton.getScene().getWindow();
            Stage backupStage = new Stage();
            backupStage.setTitle("النسخ الاحتياطي");
            backupStage.setScene(new Scene(root));
            
            ThemeManager.applyTheme(backupStage.getScene());
            
            // show does not block, so unlike openSettings nothing on the dashboard is refreshed
            // when the backup window closes.
            backupStage.show();
            
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Error opening backup view", e);
            showErrorDialog("خطأ في فتح النسخ الاحتياطي", "فشل في فتح نافذة النسخ الاحتياطي: " + e.getMessage());
        }
    }
    
    /**
     * Updates the theme indicator text
     */
    private void updateThemeIndicator() {
        if (themeIndicator != null) {
            // Only the text is refreshed here; the dark or light style class is set solely by
            // applyDarkTheme during initialize.
            themeIndicator.setText("الثيم الحالي: " + ThemeManager.getThemeDisplayName());
        }
    }
    
    /**
     * Shows an information dialog
     */
    private void showInfoDialog(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        // A null header removes the header area, leaving just the title and the message.
        alert.setHeaderText(null);
        alert.setContentText(message);
        
        // rootPane must be injected for this check to work; the alert is themed only once the
        // dashboard is attached to a scene, otherwise it keeps the default styling.
        if (rootPane.getScene() != null) {
            ThemeManager.applyTheme(alert.getDialogPane().getScene());
        }
        
        alert.showAndWait();
    }
    
    /**
     * Shows an error dialog
     */
    private void showErrorDialog(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        
        // Same rule as in showInfoDialog: error alerts get the current theme only when the
        // dashboard already has a scene.
        if (rootPane.getScene() != null) {
            ThemeManager.applyTheme(alert.getDialogPane().getScene());
        }
        
        alert.showAndWait();
    }
}
