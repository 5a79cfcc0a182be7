package com.example.demo.licensing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * يولد بصمة فريدة للجهاز بأسلوبين:

    Mode Stable: بصمة تعتمد على هوية المستخدم + اسم الجهاز + معلومات النظام + الرقم التسلسلي لأقراص النظام والمستخدم.

    Mode Hardware (مستوى مواصفات الهاردوير): يستخدم WMIC (أو PowerShell CIM) لجمع (CPU ID, Motherboard Serial, BIOS Serial).
 * يدعم وضعي "stable" (افتراضي) و "hardware"
 * STABLE MODE (الافتراضي):
 * - يحوّل اسم المستخدم ، اسم الجهاز ، نظام التشغيل ، وغيرها إلى هاش SHA-256.

    النقاط الأساسية للاستخدام:
    لاختيار الوضع استخدم:
    -Dalmohamy.fingerprint.mode=stable
    أو
    -Dalmohamy.fingerprint.mode=hardware
 */


public class DeviceFingerprint {

    private static final Logger logger = LoggerFactory.getLogger(DeviceFingerprint.class);
    private static final int COMMAND_TIMEOUT_MS = 5000; // 5 seconds timeout for commands
    public static final String FINGERPRINT_MODE_PROPERTY = "almohamy.fingerprint.mode";
    // --- الوضع الافتراضي stable ---
    private static final String DEFAULT_FINGERPRINT_MODE = "stable";

    /**
     * The cache pairs with currentMode; both are only touched inside the synchronized generate(),
     * so the fingerprint is recomputed only when the requested mode differs, compared
     * case-insensitively.
     */
    private static String cachedFingerprint = null;
    private static String currentMode = null;

    /**
     * Generates or retrieves the cached device fingerprint. The cached value
     * is reused as long as the requested mode does not change.
     *
     * @return The unique device fingerprint.
     * @throws DeviceIdentificationException if fingerprint generation fails
     * critically.
     */
    public static synchronized String generate() {
        // Read the mode requested via system property
        String requestedMode = System.getProperty(FINGERPRINT_MODE_PROPERTY, DEFAULT_FINGERPRINT_MODE);

        // Check if cached value is valid for the requested mode
        if (cachedFingerprint != null && requestedMode.equalsIgnoreCase(currentMode)) {
            logger.info("[FINGERPRINT] Using cached fingerprint (" + currentMode + "): " + cachedFingerprint);
            return cachedFingerprint;
        }

        // If mode changed or cache is null, regenerate
        if (cachedFingerprint != null && !requestedMode.equalsIgnoreCase(currentMode)) {
            logger.info("[FINGERPRINT] Mode changed from " + currentMode + " to " + requestedMode + ". Regenerating.");
            cachedFingerprint = null; // Clear cache on mode change
        }

        logger.info("=== [FINGERPRINT] Generating device fingerprint (Mode: " + requestedMode + ") ===");
        // currentMode is set before generation, so if generation fails the fallback fingerprint is
        // cached under the requested mode and reused on later calls with that mode.
        currentMode = requestedMode; // Update current mode

        // Any exception here, including from external commands, drops to the fallback; only a
        // failure of the fallback itself (no SHA-256 provider) reaches the caller as
        // DeviceIdentificationException.
        try {
            // Use hardware only if explicitly requested
            if ("hardware".equalsIgnoreCase(requestedMode)) {
                logger.info("[FINGERPRINT] Using hardware-based fingerprint (Legacy/Compatibility)");
                cachedFingerprint = generateHardwareFingerprint();
            } else { // Default to stable
                logger.info("[FINGERPRINT] Using stable fingerprint (Recommended)");
                cachedFingerprint = generateStableFingerprint();
            }

            logger.info("[FINGERPRINT] Generated fingerprint (" + currentMode + "): " + cachedFingerprint);
            return cachedFingerprint;
        } catch (Exception e) { // Catch broader exceptions during generation
            logger.error("[FINGERPRINT-ERROR] Fingerprint generation failed (" + currentMode + "): " + e.getMessage());
            // Provide a more basic fallback identifier in case of failure
            try {
                // Fallback uses simpler properties
                logger.error("[FINGERPRINT] Using emergency fallback fingerprint");
                // The fallback uses a different prefix and fewer inputs, so its hash never matches
                // a stable or hardware fingerprint for the same machine.
                String username = System.getProperty("user.name", "unknown_user");
                String osDetails = System.getProperty("os.name", "unknown_os") + System.getProperty("os.version", "");
                // Even fallback uses hashing for consistency
                cachedFingerprint = hashFingerprint("FALLBACK:" + username + "|" + osDetails);
                logger.error("[FINGERPRINT] Fallback fingerprint generated: " + cachedFingerprint);
                return cachedFingerprint;
            } catch (Exception ex) {
                throw new DeviceIdentificationException("All fingerprinting methods failed, including fallback", ex);
            }
        }
    }

