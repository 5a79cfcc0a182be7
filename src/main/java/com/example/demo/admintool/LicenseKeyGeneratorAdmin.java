/*
 * Builds an encrypted license key from a device fingerprint plus either an expiry time or a
 * permanent flag. generateLicenseKey validates its inputs, formats them as
 * fingerprint|expiry-or-PERMANENT|flag, encrypts that text with AES-GCM under the key from
 * SecureKeyManager, and returns the random IV followed by the ciphertext as unpadded URL-safe
 * Base64. Any failure after validation is wrapped in a LicenseException.
 */
package com.example.demo.admintool;

import com.example.demo.licensing.LicenseException;
import com.example.demo.licensing.SecureKeyManager;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseKeyGeneratorAdmin {

    private static final Logger logger = LoggerFactory
            .getLogger(LicenseKeyGeneratorAdmin.class);

    private static final String ENCRYPTION_ALGORITHM = "AES/GCM/NoPadding";
    /**
     * The 12-byte IV forms the first 12 bytes of every decoded key.
     */
    private static final int IV_LENGTH = 12;
    /**
     * Given in bits; 128 bits adds a 16-byte tag to the ciphertext.
     */
    private static final int TAG_LENGTH = 128;
    /**
     * The expiry field is written as ISO local date-time text with no zone or offset.
     */
    public static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ISO_LOCAL_DATE_TIME;
    private static final String PERMANENT_MARKER = "PERMANENT";

    /**
     * Generates a license key.
     *
     * @param deviceFingerprint The target device's fingerprint.
     * @param expirationDate    The expiration date (ignored for permanent licenses).
     * @param isPermanent       True if permanent.
     * @return A generated license key string.
     * @throws LicenseException If generation fails.
     */
    public static String generateLicenseKey(String deviceFingerprint, LocalDateTime expirationDate, boolean isPermanent)
            throws LicenseException {
        logger.info("--- Generating License Key ---");
        logger.info("Fingerprint: " + deviceFingerprint);
        logger.info("Permanent: " + isPermanent);
        logger.info("Expiration: " + (isPermanent ? "N/A" : expirationDate));

        if (deviceFingerprint == null || deviceFingerprint.isBlank()) {
            throw new LicenseException("Device fingerprint cannot be empty.", null);
        }
        // The null check comes before isBefore, so a temporary license with no date fails with a
        // message instead of a NullPointerException.
        if (!isPermanent && expirationDate == null) {
            throw new LicenseException("Expiration date cannot be null for temporary licenses.", null);
        }
        // The expiry is compared only with the local clock at generation time.
        if (!isPermanent && expirationDate.isBefore(LocalDateTime.now())) {
            throw new LicenseException("Expiration date cannot be in the past.", null);
        }

        // The fingerprint is trimmed first, so surrounding spaces do not change the key; a
        // permanent key for fingerprint ABC encrypts ABC|PERMANENT|true.
        try {
            // 1. Create structured string
            String licenseInfo = String.format("%s|%s|%b",
                    deviceFingerprint.trim(),
                    isPermanent ? PERMANENT_MARKER : expirationDate.format(DATE_TIME_FORMATTER),
                    isPermanent);
            logger.info("Raw License Info: " + licenseInfo);

            // 2. Encrypt string
            SecretKey key = SecureKeyManager.loadOrGenerateKey();
            // A null key is thrown as a LicenseException inside the try, so the catch below
            // rewraps it with the generic message.
            if (key == null)
                throw new LicenseException("Failed to load encryption key.", null);

            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV per call means the same inputs give a different key each time.
            new SecureRandom().nextBytes(iv);

            Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
            GCMParameterSpec spec = new GCMParameterSpec(TAG_LENGTH, iv);
            // Rewrapping the raw encoded bytes as an AES key spec makes the cipher use those bytes
            // whatever algorithm the loaded key declares.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getEncoded(), "AES"), spec);
            byte[] encrypted = cipher.doFinal(licenseInfo.getBytes(StandardCharsets.UTF_8));

            // 3. Combine IV + encrypted data, then Base64 encode
            byte[] combined = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, combined, 0, iv.length);
            System.arraycopy(encrypted, 0, combined, iv.length, encrypted.length);
            // Length is 12 IV bytes + plaintext + 16 tag bytes; ABC|PERMANENT|true is 18 bytes,
            // giving 46 bytes and 62 Base64 characters without padding.
            String generatedKey = Base64.getUrlEncoder().withoutPadding().encodeToString(combined);
            logger.info("Generated Key: [redacted, length " + generatedKey.length() + "]");
            logger.info("--- Generation Complete ---");
            return generatedKey;

        } catch (Exception e) {
            // Every exception, including a LicenseException thrown inside the try, is rewrapped
            // with one generic message and kept as the cause.
            logger.error("License generation failed: " + e.getMessage());
            throw new LicenseException("License generation failed due to an unexpected error.", e);
        }
    }
}
