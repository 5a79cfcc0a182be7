package com.example.demo.licensing;

import com.example.demo.utilities.AppPaths;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the application's license lifecycle: loading, saving, activation,
 * deactivation, upgrades, and validation.
 * This class follows the Singleton pattern to ensure a single point of control
 * for license state.
 * It validates against the stable device fingerprint first and falls back to
 * the hardware-based fingerprint for older license keys.
 */
public class LicenseManager {

    private static final Logger logger = LoggerFactory.getLogger(LicenseManager.class);
    private static final String LICENSE_FILENAME = "license.properties";
    private static final String LICENSE_KEY_PROPERTY = "license.key";

    private static LicenseManager instance;

    // Property holding the current license.
    private final ObjectProperty<License> currentLicenseProperty = new SimpleObjectProperty<>(null);
    private final Path licenseFilePath;

    /**
     * Private constructor to enforce the Singleton pattern.
     * It determines the license file path and loads the license on startup.
     */
    private LicenseManager() {
        logger.info("=== [LICENSING] LicenseManager Initialization ===");
        this.licenseFilePath = getLicenseFilePath();
        logger.info("[LICENSING] Resolved License File Path: " + this.licenseFilePath.toAbsolutePath());
        loadLicense(); // Initial load on creation
        logger.info("=== [LICENSING] Initialization Complete. Current License: "
                + (currentLicenseProperty.get() != null ? currentLicenseProperty.get() : "None") + " ===");
    }

    /**
     * Gets the singleton instance of the LicenseManager.
     * 
     * @return The singleton instance.
     */
    public static synchronized LicenseManager getInstance() {
        if (instance == null) {
            instance = new LicenseManager();
        }
        return instance;
    }

    /**
     * Returns the property that holds the current license state for UI binding.
     * 
     * @return The ObjectProperty for the License.
     */
    public ObjectProperty<License> currentLicenseProperty() {
        return currentLicenseProperty;
    }

    /**
     * Gets the currently loaded license object.
     * 
     * @return The current License, or null if none is loaded.
     */
    public License getCurrentLicense() {
        return currentLicenseProperty.get();
    }

    /**
     * Validates the currently loaded license against the current device.
     * It first checks for a match using the stable device fingerprint. If that
     * fails,
     * it checks for a match using the legacy hardware-based fingerprint to support
     * older license keys.
     * 
     * @return true if the license is valid and matches this device, false
     *         otherwise.
     */
    public boolean validateLicense() {
        logger.info("=== [LICENSING] Validating License ===");
        License licenseToValidate = currentLicenseProperty.get();

        if (licenseToValidate == null) {
            logger.info("[LICENSING-VALIDATE] No license loaded.");
            return false;
        }

        if (!licenseToValidate.isValid()) {
            logger.info("[LICENSING-VALIDATE] License is marked as invalid (expired or invalid state). Expiration: "
                    + licenseToValidate.getExpirationDate());
            return false;
        }
        logger.info("[LICENSING-VALIDATE] License expiration check passed (Type: "
                + (licenseToValidate.isPermanent() ? "Permanent" : "Temporary") + ").");

        // 1. Primary Validation: Check against the stable, software-based fingerprint.
        String stableFingerprint;
        try {
            System.setProperty("almohamy.fingerprint.mode", "stable");
            stableFingerprint = DeviceFingerprint.generate();
        } catch (DeviceIdentificationException e) {
            logger.error(
                    "[LICENSING-VALIDATE-ERROR] Failed to generate stable device fingerprint: " + e.getMessage());
            return false; // Cannot validate without a current fingerprint.
        }

        String licenseFingerprint = licenseToValidate.getDeviceFingerprint();
        logger.info("[LICENSING-VALIDATE] Current Stable FP: " + stableFingerprint);
        logger.info("[LICENSING-VALIDATE] License FP:        " + licenseFingerprint);

        if (stableFingerprint.equals(licenseFingerprint)) {
            logger.info("[LICENSING-VALIDATE] Stable fingerprint matches.");
            logger.info("=== [LICENSING] Validation Successful ===");
            return true;
        }

        // 2. Fallback Validation: Check against the legacy, hardware-based fingerprint.
        logger.info(
                "[LICENSING-VALIDATE] Stable fingerprint mismatch. Checking for hardware fingerprint compatibility...");
        String hardwareFingerprint;
        try {
            System.setProperty("almohamy.fingerprint.mode", "hardware");
            hardwareFingerprint = DeviceFingerprint.generate();
            logger.info("[LICENSING-VALIDATE] Current Hardware FP: " + hardwareFingerprint);
        } catch (DeviceIdentificationException e) {
            logger.error(
                    "[LICENSING-VALIDATE-ERROR] Failed to generate hardware device fingerprint for fallback check: "
                            + e.getMessage());
            System.setProperty("almohamy.fingerprint.mode", "stable"); // Reset mode on error
            logger.info("=== [LICENSING] Validation Failed (Hardware FP Check Error) ===");
            return false;
        } finally {
            // IMPORTANT: Always reset the mode to stable for normal operations to avoid side
            // effects.
            System.setProperty("almohamy.fingerprint.mode", "stable");
        }

        if (hardwareFingerprint.equals(licenseFingerprint)) {
            logger.info("[LICENSING-VALIDATE] Hardware fingerprint matches (Legacy License). License is valid.");
            logger.info(
                    "[LICENSING-VALIDATE-WARN] Consider activating with a new key generated using the stable fingerprint for better reliability.");
            logger.info("=== [LICENSING] Validation Successful (Hardware Match) ===");
            return true;
        }

        logger.info(
                "[LICENSING-VALIDATE] Fingerprint mismatch (Stable and Hardware). License invalid for this device.");
        logger.info("=== [LICENSING] Validation Failed (Mismatch) ===");
        return false;
    }