    /**
     * Generates a stable fingerprint based on user, computer, OS, and drive
     * info.  هذا الوضع يقوم على اعتماد هوية النظام الأساسية بدلا من الاعتماد على معرفات القطع.
     */
    public static String generateStableFingerprint() throws NoSuchAlgorithmException {
        logger.info("[FINGERPRINT-STABLE] Generating stable fingerprint...");
        String username = System.getProperty("user.name", "UNKNOWN_USER");
        String computerName = getComputerName();
        String userHome = System.getProperty("user.home", "UNKNOWN_HOME");
        String osName = System.getProperty("os.name", "UNKNOWN_OS");
        String osVersion = System.getProperty("os.version", "UNKNOWN_OS_VER");

        // Get Drive Serials: the system drive and the drive holding the user profile.
        String systemDriveSerial = getDriveSerialNumber(System.getenv("SystemDrive")); // Usually C:
        // Takes the first character of user.home as a drive letter; on a path like "/home/x" this
        // yields "/:", which still works because non-Windows systems return UNKNOWN_NIX_SERIAL
        // before the letter is used.
        String userDriveSerial = getDriveSerialNumber(userHome.substring(0, 1) + ":"); // Drive containing user home


        logger.info("[FINGERPRINT-STABLE] Username: " + username);
        logger.info("[FINGERPRINT-STABLE] Computer name: " + computerName);
        logger.info("[FINGERPRINT-STABLE] OS: " + osName + " " + osVersion);
        logger.info("[FINGERPRINT-STABLE] System drive serial: " + systemDriveSerial);
        logger.info("[FINGERPRINT-STABLE] User drive serial: " + userDriveSerial);


        // Combine stable identifiers
        StringBuilder stableIdBuilder = new StringBuilder();
        // The labels and field order are part of the hashed input; changing any of them changes
        // every stable fingerprint and so invalidates existing device bindings.
        stableIdBuilder.append("SYS_USER:").append(username)
                .append("|MACHINE:").append(computerName)
                .append("|OS:").append(osName).append(osVersion)
                .append("|SYS_DRIVE:").append(systemDriveSerial)
                .append("|USER_DRIVE:").append(userDriveSerial);

        String stableFingerprintRaw = stableIdBuilder.toString();
        logger.info("[FINGERPRINT-STABLE] Raw data: " + stableFingerprintRaw);

        // سيحول هذا النص إلى هاش ثابت (SHA-256)
        String hashedFingerprint = hashFingerprint(stableFingerprintRaw);
        logger.info("[FINGERPRINT-STABLE] Hashed: " + hashedFingerprint);
        return hashedFingerprint;
    }

