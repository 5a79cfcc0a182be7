/*
 * Unchecked exception pairing a message with its cause, thrown when every fingerprint method
 * fails.
 */
package com.example.demo.licensing;

class DeviceIdentificationException extends RuntimeException {

    public DeviceIdentificationException(String message, Throwable cause) {
        super(message, cause);
    }
}
