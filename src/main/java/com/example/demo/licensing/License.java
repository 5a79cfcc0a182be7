package com.example.demo.licensing;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class License {

    private static final Logger logger = LoggerFactory.getLogger(License.class);

    private final String licenseKey;
    private final String deviceFingerprint;
    private final LocalDateTime expirationDate;
    private final boolean isPermanent;

    public License(String licenseKey, String deviceFingerprint, LocalDateTime expirationDate, boolean isPermanent) {
        // Basic argument validation
        if (licenseKey == null || licenseKey.isBlank()) {
            throw new IllegalArgumentException("License key cannot be null or blank.");
        }
        if (deviceFingerprint == null || deviceFingerprint.isBlank()) {
            throw new IllegalArgumentException("Device fingerprint cannot be null or blank.");
        }
        // Invariant: a temporary license always has a date and a permanent one never does; the
        // date is dropped below.
        if (!isPermanent && expirationDate == null) {
            throw new IllegalArgumentException("Temporary license must have a non-null expiration date.");
        }
        if (isPermanent && expirationDate != null) {
            logger.info("[LICENSE-WARN] Permanent license created with an expiration date: " + expirationDate + ". Date will be ignored.");
        }

        this.licenseKey = licenseKey;
        this.deviceFingerprint = deviceFingerprint;
        // Because of this, equals and hashCode treat permanent licenses as equal whatever date was
        // passed in.
        this.expirationDate = isPermanent ? null : expirationDate; // Ensure permanent licenses don't hold a date
        this.isPermanent = isPermanent;
    }

    // --- Getters ---
    public String getLicenseKey() {
        return licenseKey;
    }

    public String getDeviceFingerprint() {
        return deviceFingerprint;
    }

    public LocalDateTime getExpirationDate() {
        return expirationDate; // Will be null for permanent licenses
    }

    public boolean isPermanent() {
        return isPermanent;
    }

    /**
     * Checks if the license is currently valid based on type and expiration
     * date. Assumes device fingerprint check is done separately.
     *
     * @return true if the license is permanent or not yet expired.
     */
    public boolean isValid() {
        if (isPermanent) {
            return true;
        }
        // If not permanent, expirationDate must be non-null (checked in constructor)
        return expirationDate != null && LocalDateTime.now().isBefore(expirationDate);
    }

    /**
     * Calculates the number of days remaining until expiration.
     *
     * @return Days until expiration, -1 if permanent, or 0 if already expired.
     */
    public long getDaysUntilExpiration() {
        if (isPermanent) {
            return -1; // Indicate infinite/no expiration
        }
        if (expirationDate == null) { // Should ideally not happen for non-permanent
            logger.error("[LICENSE-ERROR] Temporary license has null expiration date!");
            return 0; // Treat as expired if date is unexpectedly null
        }
        LocalDateTime now = LocalDateTime.now();
        if (now.isAfter(expirationDate)) {
            return 0; // Already expired
        }
        // toDays truncates, so 23 hours left returns 0, the same value as an expired license; use
        // isValid to tell them apart.
        return Duration.between(now, expirationDate).toDays();
    }

    // --- Utility Methods ---
    @Override
    public String toString() {
        String type = isPermanent ? "Permanent" : "Temporary";
        String expiry = isPermanent ? "Never" : (expirationDate != null ? expirationDate.toString() : "INVALID_DATE");
        return String.format("License[Type: %s, Expires: %s, Fingerprint: %s...]",
                type,
                expiry,
                (deviceFingerprint != null && deviceFingerprint.length() > 8) ? deviceFingerprint.substring(0, 8) : deviceFingerprint); // Show partial fingerprint
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        License license = (License) o;
        // Note: equals uses the final fields
        return isPermanent == license.isPermanent
                && Objects.equals(licenseKey, license.licenseKey)
                && Objects.equals(deviceFingerprint, license.deviceFingerprint)
                && Objects.equals(expirationDate, license.expirationDate);
    }

    @Override
    public int hashCode() {
        // Note: hashCode uses the final fields
        return Objects.hash(licenseKey, deviceFingerprint, expirationDate, isPermanent);
    }
}
