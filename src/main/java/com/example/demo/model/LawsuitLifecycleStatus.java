/*
 * Lifecycle states with Arabic labels. fromString trims the text, then matches it
 * case-insensitively against either a constant's name or its label, so " suspended " gives
 * SUSPENDED. Null, blank or unmatched input returns ACTIVE, so fromString never returns null.
 */
package com.example.demo.model;

public enum LawsuitLifecycleStatus {
    ACTIVE("متداولة"), SUSPENDED("موقوفة / معلقة"), ARCHIVED("محفوظة بالأرشيف");

    private final String displayName;

    LawsuitLifecycleStatus(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public static LawsuitLifecycleStatus fromString(String text) {
        if (text == null || text.trim().isEmpty()) return ACTIVE;
        for (LawsuitLifecycleStatus status : values()) {
            if (status.name().equalsIgnoreCase(text.trim()) || 
                status.displayName.equalsIgnoreCase(text.trim())) {
                return status;
            }
        }
        return ACTIVE;
    }
}
