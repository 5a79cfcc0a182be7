package com.example.demo.licensing;

// Custom exception for licensing errors
public class LicenseException extends Exception {
    /**
     * Callers may pass a null cause when no underlying exception exists.
     */
    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
