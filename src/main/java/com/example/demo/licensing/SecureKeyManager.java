package com.example.demo.licensing;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.crypto.BadPaddingException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds a single AES key per JVM, kept in a keystore file under the conf directory beside the
 * application jar. A missing keystore or alias is created only when the environment check says the
 * app is not packaged.
 */
public class SecureKeyManager {

    private static final Logger logger = LoggerFactory.getLogger(SecureKeyManager.class);
    private static final String CONF_DIR_NAME = "conf";
    private static final String KEYSTORE_FILENAME = "securestore.jks";

    private static final String KEYSTORE_PASSWORD = "change_this_keystore_password";

    private static final String KEY_ALIAS = "app_license_key";
    private static final String KEY_PASSWORD = "change_this_key_password";

    /**
     * Set only after a key is actually loaded or successfully written to disk. Read and written
     * only inside the synchronized entry method, so concurrent first callers cannot generate two
     * different keys.
     */
    private static SecretKey cachedKey = null;

    /**
     * Loads the secret key from the keystore.
     * In a packaged environment, the keystore MUST exist.
     * In development (unpackaged), it generates and saves a new keystore if none is
     * found, or a new key if the alias is missing.
     * Caches the key in memory after first load.
     *
     * @return The loaded or generated {@link SecretKey}.
     * @throws SecurityException if the keystore is missing in a packaged
     *                           environment, password is wrong, or anything else
     *                           is wrong.
     */
    public static synchronized SecretKey loadOrGenerateKey() {
        // Once cached, later calls never touch the file again, so edits to the keystore on disk
        // take effect only after a restart.
        if (cachedKey != null) {
            return cachedKey;
        }

        Path keystorePath = getKeystorePath();
        logger.info("=== [KEYSTORE] Accessing Keystore ===");
        logger.info("[KEYSTORE] Path: " + keystorePath.toAbsolutePath());
        logger.info("[KEYSTORE] Exists: " + Files.exists(keystorePath));
        logger.info("[KEYSTORE] Is Readable: " + Files.isReadable(keystorePath));

        File keystoreFile = keystorePath.toFile();

        try {
            // The same type string must be used when loading and storing, or an existing file
            // written by this class will not load.
            KeyStore keyStore = KeyStore.getInstance("JCEKS");

            // A zero-length file is handled like a missing one. In development it is overwritten
            // with a fresh keystore. When packaged it fails with the missing-file error.
            if (keystoreFile.exists() && keystoreFile.length() > 0) {
                logger.info("[KEYSTORE] Loading existing keystore file...");
                try (FileInputStream fis = new FileInputStream(keystoreFile)) {
                    keyStore.load(fis, KEYSTORE_PASSWORD.toCharArray());
                    logger.info("[KEYSTORE] Keystore loaded successfully.");
                } catch (IOException e) {
                    // Check for common password error
                    if (e.getCause() instanceof BadPaddingException || e.getMessage().toLowerCase().contains("password")) {
                        // Matches on either the cause type or the word "password" in the message,
                        // since providers report a wrong store password in different ways.
                        logger.error("[KEYSTORE-CRITICAL] Keystore password verification failed! Check KEYSTORE_PASSWORD.");
                        throw new SecurityException("Incorrect keystore password or corrupted keystore file.", e);
                    } else {
                        logger.error("[KEYSTORE-CRITICAL] Failed to load existing keystore file: " + e.getMessage());
                        throw new SecurityException("Could not load keystore file: " + e.getMessage(), e);
                    }
                }

                // Verify key exists
                if (!keyStore.containsAlias(KEY_ALIAS)) {
                    logger.error("[KEYSTORE-CRITICAL] Keystore loaded, but required key alias '" + KEY_ALIAS + "' is missing!");
                    if (isProductionEnvironment()) {
                        throw new SecurityException("Required key alias '" + KEY_ALIAS + "' not found in packaged keystore.");
                    }
                    // In dev, add a new key to the loaded keystore
                    logger.info("[KEYSTORE-DEV] Alias missing, attempting generation (Development only)...");
                    // Adds the alias to the already loaded store and rewrites the whole file, so
                    // other entries in it are kept.
                    return generateAndSaveKey(keyStore, keystoreFile);
                } else {
                    logger.info("[KEYSTORE] Loading key for alias: " + KEY_ALIAS);
                    KeyStore.ProtectionParameter protectionParam = 
                        new KeyStore.PasswordProtection(KEY_PASSWORD.toCharArray());
                    // If the alias holds a non-secret-key entry, this cast throws and the outer
                    // catch reports it as a fatal keystore error.
                    KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) 
                        keyStore.getEntry(KEY_ALIAS, protectionParam);

                    if (secretKeyEntry == null) {
                        logger.error("[KEYSTORE-CRITICAL] Failed to retrieve key entry for alias '" + 
                            KEY_ALIAS + "'. Check KEY_PASSWORD.");
                        throw new SecurityException(
                            "Could not retrieve key entry - check key password or keystore integrity.");
                    }

                    // Cached only on this successful path; every failure above leaves the cache
                    // empty so the next call retries from disk.
                    cachedKey = secretKeyEntry.getSecretKey();
                    logger.info("[KEYSTORE] Key loaded successfully from keystore.");
                    logger.info("=== [KEYSTORE] Access Complete ===");
                    return cachedKey;
                }
            }

            // --- Keystore not found - Generate and Save New Key (Dev Only) ---
            logger.info("[KEYSTORE] Keystore file not found or empty at: " + keystorePath);

            if (isProductionEnvironment()) {
                logger.error("[KEYSTORE-CRITICAL] Keystore file is missing in the expected location ('" +
                        CONF_DIR_NAME
                        + "' directory). The application cannot proceed without the encryption key. Ensure '"
                        + KEYSTORE_FILENAME + "' is included in the application package.");
                throw new SecurityException(
                        "Essential keystore file ('" + KEYSTORE_FILENAME + "') is missing from application package.");
            } else {
                logger.info("[KEYSTORE-DEV] Running in development or unpackaged mode. Generating new keystore and key...");
                // A null stream initialises an empty keystore. The key must then be set before
                // anything is stored.
                keyStore.load(null, KEYSTORE_PASSWORD.toCharArray());
                return generateAndSaveKey(keyStore, keystoreFile);
            }

        } catch (Exception e) {
            // SecurityExceptions thrown above are also caught here and wrapped again, so callers
            // always see this message prefix with the specific cause attached.
            logger.error("[KEYSTORE-CRITICAL] A critical error occurred during keystore/key management: " + e.getMessage());
            throw new SecurityException("Fatal error accessing security keystore: " + e.getMessage(), e);
        }
    }

    /**
     * Generates a new AES key, adds it to the keystore, saves the keystore file,
     * and caches the key.
     * 
     * @param keyStore     The KeyStore object (empty, being created or loaded).
     * @param keystoreFile The target File object for the keystore.
     * @return The newly generated SecretKey.
     * @throws SecurityException If key or keystore generation/saving fails.
     */
    private static SecretKey generateAndSaveKey(KeyStore keyStore, File keystoreFile) throws SecurityException {
        try {
            // Generate new 256-bit AES key
            logger.info("[KEYSTORE-GEN] Generating new AES-256 key for alias: " + KEY_ALIAS);
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            // A 256-bit size is requested explicitly rather than relying on the provider default.
            keyGen.init(256);
            SecretKey newKey = keyGen.generateKey();

            // Protect key entry with separate password
            KeyStore.ProtectionParameter entryPassword = new KeyStore.PasswordProtection(KEY_PASSWORD.toCharArray());
            KeyStore.SecretKeyEntry secretKeyEntry = new KeyStore.SecretKeyEntry(newKey);

            // Add the key to the KeyStore object
            keyStore.setEntry(KEY_ALIAS, secretKeyEntry, entryPassword);
            logger.info("[KEYSTORE-GEN] Key generated. Saving keystore...");

            // Ensure conf directory exists
            Path parentDir = keystoreFile.toPath().getParent();
            // Creates the conf directory on first run. A relative fallback path with no parent
            // skips this step.
            if (parentDir != null && !Files.exists(parentDir)) {
                Files.createDirectories(parentDir);
                logger.info("[KEYSTORE-GEN] Created configuration directory: " + parentDir);
            }

            // Save KeyStore to file
            try (FileOutputStream fos = new FileOutputStream(keystoreFile)) {
                // Truncates and rewrites the file. If the store call fails partway, a partial file
                // can remain, and the next call will try to load it.
                keyStore.store(fos, KEYSTORE_PASSWORD.toCharArray());
                logger.info("[KEYSTORE-GEN] New keystore file saved successfully to: " + keystoreFile.getAbsolutePath());
            }

            // Cached only after the file is saved, so the in-memory key always matches the key on
            // disk.
            cachedKey = newKey;
            return newKey;

        } catch (Exception e) {
            logger.error("[KEYSTORE-GEN-ERROR] Failed to generate or save new key/keystore: " + e.getMessage());
            throw new SecurityException("Could not generate or save new keystore: " + e.getMessage(), e);
        }
    }

    /**
     * Constructs the path to the keystore file based on the application directory.
     * 
     * @return The Path object for the keystore file.
     */
    private static Path getKeystorePath() {
        try {
            Path appDir = resolveAppDirectory();
            // With the jar in /app/lib, this gives /app/lib/conf/securestore.jks.
            return appDir.resolve(CONF_DIR_NAME).resolve(KEYSTORE_FILENAME);
        } catch (InvalidPathException e) {
            // On an invalid path, the fallback is relative to the working directory, not to the
            // jar.
            logger.error("[KEYSTORE-PATH-ERROR] Invalid path created for keystore: " + e.getMessage());
            // Fallback using relative path
            return Paths.get(CONF_DIR_NAME, KEYSTORE_FILENAME);
        }
    }

    /**
     * Resolves the base application directory.
     * 1. Tries the directory containing the jar the class was loaded from.
     * 2. Falls back to the current working directory.
     */
    private static Path resolveAppDirectory() {
        try {
            // The code source can be null under some class loaders. The resulting
            // NullPointerException is caught below and the working directory is used instead.
            URL location = SecureKeyManager.class.getProtectionDomain().getCodeSource().getLocation();
            if (location != null) {
                Path codeLocation = Paths.get(location.toURI());
                // When running from an exploded classes directory the location is a directory, not
                // a file. The method then falls back to user.dir, which is usually the project
                // root in development.
                Path dir = Files.isRegularFile(codeLocation) ? codeLocation.getParent() : null;
                if (dir != null && Files.isDirectory(dir)) {
                    return dir;
                }
            }
        } catch (Exception e) {
            logger.error("[KEYSTORE-PATH-WARN] Could not resolve app dir from jar location: " + e.getMessage());
        }
        // Fallback: current working directory
        return Paths.get(System.getProperty("user.dir", "."));
    }

    /**
     * Checks if the application is running in a heuristic 'production' or packaged environment.
     * Relies on path structure typical of 'jpackage' output and jar usage.
     * 
     * @return true if determined to be a packaged environment, false otherwise (e.g., development).
     */
    private static boolean isProductionEnvironment() {
        // Method 1: Check for typical jpackage runtime/app-image paths
        String javaHome = System.getProperty("java.home", "");
        // Plain substring tests, so any JDK installed under a path containing "runtime" also
        // counts as packaged.
        boolean likelyPackaged = javaHome.contains("runtime") || javaHome.contains("app-image");

        // Method 2: Check for AlMohamy.jar next to the runtime directory
        if (!likelyPackaged) {
            try {
                Path jreDir = Paths.get(javaHome);
                Path parentDir = jreDir.getParent();
                // Looks for a fixed jar name in the directory above java.home, which is where a
                // packaged app image places its runtime.
                if (parentDir != null && Files.exists(parentDir.resolve("AlMohamy.jar"))) {
                    likelyPackaged = true;
                }
            } catch (Exception ignored) {
                // Path operations might fail, ignore and rely on other checks
            }
        }

        // Method 3: Check if running from a JAR file: where this class was loaded from (the class
        // path only when that is unknown). `mvn javafx:run` loads it from target/classes, while its
        // class path ends in a dependency's jar. A plain `java -jar` run during development therefore
        // also refuses to generate keys.
        java.security.CodeSource codeSource = SecureKeyManager.class.getProtectionDomain().getCodeSource();
        String classPath = codeSource != null ? codeSource.getLocation().getPath() : System.getProperty("java.class.path", "");
        boolean runningFromJar = classPath.toLowerCase().endsWith(".jar");

        if (likelyPackaged) {
            logger.info("[ENV-CHECK] Likely running in packaged environment (java.home: " + javaHome + ")");
        }
        // Either signal alone is enough. Development mode requires that neither check matches.
        return likelyPackaged || runningFromJar; // Treat as production if either check is true
    }
}