    // --- HARDWARE MODE FINGERPRINT ---
    private static String generateHardwareFingerprint() throws Exception {
        logger.info("[FINGERPRINT-HW] Generating hardware-based fingerprint...");
        String osName = System.getProperty("os.name", "").toLowerCase();
        logger.info("[FINGERPRINT-HW] OS Name: " + osName);

        // Only attempt WMIC on Windows, otherwise fallback to stable
        boolean isWindows = osName.contains("win");
        if (!isWindows) {
            logger.info("[FINGERPRINT-HW] Non-Windows OS detected. Falling back to stable fingerprint.");
            // Non-Windows hosts always get the stable fingerprint even in hardware mode, so both
            // modes yield the same value there.
            return generateStableFingerprint(); // Fallback for non-Windows
        }

        // Attempt to get identifiers using WMIC
        String cpuId = "UNKNOWN_CPU";
        String motherboardSerial = "UNKNOWN_MB";
        String biosSerial = "UNKNOWN_BIOS";
        // A failure of one query leaves that and the later identifiers at UNKNOWN_*, which the
        // check below turns into a stable fallback.
        try {
            logger.info("[FINGERPRINT-HW] Querying WMIC for hardware identifiers...");
            // Use the helper to handle WMIC/PowerShell fallback
            cpuId = executeHardwareQuery("Win32_Processor", "ProcessorId", "cpu");
            motherboardSerial = executeHardwareQuery("Win32_BaseBoard", "SerialNumber", "baseboard");
            biosSerial = executeHardwareQuery("Win32_BIOS", "SerialNumber", "bios");

        } catch (Exception e) {
            logger.error("[FINGERPRINT-HW-ERROR] WMIC query failed: " + e.getMessage());
            // Remaining UNKNOWN values lead to the stable fallback below.
        }

        logger.info("[FINGERPRINT-HW] Raw CPU ID: " + cpuId);
        logger.info("[FINGERPRINT-HW] Raw MB Serial: " + motherboardSerial);
        logger.info("[FINGERPRINT-HW] Raw BIOS Serial: " + biosSerial);


        // Clean up values (remove common placeholders)
        cpuId = cleanupIdentifier(cpuId);
        motherboardSerial = cleanupIdentifier(motherboardSerial);
        biosSerial = cleanupIdentifier(biosSerial);

        // Basic validation: CPU, Motherboard and BIOS must all be valid
        if (cpuId.startsWith("UNKNOWN") || motherboardSerial.startsWith("UNKNOWN") || biosSerial.startsWith("UNKNOWN")) {
            logger.info("[FINGERPRINT-HW] Incomplete/invalid hardware identifiers. Falling back to stable fingerprint.");
            return generateStableFingerprint();
        }

        // Combine hardware identifiers
        String combinedFingerprint = "HW_CPU:" + cpuId + "|HW_MB:" + motherboardSerial + "|HW_BIOS:" + biosSerial;
        logger.info("[FINGERPRINT-HW] Combined raw: " + combinedFingerprint);

        // Hash the combined string
        String hashedFingerprint = hashFingerprint(combinedFingerprint);
        logger.info("[FINGERPRINT-HW] Hashed: " + hashedFingerprint);
        return hashedFingerprint;
    }


// --- Helper Methods ---

    // Uses environment variables, then InetAddress, to get the computer name.
    private static String getComputerName() {
        String computerName = System.getenv("COMPUTERNAME"); // Windows specific
        if (computerName == null || computerName.isEmpty()) {
            computerName = System.getenv("HOSTNAME"); // Linux/macOS specific
        }
        if (computerName == null || computerName.isEmpty()) {
            try {
                computerName = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) { // UnknownHostException
                // Ignored; falls back to UNKNOWN_COMPUTER
            }
        }
        // Returns an empty string only if InetAddress reports an empty host name; otherwise a null
        // name becomes UNKNOWN_COMPUTER.
        return computerName != null ? computerName : "UNKNOWN_COMPUTER";
    }

    /**
     * Tries to get the serial number for a given drive path (e.g., "C:"). Uses
     * WMIC/PowerShell (Windows) or 'vol' fallback. Returns "UNKNOWN_*_SERIAL"
     * on failure.
     */
    private static String getDriveSerialNumber(String drivePath) {
        if (drivePath == null || drivePath.isEmpty()) {
            return "UNKNOWN_DRIVE_PATH";
        }
        // Extract drive letter
        String driveLetter = drivePath.substring(0, 1);

        String osName = System.getProperty("os.name", "").toLowerCase();
        if (osName.contains("win")) {
            // 1. Try WMIC (Legacy Windows)
            try {
                // Each method gets its own prefix (VSN_, VSN_ hex, VSN_VOL_), so the serial text
                // and the fingerprint can differ depending on which tool answered first.
                String serial = executeWmicCommand("volume", "where", "DriveLetter='" + driveLetter + ":'", "get", "SerialNumber");
                // Validate result
                if (!isEmptyOrInvalid(serial)) {
                    // Clean up potential extra spaces or characters
                    return "VSN_" + cleanupIdentifier(serial); // Prefix volume serial
                }
            } catch (Exception e) {
                logger.info("[FINGERPRINT-STABLE] WMIC unavailable or failed, trying 'vol' command fallback...");
            }

            // 2. Try PowerShell CIM (Modern Windows)
            try {
                String serial = executePowerShellQuery(
                        "Get-CimInstance Win32_Volume | Where-Object { $_.DriveLetter -eq '" + driveLetter + ":' } | Select-Object -ExpandProperty SerialNumber"
                );
                if (!isEmptyOrInvalid(serial)) {
                    // CIM returns decimal serial; convert to Hex to match vol output
                    String hexSerial = decimalToHexSerial(serial);
                    if (hexSerial != null) {
                        return "VSN_" + hexSerial;
                    }
                }
            } catch (Exception e) {
                logger.info("[FINGERPRINT-STABLE] PowerShell CIM unavailable or failed, trying 'vol' command fallback...");
            }

            // 3. Fallback to 'vol' command
            try {
                // vol C: output contains a line like: Volume Serial Number is XXXX-XXXX
                String volSerial = getVolumeSerialFromCmd(driveLetter);
                if (!isEmptyOrInvalid(volSerial)) {
                    return "VSN_VOL_" + volSerial;
                }
            } catch (Exception e) {
                logger.error("[FINGERPRINT-STABLE-ERROR] Could not get drive serial for " + driveLetter + ": " + e.getMessage());
                // Continue to return unknown
            }
            return "UNKNOWN_WIN_SERIAL"; // Fallback if all methods fail

        } else {
            // Drive serial detection is only implemented for Windows.
            return "UNKNOWN_NIX_SERIAL";
        }
    }

