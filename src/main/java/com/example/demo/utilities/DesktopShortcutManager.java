package com.example.demo.utilities;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for managing desktop shortcut creation on Windows systems.
 * <p>
 * On the first launch (tracked via a flag in {@link AppSettings}),
 * this manager checks whether a desktop shortcut exists. If none is found,
 * it creates one pointing to the application executable (or to javaw with the
 * application JAR) and uses app_icon.ico as the shortcut icon when available.
 * <p>
 * <b>How it works:</b>
 * <ol>
 *   <li>Locates an app_icon.ico file, copying it from the bundled resources
 *       into the data directory if needed</li>
 *   <li>Builds a PowerShell script (UTF-16LE Base64-encoded to avoid quoting
 *       issues) that:
 *       <ul>
 *         <li>Uses {@code Environment.GetFolderPath('Desktop')} to find the
 *             Desktop folder</li>
 *         <li>Creates the .lnk shortcut in the temp folder and copies it to the Desktop</li>
 *         <li>Also copies it to the OneDrive Desktop folder if that differs</li>
 *       </ul>
 *       </li>
 *   <li>Runs the script via powershell.exe and waits for it to finish</li>
 * </ol>
 */
public final class DesktopShortcutManager {

    private static final Logger logger = LoggerFactory.getLogger(DesktopShortcutManager.class);

    /** The shortcut file name on disk */
    private static final String SHORTCUT_NAME = "\u0627\u0644\u0645\u062d\u0627\u0645\u064a.lnk";

    /** The AppSettings key used to track whether the initial check has already been performed */
    private static final String PREF_SHORTCUT_CHECKED = "desktop_shortcut_initial_check_done";

    private DesktopShortcutManager() {
        // Utility class — not meant to be instantiated
    }

    // ── Public API ───────────────────────────────────────────────

    /**
     * Checks whether a desktop shortcut for AlMohamy already exists.
     * <p>
     * Checks both the standard Desktop folder and the OneDrive
     * Desktop folder.
     *
     * @return {@code true} if the shortcut exists, {@code false} otherwise
     */
    public static boolean isShortcutPresent() {
        try {
            Path primaryDesktop = getStandardDesktopPath();
            // Only the user.home Desktop and OneDrive Desktop folders are probed, and any error is
            // logged as not present.
            if (primaryDesktop != null && Files.exists(primaryDesktop.resolve(SHORTCUT_NAME))) {
                return true;
            }
            Path oneDriveDesktop = getOneDriveDesktopPath();
            if (oneDriveDesktop != null && Files.exists(oneDriveDesktop.resolve(SHORTCUT_NAME))) {
                return true;
            }
        } catch (Exception e) {
            logger.warn("[SHORTCUT] Error checking existing shortcut: {}", e.getMessage());
        }
        return false;
    }

