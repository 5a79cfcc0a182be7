/*
 * Collects the error and warning messages of one check and reports validity as the flag given at
 * construction combined with an empty error list. Warnings are stored but never affect isValid or
 * the joined error message.
 */
package com.example.demo.utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of a validation: errors make it invalid, warnings never do.
 */
public class ValidationResult {

    private final boolean initiallyValid;
    private final List<String> errors = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();

    public ValidationResult() {
        this(true);
    }

    public ValidationResult(boolean valid) {
        this.initiallyValid = valid;
    }

    /**
     * A null message adds no error, so an instance built with false and null is invalid only
     * through its starting flag.
     */
    public ValidationResult(boolean valid, String message) {
        this(valid);
        if (message != null) {
            errors.add(message);
        }
    }

    public void addError(String error) {
        errors.add(error);
    }

    public void addWarning(String warning) {
        warnings.add(warning);
    }

    public boolean isValid() {
        return initiallyValid && errors.isEmpty();
    }

    public List<String> getErrors() {
        return errors;
    }

    /**
     * Messages are joined with newlines in insertion order; with no errors the result is an empty
     * string.
     */
    public String getErrorMessage() {
        return String.join("\n", errors);
    }
}