    /**
     * Activates a new license using the provided key.
     * It first checks for compatibility with the stable device fingerprint, and if
     * that fails,
     * it checks for compatibility with the legacy hardware fingerprint.
     * 
     * @param licenseKey The license key string provided by the user.
     * @return true if the license is successfully activated, false otherwise.
     */
    public boolean activateLicense(String licenseKey) {
        logger.info("=== [LICENSING] Attempting Activation ===");
        if (licenseKey == null || licenseKey.trim().isEmpty()) {
            logger.error("[LICENSING-ACTIVATE-ERROR] Provided license key is empty.");
            return false;
        }
        licenseKey = licenseKey.trim();
        String keyToSave = licenseKey; // The key to be saved. Defaults to the one provided.
        boolean success = false;

        try {
            // First, decode the key itself to ensure it's a valid key format.
            License newLicense = LicenseKeyGenerator.decodeLicenseKey(licenseKey);
            logger.info("[LICENSING-ACTIVATE] Decoded License: " + newLicense);

            if (!newLicense.isValid()) {
                logger.info(
                        "[LICENSING-ACTIVATE-ERROR] Decoded license key is already expired or invalid. Expiration: "
                                + newLicense.getExpirationDate());
                return false;
            }
            logger.info("[LICENSING-ACTIVATE] License expiration check passed.");

            // 1. Primary Check: Stable Fingerprint
            String currentStableFingerprint;
            try {
                System.setProperty("almohamy.fingerprint.mode", "stable");
                currentStableFingerprint = DeviceFingerprint.generate();
            } catch (DeviceIdentificationException e) {
                logger.error("[LICENSING-ACTIVATE-ERROR] Cannot generate stable fingerprint for activation check: "
                        + e.getMessage());
                return false;
            }
            String licenseFingerprint = newLicense.getDeviceFingerprint();
            logger.info("[LICENSING-ACTIVATE] Current Stable FP: " + currentStableFingerprint);
            logger.info("[LICENSING-ACTIVATE] New License FP:   " + licenseFingerprint);

            if (!currentStableFingerprint.equals(licenseFingerprint)) {
                // 2. Fallback Check: Hardware Fingerprint
                logger.info(
                        "[LICENSING-ACTIVATE] Stable fingerprint mismatch. Checking if license matches hardware fingerprint...");
                String currentHardwareFingerprint;
                try {
                    System.setProperty("almohamy.fingerprint.mode", "hardware");
                    currentHardwareFingerprint = DeviceFingerprint.generate();
                    logger.info("[LICENSING-ACTIVATE] Current Hardware FP: " + currentHardwareFingerprint);
                } catch (DeviceIdentificationException e) {
                    logger.error(
                            "[LICENSING-ACTIVATE-ERROR] Cannot generate hardware fingerprint for compatibility check: "
                                    + e.getMessage());
                    return false;
                } finally {
                    System.setProperty("almohamy.fingerprint.mode", "stable"); // Always reset mode
                }

                if (currentHardwareFingerprint.equals(licenseFingerprint)) {
                    logger.info(
                            "[LICENSING-ACTIVATE] Hardware fingerprint matches the new license (Legacy Key). Activating.");
                    keyToSave = licenseKey; // The provided key is the correct one.
                    success = true;
                } else {
                    logger.info(
                            "[LICENSING-ACTIVATE-ERROR] Fingerprint mismatch (Stable and Hardware). License not valid for this device.");
                    success = false;
                }
            } else {
                logger.info("[LICENSING-ACTIVATE] Stable fingerprint matches the new license.");
                success = true;
            }

            if (success) {
                // If activation is successful, save the provided (and validated) key.
                saveLicense(keyToSave);

                // Decode the saved key again and make it the current license.
                License reloadedLicense = LicenseKeyGenerator.decodeLicenseKey(keyToSave);
                currentLicenseProperty.set(reloadedLicense);
                logger.info("[LICENSING-ACTIVATE] License activated successfully. New license: "
                        + currentLicenseProperty.get());
                logger.info("=== [LICENSING] Activation Successful ===");
                return true;
            } else {
                logger.info("=== [LICENSING] Activation Failed ===");
                return false;
            }

        } catch (LicenseException e) {
            logger.error("[LICENSING-ACTIVATE-ERROR] Failed to decode or validate license key: " + e.getMessage());
            return false;
        } catch (IOException e) {
            logger.error("[LICENSING-ACTIVATE-ERROR] Failed to save the license file: " + e.getMessage());
            return false;
        } catch (Exception e) {
            logger.error("[LICENSING-ACTIVATE-ERROR] Unexpected error during activation: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Upgrades an existing temporary license to a permanent one using a new key.
     * Validates the new permanent key against the current device using
     * the stable fingerprint.
     * 
     * @param permanentLicenseKey The new permanent license key.
     * @return true if the upgrade is successful, false otherwise.
     */
    public boolean upgradeToPermanent(String permanentLicenseKey) {
        logger.info("=== [LICENSING] Attempting Upgrade to Permanent ===");
        License current = currentLicenseProperty.get();
        if (current == null || !validateLicense()) { // Must have a valid current license to upgrade
            logger.info("[LICENSING-UPGRADE-ERROR] Cannot upgrade: No valid current license active.");
            return false;
        }
        if (current.isPermanent()) {
            logger.info("[LICENSING-UPGRADE-INFO] Already have a permanent license.");
            return false;
        }
        if (permanentLicenseKey == null || permanentLicenseKey.trim().isEmpty()) {
            logger.error("[LICENSING-UPGRADE-ERROR] Provided permanent license key is empty.");
            return false;
        }
        permanentLicenseKey = permanentLicenseKey.trim();

        try {
            // Decode the new permanent key
            License newPermanentLicense = LicenseKeyGenerator.decodeLicenseKey(permanentLicenseKey);
            logger.info("[LICENSING-UPGRADE] Decoded Permanent License: " + newPermanentLicense);

            if (!newPermanentLicense.isPermanent()) {
                logger.info("[LICENSING-UPGRADE-ERROR] The provided key is not for a permanent license.");
                return false;
            }

            // Validate the new permanent key's fingerprint against the current device
            // using the stable fingerprint.
            String currentStableFingerprint;
            try {
                System.setProperty("almohamy.fingerprint.mode", "stable");
                currentStableFingerprint = DeviceFingerprint.generate();
            } catch (DeviceIdentificationException e) {
                logger.error("[LICENSING-UPGRADE-ERROR] Cannot generate stable fingerprint for upgrade check: "
                        + e.getMessage());
                return false;
            }

            String permanentLicenseFingerprint = newPermanentLicense.getDeviceFingerprint();

            logger.info("[LICENSING-UPGRADE] Current Stable FP: " + currentStableFingerprint);
            logger.info("[LICENSING-UPGRADE] Permanent Key FP:  " + permanentLicenseFingerprint);

            if (!currentStableFingerprint.equals(permanentLicenseFingerprint)) {
                logger.info(
                        "[LICENSING-UPGRADE-ERROR] Fingerprint mismatch. Permanent license key not valid for this device.");
                return false;
            } else {
                logger.info("[LICENSING-UPGRADE] Fingerprint match verified.");
            }

            // If valid, save this new permanent key, overwriting the old one.
            saveLicense(permanentLicenseKey);

            currentLicenseProperty.set(newPermanentLicense);
            logger.info("[LICENSING-UPGRADE] Successfully upgraded to permanent license: " + currentLicenseProperty.get());
            logger.info("=== [LICENSING] Upgrade Successful ===");
            return true;

        } catch (LicenseException e) {
            logger.error("[LICENSING-UPGRADE-ERROR] Failed to decode or validate permanent license key: " + e.getMessage());
            return false;
        } catch (IOException e) {
            logger.error("[LICENSING-UPGRADE-ERROR] Failed to save the permanent license file: " + e.getMessage());
            return false;
        } catch (Exception e) {
            logger.error("[LICENSING-UPGRADE-ERROR] Unexpected error during upgrade: " + e.getMessage());
            e.printStackTrace();
            return false;
        } finally {
            // Always reset the mode after the operation.
            System.setProperty("almohamy.fingerprint.mode", "stable");
        }
    }

    /**
     * Deactivates the current license by deleting the license file.
     * 
     * @return true if the license was successfully deactivated (or no license was
     *         present), false otherwise.
     */
    public boolean deactivateLicense() {
        logger.info("=== [LICENSING] Attempting Deactivation ===");
        currentLicenseProperty.set(null); // Clear the in-memory license state
        try {
            if (Files.exists(licenseFilePath)) {
                Files.delete(licenseFilePath);
                logger.info("[LICENSING-DEACTIVATE] License file deleted successfully: " + licenseFilePath);
            } else {
                logger.info("[LICENSING-DEACTIVATE] No license file found to delete.");
            }
            cleanupLegacyLicenseFiles();
            logger.info("=== [LICENSING] Deactivation Successful ===");
            return true;
        } catch (NoSuchFileException e) {
            logger.info("[LICENSING-DEACTIVATE] No license file found (NoSuchFileException). Considered success.");
            cleanupLegacyLicenseFiles();
            return true; // If the file is already gone, it's a success.
        } catch (IOException e) {
            logger.error("[LICENSING-DEACTIVATE-ERROR] Failed to delete license file: " + e.getMessage());
            return false;
        } catch (SecurityException e) {
            logger.error(
                    "[LICENSING-DEACTIVATE-ERROR] Security exception preventing license file deletion: " + e.getMessage());
            return false;
        }
    }

    /**
     * Loads the license key from the properties file on startup.
     * This method only decodes the key and does NOT validate the fingerprint.
     * Validation is handled by validateLicense().
     */
    private void loadLicense() {
        logger.info("[LICENSING-LOAD] Attempting to load license from: " + licenseFilePath);
        if (!Files.exists(licenseFilePath)) {
            // Try migrating a legacy license once more before giving up
            tryMigrateLegacyLicense(licenseFilePath);
        }
        if (!Files.exists(licenseFilePath)) {
            logger.info("[LICENSING-LOAD] License file not found.");
            currentLicenseProperty.set(null);
            return;
        }
        if (!Files.isReadable(licenseFilePath)) {
            logger.error(
                    "[LICENSING-LOAD-ERROR] License file exists but is not readable. Check permissions for: "
                            + licenseFilePath);
            currentLicenseProperty.set(null);
            return;
        }

        Properties props = new Properties();
        try (InputStream input = Files.newInputStream(licenseFilePath)) {
            props.load(input);
            logger.info("[LICENSING-LOAD] Properties file loaded.");
        } catch (IOException e) {
            logger.error("[LICENSING-LOAD-ERROR] Failed to read license properties file: " + e.getMessage());
            currentLicenseProperty.set(null);
            return;
        }

        String licenseKey = props.getProperty(LICENSE_KEY_PROPERTY);
        if (licenseKey != null && !licenseKey.trim().isEmpty()) {
            logger.info("[LICENSING-LOAD] License key found in properties. Decoding...");
            try {
                License loadedLicense = LicenseKeyGenerator.decodeLicenseKey(licenseKey.trim());
                // Set the license property regardless of fingerprint match.
                // The UI binding and validateLicense() method will handle the actual validation
                // logic.
                currentLicenseProperty.set(loadedLicense);
                logger.info("[LICENSING-LOAD] Successfully decoded license: " + currentLicenseProperty.get());
            } catch (LicenseException e) {
                logger.error("[LICENSING-LOAD-ERROR] Failed to decode stored license key: " + e.getMessage());
                logger.error("[LICENSING-LOAD-ERROR] The stored license key might be corrupted or incompatible.");
                currentLicenseProperty.set(null);
            }
        } else {
            logger.info("[LICENSING-LOAD] No '" + LICENSE_KEY_PROPERTY + "' found in properties file.");
            currentLicenseProperty.set(null);
        }
    }

    /**
     * Saves the provided license key to the properties file.
     * Overwrites the file if it exists.
     * 
     * @param licenseKey The valid license key string to save.
     * @throws IOException If an I/O error occurs.
     */
    private void saveLicense(String licenseKey) throws IOException {
        if (licenseKey == null || licenseKey.trim().isEmpty()) {
            throw new IOException("Cannot save an empty license key.");
        }
        logger.info("[LICENSING-SAVE] Saving license key to: " + licenseFilePath);
        Properties props = new Properties();
        props.setProperty(LICENSE_KEY_PROPERTY, licenseKey.trim());

        Path parentDir = licenseFilePath.getParent();
        try {
            if (parentDir != null && !Files.exists(parentDir)) {
                Files.createDirectories(parentDir);
                logger.info("[LICENSING-SAVE] Created parent directory: " + parentDir);
            }
        } catch (IOException e) {
            logger.error("[LICENSING-SAVE-ERROR] Could not create parent directory for license file: " + e.getMessage());
            throw e;
        }

        try (OutputStream output = Files.newOutputStream(
                licenseFilePath, StandardOpenOption.CREATE,
                StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
            props.store(output, "Application License Information - Do Not Edit Manually");
            logger.info("[LICENSING-SAVE] License saved successfully.");
        } catch (IOException e) {
            logger.error("[LICENSING-SAVE-ERROR] Failed to write license file: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Determines the path for the license file using the unified AppPaths.
     * Migrates a license from legacy locations if the unified file is missing.
     * 
     * @return The Path object representing the license file location.
     */
    private Path getLicenseFilePath() {
        Path primaryPath = AppPaths.LICENSE_FILE;

        try {
            if (Files.exists(primaryPath)) {
                logger.info("[LICENSING-PATH] Found unified license at: " + primaryPath.toAbsolutePath());
                return primaryPath;
            }

            Path migrated = tryMigrateLegacyLicense(primaryPath);
            if (migrated != null) {
                return migrated;
            }

            // Default to unified path even if not existing
            return primaryPath;
        } catch (Exception e) {
            logger.error("[LICENSING-PATH-ERROR] Error determining unified license path: " + e.getMessage(), e);
            return primaryPath;
        }
    }

    /**
     * Attempt to copy a legacy license file into the unified location.
     */
    private Path tryMigrateLegacyLicense(Path primaryTarget) {
        List<Path> legacyCandidates = getLegacyCandidates();
        for (Path candidate : legacyCandidates) {
            try {
                if (Files.isRegularFile(candidate) && Files.isReadable(candidate)) {
                    Path normalizedCandidate = candidate.toAbsolutePath().normalize();
                    Path normalizedTarget = primaryTarget.toAbsolutePath().normalize();
                    if (normalizedCandidate.equals(normalizedTarget)) continue;

                    logger.info("[LICENSING-MIGRATION] Found legacy license at: " + normalizedCandidate);
                    if (primaryTarget.getParent() != null && !Files.exists(primaryTarget.getParent())) {
                        Files.createDirectories(primaryTarget.getParent());
                    }
                    Files.copy(candidate, primaryTarget, StandardCopyOption.REPLACE_EXISTING);
                    logger.info("[LICENSING-MIGRATION] Successfully migrated license to: " + normalizedTarget);
                    return primaryTarget;
                }
            } catch (Exception e) {
                logger.warn("[LICENSING-MIGRATION-WARN] Could not migrate license from " + candidate + ": " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Known legacy locations where license.properties may have been stored.
     */
    private List<Path> getLegacyCandidates() {
        List<Path> legacyCandidates = new ArrayList<>();
        try { if (AppPaths.APP_BASE_DIR != null) legacyCandidates.add(AppPaths.APP_BASE_DIR.resolve("license.properties")); } catch (Exception ignore) {}
        try { legacyCandidates.add(Paths.get(System.getProperty("user.dir", ".")).resolve("license.properties") ); } catch (Exception ignore) {}
        try { Path appDir = resolveAppDirectory(); if (appDir != null) legacyCandidates.add(appDir.resolve("license.properties")); } catch (Exception ignore) {}
        try { String userHome = System.getProperty("user.home", "."); legacyCandidates.add(Paths.get(userHome, ".lawfirm", "license.properties")); } catch (Exception ignore) {}
        return legacyCandidates;
    }

    /**
     * Best-effort cleanup of legacy license files on deactivation.
     */
    private void cleanupLegacyLicenseFiles() {
        for (Path legacy : getLegacyCandidates()) {
            try {
                if (Files.exists(legacy) &&
                        !legacy.toAbsolutePath().normalize().equals(licenseFilePath.toAbsolutePath().normalize())) {
                    Files.delete(legacy);
                    logger.info("[LICENSING-DEACTIVATE] Cleaned up legacy license at: " + legacy);
                }
            } catch (Exception e) {
                logger.warn("[LICENSING-DEACTIVATE-WARN] Failed to delete legacy license at " + legacy + ": " + e.getMessage());
            }
        }
    }

    /**
     * Resolve the application's directory from its running location (jar/classes or user.dir).
     */
    private Path resolveAppDirectory() {
        try {
            URL location = LicenseManager.class.getProtectionDomain().getCodeSource().getLocation();
            if (location != null) {
                Path codeLocation = Paths.get(location.toURI());
                Path dir = Files.isRegularFile(codeLocation) ? codeLocation.getParent() : null;
                if (dir != null && Files.isDirectory(dir)) {
                    return dir;
                }
            }
        } catch (Exception e) {
            logger.error("[LICENSING-PATH-WARN] Could not resolve app dir from jar location: " + e.getMessage());
        }
        return Paths.get(System.getProperty("user.dir", "."));
    }

    /**
     * Convenience method to check if a valid and active license is currently loaded.
     * 
     * @return true if a license is loaded, valid, and matches the device, false
     *         otherwise.
     */
    public boolean isLicensed() {
        return currentLicenseProperty.get() != null && validateLicense();
    }

    /**
     * Convenience method to get the number of days until the current license
     * expires.
     * 
     * @return Days until expiration, or 0 if no valid license.
     */
    public long getDaysUntilExpiration() {
        License current = currentLicenseProperty.get();
        if (current != null && isLicensed()) { // Check validity using the main method
            return current.getDaysUntilExpiration();
        }
        return 0;
    }

    /**
     * Convenience method to check if the currently active license is permanent.
     * 
     * @return true if the current license is permanent and valid, false otherwise.
     */
    public boolean isPermanentLicense() {
        License current = currentLicenseProperty.get();
        return current != null && isLicensed() && current.isPermanent();
    }
}
