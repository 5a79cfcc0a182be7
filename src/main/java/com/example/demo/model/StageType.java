package com.example.demo.model;

import com.example.demo.jurisdiction.JurisdictionManager;

/**
 * Technical enum values with user-friendly default display names.
 */
public enum StageType {
    DISPUTE("النزاع"),
    PRIMARY("درجة الابتدائى"),
    APPEAL("الاستئناف"),
    EXECUTION("التنفيذ"),
    CASSATION("الطعن");

    private final String displayName;

    StageType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        // The shown label comes from JurisdictionManager; the constructor value is only the
        // default and the one fromDisplayName matches against.
        return JurisdictionManager.stageDisplayName(this);
    }

    public String getDefaultDisplayName() {
        return displayName;
    }

    // Static method to convert Arabic text to StageType
    public static StageType fromDisplayName(String displayName) {
        // Null or blank input maps to PRIMARY rather than failing.
        if (displayName == null || displayName.trim().isEmpty()) {
            return PRIMARY; // Default fallback
        }

        // Normalize the input
        String normalized = displayName.trim()
                .replace("أ", "ا")
                .replace("إ", "ا")
                .replace("ئ", "ي")
                .replace("ى", "ي");

        // Try exact match first
        for (StageType type : values()) {
            // Both sides get the same letter folding so spelling variants of alef, hamza-on-ya and
            // alef maqsura compare equal.
            String typeDisplay = type.displayName.trim()
                    .replace("أ", "ا")
                    .replace("إ", "ا")
                    .replace("ئ", "ي")
                    .replace("ى", "ي");

            if (typeDisplay.equals(normalized)) {
                return type;
            }
        }

        // Try contains match
        for (StageType type : values()) {
            String typeDisplay = type.displayName.trim()
                    .replace("أ", "ا")
                    .replace("إ", "ا")
                    .replace("ئ", "ي")
                    .replace("ى", "ي");

            // Substring match in either direction; since values are tried in declaration order,
            // the first enum constant that matches wins.
            if (typeDisplay.contains(normalized) || normalized.contains(typeDisplay)) {
                return type;
            }
        }

        // Handle common variations
        if (normalized.contains("ابتدائي") || normalized.contains("ابتدائى")) {
            return PRIMARY;
        }
        if (normalized.contains("استئناف") || normalized.contains("استيناف")) {
            return APPEAL;
        }
        if (normalized.contains("نزاع")) {
            return DISPUTE;
        }
        if (normalized.contains("تنفيذ")) {
            return EXECUTION;
        }
        if (normalized.contains("طعن") || normalized.contains("تمييز")) {
            return CASSATION;
        }
        if (normalized.contains("نقض") || normalized.contains("تعقيب") || normalized.contains("العليا")) {
            return CASSATION;
        }
        if (normalized.contains("بداية") || normalized.contains("اول درج")) {
            return PRIMARY;
        }

        // Unrecognised text also falls back to PRIMARY, so this method never returns null.
        return PRIMARY; // Default fallback
    }

    // Static method to convert string to StageType
    public static StageType fromString(String value) {
        if (value == null) {
            return PRIMARY; // Default fallback for null
        }

        // Try to find by exact enum name first
        try {
            // Enum names are case-sensitive here; anything that is not an exact constant name
            // falls through to the display-name matching.
            return StageType.valueOf(value);
        } catch (Exception e) {
            // If not found, try display name matching
            return fromDisplayName(value);
        }
    }
}
