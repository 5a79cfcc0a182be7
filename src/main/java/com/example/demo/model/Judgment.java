/*
 * Records one court judgment for a lawsuit and stage, with case number and year, authority, dates,
 * appeal data, verdict text and an attachment path. It also carries work not yet applied: an
 * awarded fee, plus lists of attachments to add and to delete. All three are transient fields, so
 * serializers that honour the modifier skip them. The attachment getters replace a null list with
 * a new empty one, so callers can add to the result without checking first.
 */
package com.example.demo.model;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class Judgment {
    private int id;
    private int lawsuitId;
    private int stageId;
    private String caseNumber;
    private String caseYear;
    private String authorityName;
    private String stage;
    private String type;
    private LocalDate judgmentDate;
    private LocalDate receptionDate;
    /**
     * Integer rather than int, so an unknown duration stays null. appealDeadline is stored on its
     * own; nothing here derives it from receptionDate and this duration.
     */
    private Integer appealDuration;
    private LocalDate appealDeadline;
    private String verdictText;
    private String attachmentPath;
    private LocalDate createdDate;
    private LocalDate updatedDate;

    private String clientName;
    /**
     * Transient, so serializers that honour the modifier skip it and a rebuilt Judgment has it
     * null.
     */
    private transient AwardedFee pendingAwardedFee;

    public Judgment() {
    }

    /**
     * Leaves stageId at 0 and caseNumber, receptionDate, appealDuration, appealDeadline and the
     * other fields not passed as null.
     */
    public Judgment(int id, int lawsuitId, String stage, String type, LocalDate judgmentDate, String verdictText) {
        this.id = id;
        this.lawsuitId = lawsuitId;
        this.stage = stage;
        this.type = type;
        this.judgmentDate = judgmentDate;
        this.verdictText = verdictText;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public String getCaseNumber() {
        return caseNumber;
    }

    public void setCaseNumber(String caseNumber) {
        this.caseNumber = caseNumber;
    }

    public String getCaseYear() {
        return caseYear;
    }

    public void setCaseYear(String caseYear) {
        this.caseYear = caseYear;
    }

    public String getAuthorityName() {
        return authorityName;
    }

    public void setAuthorityName(String authorityName) {
        this.authorityName = authorityName;
    }

    public String getStage() {
        return stage;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public LocalDate getJudgmentDate() {
        return judgmentDate;
    }

    public void setJudgmentDate(LocalDate judgmentDate) {
        this.judgmentDate = judgmentDate;
    }

    public LocalDate getReceptionDate() {
        return receptionDate;
    }

    public void setReceptionDate(LocalDate receptionDate) {
        this.receptionDate = receptionDate;
    }

    public Integer getAppealDuration() {
        return appealDuration;
    }

    public void setAppealDuration(Integer appealDuration) {
        this.appealDuration = appealDuration;
    }

    public LocalDate getAppealDeadline() {
        return appealDeadline;
    }

    public void setAppealDeadline(LocalDate appealDeadline) {
        this.appealDeadline = appealDeadline;
    }

    public String getVerdictText() {
        return verdictText;
    }

    public void setVerdictText(String verdictText) {
        this.verdictText = verdictText;
    }

    public String getAttachmentPath() {
        return attachmentPath;
    }

    public void setAttachmentPath(String attachmentPath) {
        this.attachmentPath = attachmentPath;
    }

    public LocalDate getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(LocalDate createdDate) {
        this.createdDate = createdDate;
    }

    public LocalDate getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(LocalDate updatedDate) {
        this.updatedDate = updatedDate;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public AwardedFee getPendingAwardedFee() {
        return pendingAwardedFee;
    }

    public void setPendingAwardedFee(AwardedFee pendingAwardedFee) {
        this.pendingAwardedFee = pendingAwardedFee;
    }

    /**
     * The setters below can store null here; the getters turn null into a new empty list.
     */
    private transient List<Attachment> pendingAttachments = new ArrayList<>();
    private transient List<Attachment> pendingDeletedAttachments = new ArrayList<>();

    public List<Attachment> getPendingAttachments() {
        // Replacing null on demand means this getter never returns null. It returns the stored
        // list itself, so a caller's additions become this judgment's pending attachments.
        if (pendingAttachments == null) pendingAttachments = new ArrayList<>();
        return pendingAttachments;
    }

    /**
     * Stores the caller's list as is, so later changes to that list show through
     * getPendingAttachments.
     */
    public void setPendingAttachments(List<Attachment> pendingAttachments) {
        this.pendingAttachments = pendingAttachments;
    }

    public List<Attachment> getPendingDeletedAttachments() {
        // Same null handling as getPendingAttachments, applied to the attachments queued for
        // removal.
        if (pendingDeletedAttachments == null) pendingDeletedAttachments = new ArrayList<>();
        return pendingDeletedAttachments;
    }

    public void setPendingDeletedAttachments(List<Attachment> pendingDeletedAttachments) {
        this.pendingDeletedAttachments = pendingDeletedAttachments;
    }
}
