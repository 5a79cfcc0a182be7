/*
 * Mutable bean for one audit row of a lawsuit's status change: the statuses before and after, a
 * reason, notes, the actor and when the change happened.
 */
package com.example.demo.model;

/**
 * One lifecycle status change of a lawsuit (lawsuit_status_history); statuses are the names of
 * LawsuitLifecycleStatus and createdAt is the stored SQLite datetime text.
 */
public class LawsuitStatusHistory {
    private int id;
    private int lawsuitId;
    /**
     * Plain strings, not the enum, so a value that names no LawsuitLifecycleStatus constant is
     * still accepted here.
     */
    private String fromStatus;
    private String toStatus;
    private String reason;
    private String notes;
    private String actor;
    /**
     * Kept as text and never parsed in this class.
     */
    private String createdAt;

    public void setId(int id) { this.id = id; }

    public int getLawsuitId() { return lawsuitId; }
    public void setLawsuitId(int lawsuitId) { this.lawsuitId = lawsuitId; }

    public String getFromStatus() { return fromStatus; }
    public void setFromStatus(String fromStatus) { this.fromStatus = fromStatus; }

    public String getToStatus() { return toStatus; }
    public void setToStatus(String toStatus) { this.toStatus = toStatus; }

    public String getReason() { return reason; }
    public void setReason(String reason) { this.reason = reason; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    public String getActor() { return actor; }
    public void setActor(String actor) { this.actor = actor; }

    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
}
