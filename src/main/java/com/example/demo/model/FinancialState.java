/*
 * Lists five financial states, each with a fixed Arabic label returned by getDisplayName; nothing
 * here orders the states or links them.
 */
package com.example.demo.model;

public enum FinancialState {
    ACTIVE("نشطة"),
    WON("كاسبة"),

    SETTLED("منتهية بالصلح"),
    AGENCY_TERMINATED("وكالة ملغاة"),
    EXECUTION("مرحلة التنفيذ");

    private final String displayName;

    FinancialState(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
