package com.example.demo.utilities;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides constants for all critical file paths used by the application.
 *
 * The path structure:
 * - APP_BASE_DIR: Platform-specific application data directory
 *   - Windows: %APPDATA%\AlMohamy
 *   - macOS: ~/Library/Application Support/AlMohamy
 *   - Linux: ~/.local/share/AlMohamy
 * - DATA_DIR: Contains all user data (database, settings, etc.)
 * - TOKENS_DIR: Contains credentials and authentication tokens
 */
public final class AppPaths {

    private static final Logger logger = LoggerFactory.getLogger(AppPaths.class);

    // =========================================================================
    //  Base Directories
    // =========================================================================
    private static final String APP_FOLDER_NAME = "AlMohamy";
    private static final String DATA_FOLDER_NAME = "data";

    // =========================================================================
    //  Sub-directory Names
    // =========================================================================
    private static final String CLIENTS_FOLDER_NAME = "مجلدات الموكلين";
    private static final String ASSISTANT_FOLDER_NAME = "مجلد المساعد";
    private static final String ATTACHMENTS_FOLDER_NAME = "المرفقات";
    private static final String REPORTS_FOLDER_NAME = "التقارير";
    private static final String POA_FOLDER_NAME = "التوكيلات";
    private static final String LOGOS_FOLDER_NAME = "logos";

    // =========================================================================
    //  File Names
    // =========================================================================
    private static final String DB_FILE_NAME = "legal_management.db";
    private static final String SETTINGS_FILE_NAME = "app_settings.properties";
    private static final String LICENSE_FILE_NAME = "license.properties";
    private static final String TOKENS_FOLDER_NAME = "tokens";
    private static final String JUDGMENTS_FOLDER_NAME = "الاحكام";

    // =========================================================================
    //  Public Path Objects (Pre-built for convenience)
    // =========================================================================

    /** The base directory for all application configuration and data files */
    public static final Path APP_BASE_DIR;

    /** The directory for all user data (database, clients, etc.) */
    public static final Path DATA_DIR;

    /** The base directory for all client folders */
    public static final Path CLIENTS_BASE_DIR;

    /** The directory for assistant-related data */
    public static final Path ASSISTANT_DIR;

    /** The directory for general attachments */
    public static final Path ATTACHMENTS_DIR;

    /** The directory for generated reports */
    public static final Path REPORTS_DIR;

    /** The directory for Power of Attorney documents */
    public static final Path POA_DIR;

    /** The directory for logo files */
    public static final Path LOGOS_DIR;

    /** The main database file */
    public static final Path DATABASE_FILE;

    /** The application settings file */
    public static final Path SETTINGS_FILE;

    /** The license file */
    public static final Path LICENSE_FILE;

    /** The directory for credentials and tokens */
    public static final Path TOKENS_DIR;

    /** The directory for judgments */
    public static final Path JUDGMENTS_DIR;

    static {
        // Any failure here is rethrown as ExceptionInInitializerError, so the class cannot be
        // initialized and every later access to it fails with NoClassDefFoundError. All final
        // fields are assigned inside the try because each must be set exactly once on the success
        // path.
        try {
            // Step 1: Define the base application directory using a platform-specific approach
            APP_BASE_DIR = getProfessionalAppDirectory();

            // Step 2: Build paths relative to the base directory
            DATA_DIR = APP_BASE_DIR.resolve(DATA_FOLDER_NAME);
            CLIENTS_BASE_DIR = DATA_DIR.resolve(CLIENTS_FOLDER_NAME);
            ASSISTANT_DIR = DATA_DIR.resolve(ASSISTANT_FOLDER_NAME);
            ATTACHMENTS_DIR = DATA_DIR.resolve(ATTACHMENTS_FOLDER_NAME);
            REPORTS_DIR = DATA_DIR.resolve(REPORTS_FOLDER_NAME);
            POA_DIR = DATA_DIR.resolve(POA_FOLDER_NAME);
            LOGOS_DIR = DATA_DIR.resolve(LOGOS_FOLDER_NAME);
            DATABASE_FILE = DATA_DIR.resolve(DB_FILE_NAME);
            SETTINGS_FILE = DATA_DIR.resolve(SETTINGS_FILE_NAME);
            LICENSE_FILE = DATA_DIR.resolve(LICENSE_FILE_NAME);
            // TOKENS_DIR sits directly under APP_BASE_DIR as a sibling of DATA_DIR, not inside it,
            // so anything that works on DATA_DIR as a whole does not touch the tokens.
            TOKENS_DIR = APP_BASE_DIR.resolve(TOKENS_FOLDER_NAME);
            JUDGMENTS_DIR = DATA_DIR.resolve(JUDGMENTS_FOLDER_NAME);
        } catch (Throwable t) {
            // Log and print any failure during static initialization before rethrowing.
            logger.error("[AppPaths] CRITICAL ERROR: Failed to initialize application path constants.");
            t.printStackTrace();
            throw new ExceptionInInitializerError(t);
        }
    }

