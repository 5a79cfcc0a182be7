package com.example.demo.utilities;

import com.example.demo.jurisdiction.JurisdictionDefaultsFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * A static utility class to manage application-wide preferences that are saved to a
 * file.
 * This class uses java.util.Properties to load, save, and provide access to
 * various application settings.
 */
public class AppSettings {
    private static final Logger logger = Logger.getLogger(AppSettings.class.getName());
    /**
     * The settings live in user.home/.lawfirm/settings.properties, a different file from
     * AppPaths.SETTINGS_FILE. The directory is created as a side effect of class initialization,
     * and the result of mkdirs is ignored. A null user.home yields the path "null/.lawfirm".
     */
    private static final String SETTINGS_FILE = getSettingsFilePath();
    /**
     * Static initializers run in textual order, so SETTINGS_FILE and properties must stay above
     * the static block that calls loadSettings. Otherwise loading would see nulls.
     */
    private static final Properties properties = new Properties();

    // Default values for settings
    private static final String DEFAULT_OFFICE_NAME = "اسم مكتبك";
    private static final String DEFAULT_OFFICE_ADDRESS = "عنوان مكتبك";
    private static final String DEFAULT_OFFICE_PHONE = "رقم هاتفك";
    private static final String DEFAULT_PDF_MESSAGE = "رسالة افتراضية للفاتورة";
    private static final String DEFAULT_NOTIFICATIONS_ENABLED = "true";
    private static final String DEFAULT_CURRENCY = "ج.م";
    private static final String DEFAULT_SELECTED_COUNTRY = "مصر";
    private static final String DEFAULT_CUSTOM_CASE_TYPES = "";
    private static final String DEFAULT_CASE_CLASSIFICATIONS = "قضايا متداولة,قضايا منتهية,قضايا حديثة,قضايا مستعجلة,قضايا مؤجلة";
    private static final String DEFAULT_FIRST_LAUNCH = "true";
    private static final String DEFAULT_GOOGLE_DRIVE_AUTHENTICATED = "false";
    private static final String DEFAULT_GOOGLE_DRIVE_USER_EMAIL = "";
    private static final String DEFAULT_AUTO_BACKUP_ENABLED = "false";
    private static final String DEFAULT_AUTO_BACKUP_TIME = "02:00";
    private static final String DEFAULT_AUTH_DECLINED = "false";
    private static final String DEFAULT_SHOW_CASSATION_ROLE = "false";
    private static final String DEFAULT_THEME = "light";
    private static final String DEFAULT_LOGIN_ENABLED = "false";
    private static final String DEFAULT_LOGO_HORIZONTAL = "";
    private static final String DEFAULT_LOGO_VERTICAL = "";
    private static final String DEFAULT_CALENDAR_TYPE = "gregorian";
    private static final int DEFAULT_HIJRI_OFFSET = 0;
    private static final String DEFAULT_LAST_AUTO_BACKUP_ERROR = "";