    /**
     * Reads the Volume Serial Number using the 'vol' command. Output format can
     * vary slightly by language settings.
     */
    private static String getVolumeSerialFromCmd(String driveLetter) throws Exception {
        String[] cmd = {"cmd.exe", "/c", "vol", driveLetter + ":"};
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        StringBuilder output = new StringBuilder();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Look for English/Arabic phrases
                if (line.toLowerCase().contains("serial number") || line.contains("الرقم التسلسلي")) {
                    // Splitting on "is" can also cut inside words before the serial, so parts[1]
                    // is whatever follows the first "is" or "هو".
                    String[] parts = line.split("is|هو"); // Split by "is" or "هو"
                    if (parts.length > 1) {
                        return parts[1].trim().replace("-", ""); // Remove hyphen if present
                    }
                }
                output.append(line).append(" "); // Append all output for final parsing if needed
            }
        }
        // This wait happens only after the output stream reaches end of file, so the timeout does
        // not bound a process that keeps its output open.
        if (!process.waitFor(COMMAND_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            process.destroyForcibly();
            // Don't throw TimeoutException here, just return null if not found
        }

        // Fallback parsing if the specific line wasn't found
        String fullOutput = output.toString().trim();
        if (fullOutput.contains("-")) {
            // Basic pattern matching for Hex Serial Number (XXXX-XXXX)
            String[] tokens = fullOutput.split("\\s+");
            for (String token : tokens) {
                if (token.matches("[A-Fa-f0-9]{4}-[A-Fa-f0-9]{4}")) { // Simple regex for XXXX-XXXX format
                    return token.replace("-", "");
                }
            }
        }
        return null; // Return null if not found
    }

    /**
     * Executes a hardware query, trying WMIC first, then PowerShell CIM.
     */
    private static String executeHardwareQuery(String className, String property, String wmicAlias) throws Exception {
        try {
            // Try WMIC first
            return executeWmicCommand(wmicAlias, "get", property);
        } catch (Exception e) {
            logger.info("[FINGERPRINT-HW] WMIC failed for " + className + ", trying PowerShell CIM fallback...");
            // Try PowerShell CIM second
            return executePowerShellQuery(
                    "Get-CimInstance " + className + " | Select-Object -ExpandProperty " + property
            );
        }
    }

    /**
     * Executes a PowerShell command and returns the first non-empty line of
     * output.
     */
    private static String executePowerShellQuery(String command) throws Exception {
        String[] fullCommand = {"powershell.exe", "-NoProfile", "-NonInteractive", "-Command", command};
        try {
            logger.info("[FINGERPRINT-CMD] Executing PowerShell: " + command);
            Process process = new ProcessBuilder(fullCommand).redirectErrorStream(true).start();

            StringBuilder result = new StringBuilder();
            try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = output.readLine()) != null) {
                    line = line.trim();
                    if (!line.isEmpty()) {
                        result.append(line);
                        // Stops reading after the first non-blank line; the wait below then limits
                        // how long the remaining output may take.
                        break; // Take the first meaningful line (the serial/ID)
                    }
                }
            }

            if (!process.waitFor(COMMAND_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                throw new TimeoutException("PowerShell command timed out: " + command);
            }

            String resultString = result.toString().trim();
            logger.info("[FINGERPRINT-CMD] PowerShell result: " + (resultString.isEmpty() ? "<empty>" : resultString));
            return resultString;

        } catch (IOException | InterruptedException | TimeoutException e) {
            logger.error("[FINGERPRINT-CMD-ERROR] Failed executing PowerShell command '" + command + "': " + e.getMessage());
            throw e;
        }
    }

    /**
     * Executes a WMIC command and returns the first non-empty line after the
     * header.
     */
    private static String executeWmicCommand(String... commandParts) throws Exception {
        String[] fullCommand = new String[commandParts.length + 1];
        fullCommand[0] = "wmic";
        System.arraycopy(commandParts, 0, fullCommand, 1, commandParts.length);

        try {
            logger.info("[FINGERPRINT-CMD] Executing: " + String.join(" ", fullCommand));
            Process process = new ProcessBuilder(fullCommand).redirectErrorStream(true).start();

            StringBuilder result = new StringBuilder();
            try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                // The first line is treated as the WMIC column header; if WMIC emits a blank line
                // first, the header becomes the result and is stripped by cleanupIdentifier.
                output.readLine(); // Skip header
                while ((line = output.readLine()) != null) {
                    line = line.trim();
                    if (!line.isEmpty()) {
                        result.append(line);
                        break; // Take the first meaningful line
                    }
                }
            }

            if (!process.waitFor(COMMAND_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                throw new TimeoutException("WMIC command timed out: " + String.join(" ", fullCommand));
            }

            // A non-zero exit code is only logged
            int exitCode = process.exitValue();
            if (exitCode != 0) {
                logger.error("[FINGERPRINT-CMD-ERROR] WMIC command exited with code " + exitCode + " for: " + String.join(" ", fullCommand));
            }

            String resultString = result.toString().trim();
            // Assumes at least three command parts; every call in this class passes three or more.
            logger.info("[FINGERPRINT-CMD] Result for [" + commandParts[0] + " " + commandParts[2] + "]: " + (resultString.isEmpty() ? "<empty>" : resultString));
            return resultString;

        } catch (IOException | InterruptedException | TimeoutException e) {
            logger.error("[FINGERPRINT-CMD-ERROR] Failed executing WMIC command '" + String.join(" ", fullCommand) + "': " + e.getMessage());
            throw e;
        }
    }

    /**
     * Cleans up common WMIC output artifacts and invalid values.
     */
    private static String cleanupIdentifier(String value) {
        if (value == null) {
            return "UNKNOWN_NULL";
        }
        value = value.trim();
        if (isEmptyOrInvalid(value)) {
            return "UNKNOWN_INVALID";
        }
        // Remove common WMIC headers if they somehow get included
        value = value.replace("SerialNumber", "")
                .replace("ProcessorId", "")
                .replace(" ", "");

        if (isEmptyOrInvalid(value)) {
            return "UNKNOWN_EMPTY_POST_CLEAN";
        }
        return value;
    }

    /**
     * Converts a decimal serial from CIM to Hex (like 'vol' command)
     */
    private static String decimalToHexSerial(String decimalValue) {
        try {
            long dec = Long.parseLong(decimalValue.trim());
            // %08X zero-pads to 8 digits; values above 32 bits give more digits, and negative
            // values give 16 hex digits of two's complement.
            return String.format("%08X", dec); // Format as 8-digit uppercase Hex
        } catch (NumberFormatException e) {
            logger.error("[FINGERPRINT-STABLE-ERROR] Could not parse volume serial as decimal: " + decimalValue);
            return null;
        }
    }

    /**
     * Checks if a string is null, empty, or contains common placeholder values.
     */
    private static boolean isEmptyOrInvalid(String value) {
        if (value == null || value.isEmpty() || value.equalsIgnoreCase("UNKNOWN")) {
            return true;
        }
        String lowerCaseValue = value.toLowerCase();
        // Substring checks also reject real serials that contain "default" anywhere;
        // single-character values are rejected as too short.
        return lowerCaseValue.contains("tobefilled")
                || lowerCaseValue.equals("none")
                || lowerCaseValue.contains("default")
                || lowerCaseValue.contains("not available")
                || lowerCaseValue.contains("not specified")
                || lowerCaseValue.trim().length() < 2; // Too short to be useful
    }

    /**
     * Hashes the fingerprint string using SHA-256.
     */
    private static String hashFingerprint(String fingerprint) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(fingerprint.getBytes(StandardCharsets.UTF_8));

        // Convert byte array to hex string
        StringBuilder hexString = new StringBuilder(2 * hash.length);
        for (byte b : hash) {
            // Masking with 0xff prevents sign extension, and the zero pad keeps two digits per
            // byte, giving 64 lowercase hex characters.
            String hex = Integer.toHexString(0xff & b);
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }
        return hexString.toString();
    }
}
