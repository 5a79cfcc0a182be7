/*
 * Holds one block of worked minutes under an agreement, with optional lawsuit and lawyer links, a
 * date and a billable flag. getDurationHours is its only derived value.
 */
package com.example.demo.model;

import java.time.LocalDate;

/**
 * Time worked under an hourly fee agreement (time_entries). lawsuitId and lawyerId use 0 for none.
 */
public class TimeEntry {
    private int entryId;
    /**
     * The only link that is always present; lawsuitId and lawyerId may be 0.
     */
    private int agreementId;
    private int lawsuitId;
    private int lawyerId;
    private String description;
    /**
     * Whole minutes; hours are derived from this on demand and never stored.
     */
    private int durationMinutes;
    private LocalDate entryDate;
    private boolean billable;

    /**
     * entryId has only a setter, so it can be filled but not read through this class.
     */
    public void setEntryId(int entryId) { this.entryId = entryId; }

    public int getAgreementId() { return agreementId; }
    public void setAgreementId(int agreementId) { this.agreementId = agreementId; }

    public int getLawsuitId() { return lawsuitId; }
    public void setLawsuitId(int lawsuitId) { this.lawsuitId = lawsuitId; }

    public int getLawyerId() { return lawyerId; }
    public void setLawyerId(int lawyerId) { this.lawyerId = lawyerId; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public int getDurationMinutes() { return durationMinutes; }
    public void setDurationMinutes(int durationMinutes) { this.durationMinutes = durationMinutes; }

    /**
     * Duration in hours, e.g. 90 minutes give 1.5.
     */
    public double getDurationHours() {
        // Dividing by 60.0 forces floating division; with 60 the int division would give 0 for 45
        // minutes, while 60.0 gives 0.75.
        return durationMinutes / 60.0;
    }

    public LocalDate getEntryDate() { return entryDate; }
    public void setEntryDate(LocalDate entryDate) { this.entryDate = entryDate; }

    public boolean isBillable() { return billable; }
    public void setBillable(boolean billable) { this.billable = billable; }
}
