/*
 * Lists the lifecycle states of an execution file, each with an Arabic display label, and maps
 * stored or displayed text back to a state.
 */
package com.example.demo.model;

/**
 * حالة ملف التنفيذ
 */
public enum ExecutionFileStatus {
    UNDER_STUDY("قيد الدراسة"),
    SERVED("تم إعلان السند"),
    OPEN("جاري التنفيذ"),
    SUSPENDED("موقوف بإشكال"),
    CLOSED("مغلق");

    private final String displayName;

    ExecutionFileStatus(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * الحصول على الحالة من النص
     */
    public static ExecutionFileStatus fromString(String text) {
        if (text == null || text.trim().isEmpty()) {
            return UNDER_STUDY;
        }
        // Compares the trimmed text with each constant's name or label, ignoring case, in
        // declaration order. Null, blank or unknown text yields UNDER_STUDY, so bad input never
        // throws.
        for (ExecutionFileStatus status : values()) {
            if (status.name().equalsIgnoreCase(text.trim()) || 
                status.displayName.equalsIgnoreCase(text.trim())) {
                return status;
            }
        }
        return UNDER_STUDY;
    }
}
