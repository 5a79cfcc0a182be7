package com.example.demo.licensing;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Base64;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DECRYPTS license keys using AES/GCM.
 */
public class LicenseKeyGenerator {

    private static final Logger logger = LoggerFactory.getLogger(LicenseKeyGenerator.class);
    private static final String ENCRYPTION_ALGORITHM = "AES/GCM/NoPadding";
    /**
     * The first 12 bytes of the decoded key are the IV; the rest is ciphertext plus tag.
     */
    private static final int IV_LENGTH = 12; // IV length for GCM (bytes)
    /**
     * The 128-bit tag means the ciphertext part must carry 16 tag bytes; shorter input fails in
     * doFinal.
     */
    private static final int TAG_LENGTH = 128; // Authentication tag length in bits
    private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME;

    /**
     * Decodes and decrypts the license key to extract license information.
     *
     * @param licenseKey The generated license key string (Base64 encoded).
     * @return A License object.
     * @throws LicenseException If decoding/decryption or data parsing fails.
     */
    public static License decodeLicenseKey(String licenseKey) throws LicenseException {
        if (licenseKey == null || licenseKey.isBlank()) {
            throw new LicenseException("License key cannot be null or empty.", null);
        }
        try {
            // Use SecureKeyManager to get the key for decryption
            SecretKey secretKey = SecureKeyManager.loadOrGenerateKey();
            if (secretKey == null) {
                throw new LicenseException("Failed to load decryption key.", null);
            }

            // Decode the Base64 string
            byte[] combined = Base64.getUrlDecoder().decode(licenseKey);

            // Requires at least one byte after the IV, so a 12-byte key is rejected before the
            // cipher runs.
            if (combined.length <= IV_LENGTH) {
                throw new IllegalArgumentException("Invalid license key length."); // Caught below
            }

            // Extract IV and ciphertext
            byte[] iv = new byte[IV_LENGTH];
            System.arraycopy(combined, 0, iv, 0, iv.length);
            byte[] encrypted = new byte[combined.length - iv.length];
            System.arraycopy(combined, iv.length, encrypted, 0, encrypted.length);

            // Initialize cipher for decryption
            Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
            GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(TAG_LENGTH, iv);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secretKey.getEncoded(), "AES"), gcmParameterSpec);

            // Decrypt
            byte[] decryptedBytes = cipher.doFinal(encrypted);
            String decryptedInfo = new String(decryptedBytes, StandardCharsets.UTF_8);

            // Parse the decrypted info string (pipe separated)
            String[] parts = decryptedInfo.split("\\|", -1);
            if (parts.length != 3) {
                // The decrypted text is written to the log when the part count is wrong.
                logger.error("[LICENSE-DECODE-ERROR] Decrypted data has incorrect number of parts: " + parts.length + " (" + decryptedInfo + ")");
                throw new IllegalArgumentException("Invalid license key format after decryption."); // Caught below
            }

            String fingerprint = parts[0];
            String expirationString = parts[1];
            boolean isPermanent;
            LocalDateTime expirationDate = null;

            try {
                // parseBoolean never throws; anything other than "true" in any case becomes false.
                isPermanent = Boolean.parseBoolean(parts[2]);
            } catch (Exception e) {
                logger.error("[LICENSE-DECODE-ERROR] Failed to parse 'isPermanent' flag: " + parts[2]);
                throw new IllegalArgumentException("Invalid boolean flag in license key.", e); // Caught below
            }

            // For permanent keys the date field is only checked and logged; a mismatch does not
            // reject the key.
            if (isPermanent) {
                // Expected expirationString to be "PERMANENT" here
                if (!"PERMANENT".equals(expirationString)) {
                    logger.info("[LICENSE-DECODE-WARN] Permanent license had unexpected date string: " + expirationString);
                    // We'll proceed assuming isPermanent=true is correct.
                }
                expirationDate = null; // Explicitly null for permanent
            } else {
                // Non-permanent: parse the date string
                if ("PERMANENT".equals(expirationString)) {
                    logger.error("[LICENSE-DECODE-ERROR] Non-permanent license has 'PERMANENT' date string.");
                    throw new IllegalArgumentException("Inconsistent permanent marker in license key."); // Caught below
                }
                try {
                    expirationDate = LocalDateTime.parse(expirationString, dateTimeFormatter);
                } catch (DateTimeParseException e) {
                    logger.error("[LICENSE-DECODE-ERROR] Error parsing expiration date: " + expirationString);
                    // This LicenseException is not an IllegalArgumentException, so it reaches the
                    // final catch and is wrapped again as an unexpected error.
                    throw new LicenseException("Invalid expiration date format in license key.", e);
                }
            }

            // Create the License object
            return new License(licenseKey, fingerprint, expirationDate, isPermanent);

        } catch (IllegalArgumentException e) { // Catch argument/format/parsing errors
            logger.error("[LICENSE-DECODE-ERROR] Invalid license key format or content: " + e.getMessage());
            throw new LicenseException("License key is invalid or corrupted.", e);
        } catch (AEADBadTagException e) {
            logger.error("[LICENSE-DECODE-ERROR] License key decryption failed (tag mismatch - likely tampered or wrong key): " + e.getMessage());
            throw new LicenseException("License key is invalid, tampered, or decryption key mismatch.", e);
        } catch (Exception e) {
            logger.error("[LICENSE-DECODE-ERROR] General license decoding failed: " + e.getMessage());
            throw new LicenseException("Failed to decode license key due to an unexpected error.", e);
        }
    }
}