    /**
     * Creates a Windows desktop shortcut (.lnk) for the application.
     * <p>
     * The target is chosen in this order: the bundled EXE, the bundled javaw with
     * the JAR, the dev-build EXE, the dev-dist javaw with its JAR, and finally the
     * running JVM's javaw with whichever JAR can be found. The icon is the
     * app_icon.ico file if one was found.
     * <p>
     * The PowerShell script is encoded as UTF-16LE Base64 and passed via
     * {@code -EncodedCommand}. An existing shortcut is overwritten.
     *
     * @return {@code true} if the shortcut was created successfully, {@code false} on any error
     */
    public static boolean createDesktopShortcut() {
        try {
            logger.info("[SHORTCUT] Starting desktop shortcut creation...");

            // The application directory decides every candidate target below, as well as the
            // default working directory.
            Path appDir = resolveAppDirectory();

            // A missing icon is not fatal; a null result leaves IconLocation unset in the script.
            Path iconPath = ensureAppIconFile(appDir);

            String targetPath;
            String arguments = "";
            String workingDir = appDir.toAbsolutePath().toString();

            // Candidate locations for the executable or JAR
            Path exePath = appDir.resolve("AlMohamy.exe");                             // Primary bundled location
            Path bundledJavaw = appDir.resolve("jre").resolve("bin").resolve("javaw.exe");
            Path jarPath = appDir.resolve("AlMohamy.jar");
            Path devJpackageExe = appDir.resolve("target").resolve("jpackage-appimage")
                    .resolve("AlMohamy").resolve("AlMohamy.exe");               // Dev build location
            Path devDistJavaw = appDir.resolve("target").resolve("AlMohamy")
                    .resolve("jre").resolve("bin").resolve("javaw.exe");        // Dev dist location
            Path devDistJar = appDir.resolve("target").resolve("AlMohamy")
                    .resolve("AlMohamy.jar");                                   // Dev dist JAR
            Path devAppImageJar = appDir.resolve("target").resolve("app-image")
                    .resolve("AlMohamy.jar");                                   // Dev app-image JAR

            // Candidates are tried in order of preference; the first one whose files exist decides
            // the target, arguments and working directory.
            if (Files.exists(exePath)) {
                // EXE exists - target it directly
                targetPath = exePath.toAbsolutePath().toString();
            } else if (Files.exists(bundledJavaw) && Files.exists(jarPath)) {
                // Bundled JRE with JAR - target javaw + jar with args, force UTF-8 for Arabic
                targetPath = bundledJavaw.toAbsolutePath().toString();
                // The JAR path is wrapped in double quotes inside the argument string so that
                // spaces in the path survive when the shortcut runs.
                arguments = "-Dfile.encoding=UTF-8 -jar \"" + jarPath.toAbsolutePath().toString() + "\"";
            } else if (Files.exists(devJpackageExe)) {
                // Dev mode: jpackage built EXE
                targetPath = devJpackageExe.toAbsolutePath().toString();
                // The working directory moves to the EXE's own folder so the launcher finds its
                // own files next to it.
                workingDir = devJpackageExe.getParent().toAbsolutePath().toString();
            } else if (Files.exists(devDistJavaw) && Files.exists(devDistJar)) {
                // Dev mode: bundled JRE javaw in dist directory with UTF-8 encoding for Arabic
                targetPath = devDistJavaw.toAbsolutePath().toString();
                arguments = "-Dfile.encoding=UTF-8 -jar \"" + devDistJar.toAbsolutePath().toString() + "\"";
                workingDir = devDistJar.getParent().toAbsolutePath().toString();
            } else {
                // Dev mode: use the JVM's javaw.exe with JAR arguments and UTF-8 encoding for Arabic
                String javaHome = System.getProperty("java.home");
                Path sysJavaw = Paths.get(javaHome, "bin", "javaw.exe");
                // If the running JVM has no javaw.exe, the bare name is stored and left for
                // Windows to find on PATH at launch.
                targetPath = Files.exists(sysJavaw) ? sysJavaw.toAbsolutePath().toString() : "javaw.exe";

                // Find the JAR to pass as argument — check all dev locations
                Path effectiveJar = Files.exists(jarPath) ? jarPath
                        : Files.exists(devDistJar) ? devDistJar
                        : Files.exists(devAppImageJar) ? devAppImageJar : null;
                // With no JAR found, the shortcut starts javaw with no arguments.
                if (effectiveJar != null) {
                    arguments = "-Dfile.encoding=UTF-8 -jar \"" + effectiveJar.toAbsolutePath().toString() + "\"";
                    workingDir = effectiveJar.getParent().toAbsolutePath().toString();
                }
            }

            // Use the .ico file for IconLocation; empty if no .ico was found.
            String iconLocation = (iconPath != null)
                    ? iconPath.toAbsolutePath().toString() + ",0"
                    : "";

            // Build the PowerShell script: create the .lnk in the temp folder,
            // copy it to the Desktop, and also to the OneDrive Desktop if it differs.
            String psScript = String.format(
                "$desktop = [Environment]::GetFolderPath('Desktop');\n" +
                "$tempLnk = [System.IO.Path]::Combine([System.IO.Path]::GetTempPath(), 'AlMohamy_temp.lnk');\n" +
                "$finalLnk = [System.IO.Path]::Combine($desktop, '%s');\n" +
                "$ws = New-Object -ComObject WScript.Shell;\n" +
                // Create shortcut in temp location first
                "$s = $ws.CreateShortcut($tempLnk);\n" +
                "$s.TargetPath = '%s';\n" +
                "$s.Arguments = '%s';\n" +
                "$s.WorkingDirectory = '%s';\n" +
                "if ('%s' -ne '') { $s.IconLocation = '%s'; }\n" +
                "$s.Description = 'AlMohamy - Legal Office Management';\n" +
                "$s.Save();\n" +
                // Move temp .lnk to the actual Desktop
                "[System.IO.File]::Copy($tempLnk, $finalLnk, $true);\n" +
                "[System.IO.File]::Delete($tempLnk);\n" +
                // Also copy to the OneDrive Desktop if it exists and differs
                "$userProfile = [Environment]::GetFolderPath('UserProfile');\n" +
                "$oneDriveDesktop = [System.IO.Path]::Combine($userProfile, 'OneDrive', 'Desktop');\n" +
                "if ((Test-Path $oneDriveDesktop) -and ($oneDriveDesktop -ne $desktop)) {\n" +
                    "    $oneDriveFinal = [System.IO.Path]::Combine($oneDriveDesktop, '%s');\n" +
                    "    [System.IO.File]::Copy($finalLnk, $oneDriveFinal, $true);\n" +
                "}\n",
                SHORTCUT_NAME,
                escapeForPowerShell(targetPath),
                escapeForPowerShell(arguments),
                escapeForPowerShell(workingDir),
                escapeForPowerShell(iconLocation),
                escapeForPowerShell(iconLocation),
                SHORTCUT_NAME
            );

            // -EncodedCommand expects the script as Base64 of its UTF-16LE bytes.
            byte[] utf16Bytes = psScript.getBytes(StandardCharsets.UTF_16LE);
            // -EncodedCommand takes Base64 of UTF-16LE bytes, which keeps the quotes and the
            // non-ASCII shortcut name intact on the command line.
            String base64Script = Base64.getEncoder().encodeToString(utf16Bytes);

            ProcessBuilder pb = new ProcessBuilder(
                "powershell.exe",
                "-NoProfile",
                "-NonInteractive",
                "-ExecutionPolicy", "Bypass",
                "-EncodedCommand", base64Script
            );
            // Merging stderr into stdout means a single stream is read, so a full error pipe
            // cannot block the child process.
            pb.redirectErrorStream(true);

            Process process = pb.start();
            String output;
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                // The output is read fully before waitFor so the child cannot block on a full
                // output buffer.
                output = reader.lines().collect(Collectors.joining("\n"));
            }
            int exitCode = process.waitFor();

            if (exitCode == 0) {
                logger.info("[SHORTCUT] \u2705 Desktop shortcut created successfully!");
                // The first-run flag is set only on success here; ensureDesktopShortcutFirstRun
                // has already set it before calling.
                markInitialCheckDone();
                return true;
            } else {
                logger.error("[SHORTCUT] \u274c PowerShell failed with exit code: {}. Output: {}",
                        exitCode, output);
                return false;
            }

        } catch (Exception e) {
            logger.error("[SHORTCUT] Failed to create desktop shortcut: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Performs the one-time desktop shortcut check and creation on first launch.
     *
     * @return {@code true} if a shortcut was newly created during this call, {@code false} otherwise
     */
    public static boolean ensureDesktopShortcutFirstRun() {
        // Once the flag is set, a deleted shortcut is never recreated automatically.
        if (isInitialCheckDone()) {
            return false;
        }

        // The flag is saved before the attempt, so a failed creation is not retried on later
        // launches.
        markInitialCheckDone();

        if (isShortcutPresent()) {
            return false;
        }

        logger.info("[SHORTCUT] First launch detected without desktop shortcut. Creating one now...");
        return createDesktopShortcut();
    }

    /**
     * Returns {@code true} if the initial desktop-shortcut check has already been
     * performed (reads the application settings).
     */
    public static boolean isInitialCheckDone() {
        // Any stored value other than "true", in any letter case, counts as not done.
        return "true".equalsIgnoreCase(
                AppSettings.getProperty(PREF_SHORTCUT_CHECKED, "false"));
    }

    /**
     * Marks the initial desktop-shortcut check as completed and saves the settings.
     * After this is called, {@link #ensureDesktopShortcutFirstRun()} will be a no-op.
     */
    public static void markInitialCheckDone() {
        AppSettings.setProperty(PREF_SHORTCUT_CHECKED, "true");
        AppSettings.saveSettings();
    }

    // ── Private Helpers ──────────────────────────────────────────

    /**
     * Returns the standard Desktop folder path ({@code user.home/Desktop}).
     */
    private static Path getStandardDesktopPath() {
        String userHome = System.getProperty("user.home");
        if (userHome != null) {
            return Paths.get(userHome, "Desktop");
        }
        return null;
    }

    /**
     * Returns the OneDrive Desktop folder path if it exists.
     */
    private static Path getOneDriveDesktopPath() {
        String userHome = System.getProperty("user.home");
        if (userHome != null) {
            Path p = Paths.get(userHome, "OneDrive", "Desktop");
            if (Files.exists(p)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Resolves the base directory of the application.
     * <p>
     * - When the code source is a file (JAR): the directory containing it.
     * - Otherwise: the current working directory.
     *
     * @return The resolved application directory path
     */
    private static Path resolveAppDirectory() {
        try {
            Path codeSource = Paths.get(DesktopShortcutManager.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI());

            // Only a JAR file gives its parent folder; a classes directory falls through to the
            // working directory.
            if (Files.isRegularFile(codeSource)) {
                // JAR file — return the directory it lives in
                return codeSource.getParent();
            }
        } catch (Exception e) {
            // Fall back to the working directory
        }

        // This falls back to user.dir, or "." if that property is not set.
        return Paths.get(System.getProperty("user.dir", "."));
    }

    /**
     * Locates an {@code app_icon.ico} file for the shortcut.
     * <p>
     * Looks in the app directory, the source tree, the build output and the data
     * directory; if none is found, copies the bundled resource into the data directory.
     *
     * @param appDir The application directory
     * @return Path to the app_icon.ico file, or null if unavailable
     */
    private static Path ensureAppIconFile(Path appDir) {
        try {
            // Check if app_icon.ico already exists in the app directory
            Path localIco = appDir.resolve("app_icon.ico");
            if (Files.exists(localIco)) {
                return localIco;
            }

            // Try dev paths (source tree)
            Path devIco = appDir.resolve("src").resolve("main").resolve("resources")
                    .resolve("com").resolve("example").resolve("demo")
                    .resolve("icons").resolve("app_icon.ico");
            if (Files.exists(devIco)) {
                return devIco;
            }

            // Try the dist directory (after build)
            Path targetBuildIco = appDir.resolve("target").resolve("AlMohamy")
                    .resolve("app_icon.ico");
            if (Files.exists(targetBuildIco)) {
                return targetBuildIco;
            }

            // Try the application data directory
            Path targetIcon = AppPaths.DATA_DIR.resolve("app_icon.ico");
            if (Files.exists(targetIcon)) {
                return targetIcon;
            }

            // Copy from JAR resource
            try (InputStream in = DesktopShortcutManager.class
                    .getResourceAsStream("/com/example/demo/icons/app_icon.ico")) {
                // A null stream means the resource is absent, and the method then returns null.
                if (in != null) {
                    if (targetIcon.getParent() != null && !Files.exists(targetIcon.getParent())) {
                        Files.createDirectories(targetIcon.getParent());
                    }
                    // REPLACE_EXISTING lets a partly written icon from an earlier attempt be
                    // overwritten.
                    Files.copy(in, targetIcon, StandardCopyOption.REPLACE_EXISTING);
                    return targetIcon;
                }
            }
        } catch (Exception e) {
            logger.warn("[SHORTCUT] Could not ensure app_icon.ico: " + e.getMessage());
        }
        return null;
    }

    /**
     * Escapes a string for safe use inside PowerShell single-quoted strings.
     * In PowerShell, single quotes are escaped by doubling them ('').
     *
     * @param input The raw string to escape
     * @return The escaped string safe for use in single-quoted PowerShell strings
     */
    private static String escapeForPowerShell(String input) {
        if (input == null) {
            return "";
        }
        // Doubling single quotes keeps each value inside its single-quoted literal in the script;
        // null becomes an empty string, so the icon check reads it as no icon.
        return input.replace("'", "''");
    }
}