    /**
     * Builds the settings file path under ~/.lawfirm, creating the directory if needed.
     */
    private static String getSettingsFilePath() {
        String userHome = System.getProperty("user.home");
        String appDir = userHome + "/.lawfirm";
        File dir = new File(appDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return appDir + "/settings.properties";
    }

    // Load all settings from the file as soon as the class is initialized.
    static {
        loadSettings();
    }

    /**
     * Checks if this is the first time the application is being launched.
     * 
     * @return true if firstLaunch is "true", false otherwise.
     */
    public static boolean isFirstLaunch() {
        // A missing file or key reports a first launch, because the default is "true".
        return Boolean.parseBoolean(properties.getProperty("firstLaunch", DEFAULT_FIRST_LAUNCH));
    }

    /**
     * Sets the firstLaunch property.
     * 
     * @param firstLaunch The boolean value to set.
     */
    public static void setFirstLaunch(boolean firstLaunch) {
        logger.log(Level.INFO, "Setting firstLaunch to: " + firstLaunch);
        properties.setProperty("firstLaunch", String.valueOf(firstLaunch));
        saveSettings();
        logger.log(Level.INFO, "firstLaunch has been set and saved");
    }

    public static String getOfficeName() {
        return properties.getProperty("officeName", DEFAULT_OFFICE_NAME);
    }

    public static void setOfficeName(String officeName) {
        // Properties rejects null values, so a null name here throws NullPointerException.
        properties.setProperty("officeName", officeName);
        saveSettings();
    }

    public static String getOfficeAddress() {
        return properties.getProperty("officeAddress", DEFAULT_OFFICE_ADDRESS);
    }

    public static void setOfficeAddress(String officeAddress) {
        properties.setProperty("officeAddress", officeAddress);
        saveSettings();
    }

    public static String getOfficePhone() {
        return properties.getProperty("officePhone", DEFAULT_OFFICE_PHONE);
    }

    public static void setOfficePhone(String officePhone) {
        properties.setProperty("officePhone", officePhone);
        saveSettings();
    }

    public static String getPdfMessage() {
        return properties.getProperty("pdfMessage", DEFAULT_PDF_MESSAGE);
    }

    public static void setPdfMessage(String pdfMessage) {
        properties.setProperty("pdfMessage", pdfMessage);
        saveSettings();
    }

    public static boolean areNotificationsEnabled() {
        return Boolean.parseBoolean(properties.getProperty("notificationsEnabled", DEFAULT_NOTIFICATIONS_ENABLED));
    }

    public static void setNotificationsEnabled(boolean notificationsEnabled) {
        properties.setProperty("notificationsEnabled", String.valueOf(notificationsEnabled));
        saveSettings();
    }

    public static String getCurrency() {
        return properties.getProperty("currency", DEFAULT_CURRENCY);
    }

    public static void setCurrency(String currency) {
        properties.setProperty("currency", currency);
        saveSettings();
    }

    public static String getSelectedCountry() {
        return properties.getProperty("selectedCountry", DEFAULT_SELECTED_COUNTRY);
    }

    public static void setSelectedCountry(String selectedCountry) {
        properties.setProperty("selectedCountry", selectedCountry);
        saveSettings();
    }

    public static List<String> getCustomCaseTypes() {
        String types = properties.getProperty("customCaseTypes", DEFAULT_CUSTOM_CASE_TYPES);
        // An empty value returns a new mutable empty list instead of a list holding one empty
        // string.
        if (types.isEmpty()) {
            return new ArrayList<>();
        }
        // Entries are trimmed only when read. An entry that itself contains a comma comes back as
        // two entries, and "a,,b" yields an empty middle entry.
        return Arrays.stream(types.split(","))
                     .map(String::trim)
                     .collect(Collectors.toList());
    }

    public static void setCustomCaseTypes(List<String> caseTypes) {
        // The entries are joined with no escaping, which is the format getCustomCaseTypes splits.
        String types = String.join(",", caseTypes);
        properties.setProperty("customCaseTypes", types);
        saveSettings();
    }

    public static List<String> getCaseClassifications() {
        String classifications = properties.getProperty("caseClassifications", DEFAULT_CASE_CLASSIFICATIONS);
        if (classifications.isEmpty()) {
            return new ArrayList<>();
        }
        return Arrays.stream(classifications.split(","))
                     .map(String::trim)
                     .collect(Collectors.toList());
    }

    public static void setCaseClassifications(List<String> classifications) {
        String classificationStr = String.join(",", classifications);
        properties.setProperty("caseClassifications", classificationStr);
        saveSettings();
    }

    /**
     * Checks if the user is authenticated with Google Drive.
     * @return true if authenticated, false otherwise.
     */
    public static boolean isGoogleDriveAuthenticated() {
        return Boolean.parseBoolean(properties.getProperty("googleDriveAuthenticated", DEFAULT_GOOGLE_DRIVE_AUTHENTICATED));
    }

    /**
     * Sets the Google Drive authentication status.
     * @param authenticated The boolean status to set.
     */
    public static void setGoogleDriveAuthenticated(boolean authenticated) {
        properties.setProperty("googleDriveAuthenticated", String.valueOf(authenticated));
        saveSettings();
    }

    // Method to get Google Drive user email
    public static String getGoogleDriveUserEmail() {
        return properties.getProperty("googleDriveUserEmail", DEFAULT_GOOGLE_DRIVE_USER_EMAIL);
    }

    // Method to set Google Drive user email
    public static void setGoogleDriveUserEmail(String email) {
        // A null email is stored as the empty string because Properties cannot hold null.
        properties.setProperty("googleDriveUserEmail", email != null ? email : "");
        saveSettings();
    }

    // Method to clear Google Drive credentials
    public static void clearGoogleDriveCredentials() {
        // The two setters save separately, so the file is written twice.
        setGoogleDriveAuthenticated(false);
        setGoogleDriveUserEmail("");
    }

    /**
     * Checks if automatic backup is enabled.
     * @return true if automatic backup is enabled, false otherwise.
     */
    public static boolean isAutoBackupEnabled() {
        return Boolean.parseBoolean(properties.getProperty("autoBackupEnabled", DEFAULT_AUTO_BACKUP_ENABLED));
    }

    /**
     * Sets the automatic backup enabled status.
     * @param enabled The boolean status to set.
     */
    public static void setAutoBackupEnabled(boolean enabled) {
        properties.setProperty("autoBackupEnabled", String.valueOf(enabled));
        saveSettings();
    }

    /**
     * Gets the scheduled time for automatic backup.
     * @return The backup time as a String (e.g., "02:00").
     */
    public static String getAutoBackupTime() {
        return properties.getProperty("autoBackupTime", DEFAULT_AUTO_BACKUP_TIME);
    }

    /**
     * Sets the scheduled time for automatic backup.
     * @param time The backup time as a String (e.g., "02:00").
     */
    public static void setAutoBackupTime(String time) {
        properties.setProperty("autoBackupTime", time);
        saveSettings();
    }

    // Method to check if authentication was previously declined
    public static boolean isAuthDeclined() {
        return Boolean.parseBoolean(properties.getProperty("authDeclined", DEFAULT_AUTH_DECLINED));
    }

    // Method to set authentication declined status
    public static void setAuthDeclined(boolean declined) {
        properties.setProperty("authDeclined", String.valueOf(declined));
        saveSettings();
    }

    // Method to check if login is enabled
    public static boolean isLoginEnabled() {
        return Boolean.parseBoolean(properties.getProperty("loginEnabled", DEFAULT_LOGIN_ENABLED));
    }

    // Method to set login enabled status
    public static void setLoginEnabled(boolean enabled) {
        properties.setProperty("loginEnabled", String.valueOf(enabled));
        saveSettings();
    }

    // =========================================================================
    // Logo Customization
    // =========================================================================

    /**
     * Gets the path to a custom horizontal (wide) logo.
     * 
     * @return The file path to the horizontal logo, or empty string if none.
     */
    public static String getLogoHorizontalPath() {
        return properties.getProperty("logoHorizontalPath", DEFAULT_LOGO_HORIZONTAL);
    }

    /**
     * Sets the file path to a custom horizontal (wide) logo.
     * 
     * @param path The file path to the logo image.
     */
    public static void setLogoHorizontalPath(String path) {
        properties.setProperty("logoHorizontalPath", path != null ? path : "");
        saveSettings();
    }

    /**
     * Gets the path to a custom vertical/square logo.
     * 
     * @return The file path to the vertical logo, or empty string if none.
     */
    public static String getLogoVerticalPath() {
        return properties.getProperty("logoVerticalPath", DEFAULT_LOGO_VERTICAL);
    }

    /**
     * Sets the file path to a custom vertical/square logo.
     * 
     * @param path The file path to the logo image.
     */
    public static void setLogoVerticalPath(String path) {
        properties.setProperty("logoVerticalPath", path != null ? path : "");
        saveSettings();
    }

    /**
     * Checks if a custom horizontal logo is configured.
     * 
     * @return true if a custom horizontal logo is set and the file exists.
     */
    public static boolean hasCustomHorizontalLogo() {
        String path = getLogoHorizontalPath();
        // The file's existence is checked on every call, so deleting the logo file makes this
        // return false without any change to the settings.
        return path != null && !path.trim().isEmpty() && new java.io.File(path).exists();
    }

    /**
     * Checks if a custom vertical logo is configured.
     * 
     * @return true if a custom vertical logo is set and the file exists.
     */
    public static boolean hasCustomVerticalLogo() {
        String path = getLogoVerticalPath();
        return path != null && !path.trim().isEmpty() && new java.io.File(path).exists();
    }

    /**
     * Loads all settings from the properties file.
     * Called automatically when the class is initialized.
     */
    public static void loadSettings() {
        // Any IOException lands here, not only a missing file. The catch then rewrites the file
        // from whatever is held in memory.
        try (FileInputStream in = new FileInputStream(SETTINGS_FILE)) {
            properties.load(in);
            logger.log(Level.INFO, "Settings loaded successfully from: " + SETTINGS_FILE);
            logger.log(Level.INFO, "firstLaunch value: " +
                    properties.getProperty("firstLaunch", DEFAULT_FIRST_LAUNCH));
        } catch (IOException e) {
            logger.log(Level.INFO, "Settings file not found, using default values");
            saveSettings(); // Create the file with the current values
        }
    }

    /**
     * Saves all current settings to the properties file.
     */
    public static void saveSettings() {
        // Each call overwrites the whole file with all current properties. Errors are only logged
        // and never thrown, so callers cannot tell whether a change was persisted.
        try (FileOutputStream out = new FileOutputStream(SETTINGS_FILE)) {
            properties.store(out, "Application Settings");
            logger.log(Level.INFO, "Settings saved successfully to: " + SETTINGS_FILE);
            logger.log(Level.INFO, "firstLaunch value saved: " +
                    properties.getProperty("firstLaunch"));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Error saving settings to: " + SETTINGS_FILE, e);
        }
    }

    /**
     * Gets a boolean preference value from the underlying properties file.
     * 
     * @param key          The preference key.
     * @param defaultValue The default value to return if the key is not found.
     * @return The boolean value of the preference.
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        try {
            // parseBoolean never throws and returns true only for "true" in any case. A stored
            // value such as "yes" therefore reads as false, not as defaultValue.
            return Boolean.parseBoolean(properties.getProperty(key, String.valueOf(defaultValue)));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error getting boolean preference: " + key, e);
            return defaultValue;
        }
    }

    /**
     * Sets a boolean preference value in the underlying properties file.
     * 
     * @param key   The preference key.
     * @param value The boolean value to save.
     */
    public static void setBoolean(String key, boolean value) {
        try {
            properties.setProperty(key, String.valueOf(value));
            saveSettings();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error setting boolean preference: " + key, e);
        }
    }

    /**
     * Gets a String property from the underlying properties file.
     * 
     * @param key          The property key.
     * @param defaultValue The default value to return if the key is not found.
     * @return The String value of the property.
     */
    public static String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    /**
     * Sets a String property in the underlying properties file.
     * A null value removes the property.
     * 
     * @param key   The property key.
     * @param value The String value to save.
     */
    public static void setProperty(String key, String value) {
        try {
            // A null value removes the key, so later reads return the caller's default.
            if (value != null) {
                properties.setProperty(key, value);
            } else {
                properties.remove(key);
            }
            saveSettings();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error setting property: " + key, e);
        }
    }

    /**
     * Gets the last auto backup error.
     * @return The last error message, or empty string if no error.
     */
    public static String getLastAutoBackupError() {
        return properties.getProperty("lastAutoBackupError", DEFAULT_LAST_AUTO_BACKUP_ERROR);
    }

    /**
     * Sets the last auto backup error message.
     * @param error The error message to save.
     */
    public static void setLastAutoBackupError(String error) {
        properties.setProperty("lastAutoBackupError", error != null ? error : "");
        saveSettings();
    }

    /**
     * Gets user's cassation role preference from settings.
     * @return null if not set, true if enabled, false if disabled
     */
    public static Boolean getCassationRolePreference() {
        // The preference has three states. A missing or empty value means unset, so the country
        // default applies. Any non-empty text other than "true" counts as false.
        String value = properties.getProperty("showCassationRole");
        if (value != null && !value.isEmpty()) {
            return Boolean.parseBoolean(value);
        }
        return null; // Not set yet
    }

    /**
     * Sets the cassation role preference.
     * @param show The boolean value to set for cassation role visibility.
     */
    public static void setShowCassationRole(boolean show) {
        properties.setProperty("showCassationRole", String.valueOf(show));
        saveSettings();
    }

    /**
     * Clears the cassation role preference from settings.
     */
    public static void clearCassationRolePreference() {
        properties.remove("showCassationRole");
        saveSettings();
    }

    /**
     * Checks if cassation role should be shown based on country defaults and user preference.
     * Logic:
     * - If user has explicitly set a preference, use that
     * - Otherwise, use country-level default from JurisdictionDefaults
     * @return true if cassation role should be visible, false otherwise.
     */
    public static boolean shouldShowCassationRole() {
        // An explicit user choice always wins over the jurisdiction default, including an explicit
        // false.
        Boolean userPreference = getCassationRolePreference();
        if (userPreference != null) {
            // User has explicitly set a preference
            return userPreference;
        }
        // Fall back to country default
        return JurisdictionDefaultsFactory.get(getSelectedCountry()).isCassationRoleByDefault();
    }

    /**
     * Checks if the selected country uses cassation role by default.
     * @return true if the country's defaults enable the cassation role.
     */
    public static boolean isCassationCountry() {
        // This ignores the user preference and reports only the country default.
        return JurisdictionDefaultsFactory.get(getSelectedCountry()).isCassationRoleByDefault();
    }

    /**
     * Checks if Hijri (Islamic) calendar mode is enabled.
     * @return true if the app should display dates in Hijri format.
     */
    public static boolean isHijriMode() {
        String calendarType = properties.getProperty("calendarType", DEFAULT_CALENDAR_TYPE);
        // Any value other than "hijri", in any letter case, is treated as Gregorian.
        return "hijri".equalsIgnoreCase(calendarType);
    }

    /**
     * Sets the Hijri calendar mode preference.
     * @param enabled true to use Hijri calendar, false for Gregorian.
     */
    public static void setHijriMode(boolean enabled) {
        properties.setProperty("calendarType", enabled ? "hijri" : "gregorian");
        saveSettings();
    }

    /**
     * Gets the current calendar type.
     * @return "gregorian" or "hijri"
     */
    public static String getCalendarType() {
        return properties.getProperty("calendarType", DEFAULT_CALENDAR_TYPE);
    }

    /**
     * Sets the calendar type.
     * @param calendarType "gregorian" or "hijri"
     */
    public static void setCalendarType(String calendarType) {
        properties.setProperty("calendarType", calendarType);
        saveSettings();
    }

    /**
     * Gets the user's Hijri calendar offset in days.
     * 
     * @return The stored offset, or 0 if it is not a valid number.
     */
    public static int getHijriOffset() {
        try {
            // Non-numeric text yields 0. Only the setter clamps, so an out-of-range number in the
            // file is returned as it stands.
            return Integer.parseInt(properties.getProperty("hijriOffset", String.valueOf(DEFAULT_HIJRI_OFFSET)));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Sets the user's Hijri calendar offset.
     * 
     * @param offset The offset in days, clamped to -2..2.
     */
    public static void setHijriOffset(int offset) {
        // Clamp to valid range
        if (offset < -2) offset = -2;
        // Example: 5 is stored as 2 and -7 is stored as -2.
        if (offset > 2) offset = 2;
        properties.setProperty("hijriOffset", String.valueOf(offset));
        saveSettings();
    }

    /**
     * Resets all settings to their default values and saves them.
     */
    public static void resetToDefaults() {
        // Each setter saves on its own, so a reset writes the file many times. Keys not reset here
        // survive, such as loginEnabled, lastAutoBackupError and keys written through setProperty.
        // showCassationRole is set to false rather than removed, so after a reset the country
        // default no longer applies.
        setOfficeName(DEFAULT_OFFICE_NAME);
        setOfficeAddress(DEFAULT_OFFICE_ADDRESS);
        setOfficePhone(DEFAULT_OFFICE_PHONE);
        setPdfMessage(DEFAULT_PDF_MESSAGE);
        setNotificationsEnabled(Boolean.parseBoolean(DEFAULT_NOTIFICATIONS_ENABLED));
        setCurrency(DEFAULT_CURRENCY);
        setSelectedCountry(DEFAULT_SELECTED_COUNTRY);
        setCustomCaseTypes(new ArrayList<>());
        // The default string is split without trimming. This matches the stored list only because
        // its entries contain no spaces around the commas.
        setCaseClassifications(Arrays.asList(DEFAULT_CASE_CLASSIFICATIONS.split(",")));
        setFirstLaunch(true);
        clearGoogleDriveCredentials();
        setAutoBackupEnabled(Boolean.parseBoolean(DEFAULT_AUTO_BACKUP_ENABLED));
        setAutoBackupTime(DEFAULT_AUTO_BACKUP_TIME);
        setAuthDeclined(Boolean.parseBoolean(DEFAULT_AUTH_DECLINED));
        setShowCassationRole(Boolean.parseBoolean(DEFAULT_SHOW_CASSATION_ROLE));
        setTheme(DEFAULT_THEME);
        setCalendarType(DEFAULT_CALENDAR_TYPE);
        setHijriOffset(DEFAULT_HIJRI_OFFSET);
        setLogoHorizontalPath(DEFAULT_LOGO_HORIZONTAL);
        setLogoVerticalPath(DEFAULT_LOGO_VERTICAL);
        saveSettings();
    }

    public static String getTheme() {
        return properties.getProperty("theme", DEFAULT_THEME);
    }

    public static void setTheme(String theme) {
        properties.setProperty("theme", theme);
        saveSettings();
    }
}