    private AppPaths() {
        // Private constructor to prevent instantiation.
    }

    /**
     * Ensures all required directories exist.
     *
     * @throws IOException if directory creation fails
     */
    public static synchronized void ensureAppFoldersExist() throws IOException {
        logger.info("[AppPaths] Verifying and creating application directories if needed...");
        logger.info("[AppPaths] Storage Location: {}", getAppDirectoryDescription());
        logger.info("[AppPaths] Base Directory: {}", APP_BASE_DIR.toAbsolutePath());

        // Immutable list of directories to create
        List<Path> directoriesToCreate = List.of(
                DATA_DIR,
                CLIENTS_BASE_DIR,
                ASSISTANT_DIR,
                ATTACHMENTS_DIR,
                REPORTS_DIR,
                POA_DIR,
                TOKENS_DIR,
                JUDGMENTS_DIR
        );

        // Loop through each path and ensure it exists, throwing an exception on failure.
        try {
            // createDirectories also creates missing parents and does nothing for a directory that
            // already exists, so calling this again is harmless. LOGOS_DIR is not in the list and
            // is not created here.
            for (Path dir : directoriesToCreate) {
                Files.createDirectories(dir);
            }
            logger.info("[AppPaths] All application directories verified successfully.");
        } catch (IOException | SecurityException e) {
            logger.error("[AppPaths] CRITICAL ERROR: Failed to create application directories: {}", e.getMessage());
            e.printStackTrace();
            // SecurityException is unchecked, so it can be rethrown alongside IOException without
            // widening the throws clause.
            throw e; // Re-throw to notify the caller.
        }
    }

    /**
     * Returns the platform-specific application directory.
     *
     * - Windows: %APPDATA%\AlMohamy
     * - macOS: ~/Library/Application Support/AlMohamy
     * - Linux: ~/.local/share/AlMohamy
     *
     * @return The platform-specific application data directory path
     */
    private static Path getProfessionalAppDirectory() {
        // An unset os.name becomes the empty string and falls through to the Linux branch.
        // Matching is by substring on the lowercased name, so "Windows 11" matches "win" and "Mac
        // OS X" matches "mac".
        String os = System.getProperty("os.name", "").toLowerCase();
        // When user.home is missing, "." makes the base directory relative to the current working
        // directory.
        String userHome = System.getProperty("user.home", ".");

        if (os.contains("win")) {
            // Windows: Use %APPDATA%\AlMohamy
            String appData = System.getenv("APPDATA");
            // When APPDATA is unset, this falls back to user.home\AppData\Roaming, giving for
            // example C:\Users\x\AppData\Roaming\AlMohamy.
            return Paths.get(appData != null ? appData : Paths.get(userHome, "AppData", "Roaming").toString(),
                             APP_FOLDER_NAME);
        } else if (os.contains("mac")) {
            // macOS: Use ~/Library/Application Support/AlMohamy
            return Paths.get(userHome, "Library", "Application Support", APP_FOLDER_NAME);
        } else {
            // Linux/Unix: ~/.local/share/AlMohamy
            return Paths.get(userHome, ".local", "share", APP_FOLDER_NAME);
        }
    }

    /**
     * Gets a user-friendly description of where the app data is stored.
     *
     * @return A human-readable path description
     */
    public static String getAppDirectoryDescription() {
        // This repeats the OS checks of getProfessionalAppDirectory and must be kept in step with
        // them. It always shows %APPDATA%, even when the user.home fallback was used.
        String os = System.getProperty("os.name", "").toLowerCase();

        if (os.contains("win")) {
            return "%APPDATA%\\" + APP_FOLDER_NAME;
        } else if (os.contains("mac")) {
            return "~/Library/Application Support/" + APP_FOLDER_NAME;
        } else {
            return "~/.local/share/" + APP_FOLDER_NAME;
        }
    }
}
