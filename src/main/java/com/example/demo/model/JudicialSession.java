/*
 * Records one court session of a lawsuit stage: date and time, role number, decision, the names of
 * court staff, the next session date and the prior decision. An attending lawyer can be given by
 * id alone or by object. setAttendingLawyer copies the id of a non-null lawyer into
 * attendingLawyerId so the two agree. Transient lists of attachments to add and to delete have
 * getters that never return null. toString prints a one-line summary, with N/A for missing dates
 * or time and empty text for missing strings.
 */
package com.example.demo.model;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public class JudicialSession {

    private int id;

    private int lawsuitId;

    private int stageId;

    private LocalDate date;

    private String roleNumber;

    private String decision;

    private String executor;

    private String sessionSecretary;

    private String judge;

    private LocalDate nextSessionDate;

    private String previousSessionDecision;

    private String type;

    private String notes;

    /**
     * Kept separate from date, so a session can have a date with no known time; toString prints
     * N/A for a null time.
     */
    private LocalTime sessionTime;

    /**
     * Integer so that no lawyer can be recorded as null; it can be set without the attendingLawyer
     * object being loaded.
     */
    private Integer attendingLawyerId;
    /**
     * Transient, so serializers that honour the modifier skip the object and keep only
     * attendingLawyerId.
     */
    private transient Lawyer attendingLawyer;

    public JudicialSession() {
    }

    /**
     * None of the constructors sets stageId, so it stays 0. This constructor also leaves id and
     * lawsuitId at 0, and every constructor leaves the fields it does not take as null.
     */
    public JudicialSession(LocalDate date, String roleNumber, String decision) {
        this.date = date;
        this.roleNumber = roleNumber;
        this.decision = decision;
    }

    public JudicialSession(int id, int lawsuitId, LocalDate date, String roleNumber, String decision) {
        this.id = id;
        this.lawsuitId = lawsuitId;
        this.date = date;
        this.roleNumber = roleNumber;
        this.decision = decision;
    }

    public JudicialSession(int id, int lawsuitId, LocalDate date, String roleNumber, String decision,
            String executor, String sessionSecretary, String judge,
            LocalDate nextSessionDate, String previousSessionDecision) {
        this.id = id;
        this.lawsuitId = lawsuitId;
        this.date = date;
        this.roleNumber = roleNumber;
        this.decision = decision;
        this.executor = executor;
        this.sessionSecretary = sessionSecretary;
        this.judge = judge;
        this.nextSessionDate = nextSessionDate;
        this.previousSessionDecision = previousSessionDecision;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public int getLawsuitId() {
        return lawsuitId;
    }

    public void setLawsuitId(int lawsuitId) {
        this.lawsuitId = lawsuitId;
    }

    public int getStageId() {
        return stageId;
    }

    public void setStageId(int stageId) {
        this.stageId = stageId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public LocalDate getDate() {
        return date;
    }

    public void setDate(LocalDate date) {
        this.date = date;
    }

    public String getRoleNumber() {
        return roleNumber;
    }

    public void setRoleNumber(String roleNumber) {
        this.roleNumber = roleNumber;
    }

    public String getDecision() {
        return decision;
    }

    public void setDecision(String decision) {
        this.decision = decision;
    }

    public String getExecutor() {
        return executor;
    }

    public void setExecutor(String executor) {
        this.executor = executor;
    }

    public String getSessionSecretary() {
        return sessionSecretary;
    }

    public void setSessionSecretary(String sessionSecretary) {
        this.sessionSecretary = sessionSecretary;
    }

    public String getJudge() {
        return judge;
    }

    public void setJudge(String judge) {
        this.judge = judge;
    }

    public LocalDate getNextSessionDate() {
        return nextSessionDate;
    }

    public void setNextSessionDate(LocalDate nextSessionDate) {
        this.nextSessionDate = nextSessionDate;
    }

    public String getPreviousSessionDecision() {
        return previousSessionDecision;
    }

    public void setPreviousSessionDecision(String previousSessionDecision) {
        this.previousSessionDecision = previousSessionDecision;
    }

    public LocalTime getSessionTime() {
        return sessionTime;
    }

    public void setSessionTime(LocalTime sessionTime) {
        this.sessionTime = sessionTime;
    }

    @Override
    public String toString() {
        // Builds a new formatter on each call. The pattern yyyy-MM-dd pads month and day to two
        // digits, so dates print in year-month-day order at a fixed width.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        String dateStr = (date != null) ? date.format(formatter) : "N/A";
        String nextDateStr = (nextSessionDate != null) ? nextSessionDate.format(formatter) : "N/A";

        // A null string prints as empty quotes while a null date or time prints N/A, so the two
        // cases look different in logs. stageId, type, notes and the attending lawyer are left out
        // of the summary.
        return "JudicialSession{" +
                "id=" + id +
                ", lawsuitId=" + lawsuitId +
                ", date=" + dateStr +
                ", sessionTime=" + (sessionTime != null ? sessionTime.toString() : "N/A") +
                ", roleNumber='" + (roleNumber != null ? roleNumber : "") + '\'' +
                ", decision='" + (decision != null ? decision : "") + '\'' +
                ", executor='" + (executor != null ? executor : "") + '\'' +
                ", sessionSecretary='" + (sessionSecretary != null ? sessionSecretary : "") + '\'' +
                ", judge='" + (judge != null ? judge : "") + '\'' +
                ", nextSessionDate=" + nextDateStr +
                ", previousSessionDecision='" + (previousSessionDecision != null ? previousSessionDecision : "")
                + '\'' +
                '}';
    }

    public Integer getAttendingLawyerId() {
        return attendingLawyerId;
    }

    public void setAttendingLawyerId(Integer attendingLawyerId) {
        this.attendingLawyerId = attendingLawyerId;
    }

    public Lawyer getAttendingLawyer() {
        return attendingLawyer;
    }

    /**
     * Also keeps the id in step when a lawyer is given, so callers need not call
     * setAttendingLawyerId separately.
     */
    public void setAttendingLawyer(Lawyer attendingLawyer) {
        this.attendingLawyer = attendingLawyer;
        // Passing null clears only the object: attendingLawyerId keeps its earlier value, so
        // getAttendingLawyerId can still return the former id.
        if (attendingLawyer != null) {
            this.attendingLawyerId = attendingLawyer.getId();
        }
    }

    /**
     * The setters below can store null here; the getters replace null with a new empty list.
     */
    private transient List<Attachment> pendingAttachments = new ArrayList<>();
    private transient List<Attachment> pendingDeletedAttachments = new ArrayList<>();

    public List<Attachment> getPendingAttachments() {
        // Returns the stored list itself, so callers add pending attachments straight into this
        // session.
        if (pendingAttachments == null) pendingAttachments = new ArrayList<>();
        return pendingAttachments;
    }

    public void setPendingAttachments(List<Attachment> pendingAttachments) {
        // Keeps the caller's list rather than copying it; a null argument is turned into an empty
        // list on the next get.
        this.pendingAttachments = pendingAttachments;
    }

    public List<Attachment> getPendingDeletedAttachments() {
        if (pendingDeletedAttachments == null) pendingDeletedAttachments = new ArrayList<>();
        // Same null handling as getPendingAttachments, applied to the attachments queued for
        // removal.
        return pendingDeletedAttachments;
    }

    public void setPendingDeletedAttachments(List<Attachment> pendingDeletedAttachments) {
        this.pendingDeletedAttachments = pendingDeletedAttachments;
    }
}
