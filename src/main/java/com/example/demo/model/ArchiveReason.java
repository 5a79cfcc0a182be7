/*
 * Lists the reasons a lawsuit can be archived, each with an Arabic label for display. fromString
 * turns stored or typed text back into a constant, accepting either the constant name or the
 * label.
 */
package com.example.demo.model;

/**
 * أسباب حفظ القضايا (الأرشفة)
 */
public enum ArchiveReason {
    FINISHED("انتهاء الدعوى بحكم قطعي وتنفيذه"),
    SETTLED("الصلح الودي والتراضي"),
    CLIENT_TOOK_FILE("استلام الموكل لملفه وأصول مستنداته"),
    WAIVED("التنازل وترك الخصومة"),
    NO_BENEFIT("عدم الجدوى لتعذر التنفيذ أو إعسار المدين"),
    OTHER("أسباب أخرى");

    private final String displayName;

    ArchiveReason(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public static ArchiveReason fromString(String text) {
        // Blank or null input defaults to FINISHED; otherwise a trimmed, case-insensitive match on
        // the name or label wins, e.g. " settled " gives SETTLED. Any other text gives OTHER.
        if (text == null || text.trim().isEmpty()) return FINISHED;
        for (ArchiveReason r : values()) {
            if (r.name().equalsIgnoreCase(text.trim()) || r.displayName.equalsIgnoreCase(text.trim())) {
                return r;
            }
        }
        return OTHER;
    }
}
