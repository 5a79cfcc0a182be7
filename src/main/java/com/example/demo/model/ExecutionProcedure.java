/*
 * Represents one execution procedure or request within a lawsuit stage, as a mutable bean with
 * defaults for execution type and grace period. Besides its stored fields it keeps transient
 * lists: one for attached files and two for attachments pending addition or deletion. Identity for
 * equals and hashCode rests on the id alone, and an id of 0 never counts as a match between
 * distinct instances.
 */
package com.example.demo.model;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ExecutionProcedure {
    private int id;
    private int lawsuitId;
    private int stageId;
    private String procedureType;
    private String submissionMethod;
    private LocalDate requestDate; // تاريخ الطلب
    private LocalDate decisionDate; // تاريخ القرار
    private String status;
    private String resultSummary;
    private String rulingText;
    private String attachmentsFolder;

    /**
     * Defaults to REQUEST. getExecutionType also returns REQUEST when this field is set to null,
     * so readers never see null.
     */
    private String executionType = "REQUEST";
    private String circularNumber; // رقم التعميم
    private String executionOfficer; // مأمور التنفيذ
    /**
     * New instances get 15 days. The long constructor does not touch this field or the other
     * fields in this group, so they keep their defaults.
     */
    private int gracePeriodDays = 15; // مدة المهلة
    /**
     * Nullable reference to a related execution request; null means there is no link.
     */
    private Integer requestId; // معرف طلب التنفيذ المرتبط

    /**
     * Transient, so serialization that honors the modifier skips it. It starts empty, but the long
     * constructor and the setter store whatever list they are given, null included.
     */
    private transient List<File> attachments = new ArrayList<>();

    public ExecutionProcedure() {
    }

    /**
     * Stores each argument by reference. stageId stays 0, and executionType, circularNumber,
     * executionOfficer, gracePeriodDays and requestId keep their field defaults, so set them
     * afterwards where needed.
     */
    public ExecutionProcedure(int id, int lawsuitId, String procedureType, String submissionMethod,
            LocalDate requestDate, LocalDate decisionDate, String status, String resultSummary,
            String rulingText, String attachmentsFolder, List<File> attachments) {
        this.id = id;
        this.lawsuitId = lawsuitId;
        this.procedureType = procedureType;
        this.submissionMethod = submissionMethod;
        this.requestDate = requestDate;
        this.decisionDate = decisionDate;
        this.status = status;
        this.resultSummary = resultSummary;
        this.rulingText = rulingText;
        this.attachmentsFolder = attachmentsFolder;
        this.attachments = attachments;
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

    public String getProcedureType() {
        return procedureType;
    }

    public void setProcedureType(String procedureType) {
        this.procedureType = procedureType;
    }

    public String getSubmissionMethod() {
        return submissionMethod;
    }

    public void setSubmissionMethod(String submissionMethod) {
        this.submissionMethod = submissionMethod;
    }

    public LocalDate getRequestDate() {
        return requestDate;
    }

    public void setRequestDate(LocalDate requestDate) {
        this.requestDate = requestDate;
    }

    public LocalDate getDecisionDate() {
        return decisionDate;
    }

    public void setDecisionDate(LocalDate decisionDate) {
        this.decisionDate = decisionDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getResultSummary() {
        return resultSummary;
    }

    public void setResultSummary(String resultSummary) {
        this.resultSummary = resultSummary;
    }

    public List<File> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<File> attachments) {
        this.attachments = attachments;
    }

    public String getRulingText() {
        return rulingText;
    }

    public void setRulingText(String rulingText) {
        this.rulingText = rulingText;
    }

    public String getAttachmentsFolder() {
        return attachmentsFolder;
    }

    public void setAttachmentsFolder(String attachmentsFolder) {
        this.attachmentsFolder = attachmentsFolder;
    }

    public String getExecutionType() {
        return executionType != null ? executionType : "REQUEST";
    }

    public void setExecutionType(String executionType) {
        this.executionType = executionType;
    }

    public String getCircularNumber() {
        return circularNumber;
    }

    public void setCircularNumber(String circularNumber) {
        this.circularNumber = circularNumber;
    }

    public String getExecutionOfficer() {
        return executionOfficer;
    }

    public void setExecutionOfficer(String executionOfficer) {
        this.executionOfficer = executionOfficer;
    }

    public int getGracePeriodDays() {
        return gracePeriodDays;
    }

    public void setGracePeriodDays(int gracePeriodDays) {
        this.gracePeriodDays = gracePeriodDays;
    }

    public Integer getRequestId() {
        return requestId;
    }

    public void setRequestId(Integer requestId) {
        this.requestId = requestId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ExecutionProcedure that = (ExecutionProcedure) o;
        // Two distinct instances are equal only when they share a nonzero id. Two procedures that
        // both have id 0 are never equal, so list.remove or a set lookup matches only the same
        // instance.
        return id == that.id && id != 0;
    }

    @Override
    public int hashCode() {
        // Hashes only the id, which agrees with equals because equal instances share an id;
        // instances with id 0 share a hash but stay unequal.
        return Objects.hash(id);
    }

    // Pending attachment changes
    private transient List<Attachment> pendingAttachments = new ArrayList<>();
    /**
     * Both pending lists are transient and start empty, so serialization that honors the modifier
     * leaves them out.
     */
    private transient List<Attachment> pendingDeletedAttachments = new ArrayList<>();

    public List<Attachment> getPendingAttachments() {
        // Recreates the list when the setter or any construction path that skips field
        // initializers left it null. Callers can then add to the result without a null check, and
        // later calls return that same list.
        if (pendingAttachments == null)
            pendingAttachments = new ArrayList<>();
        return pendingAttachments;
    }

    public void setPendingAttachments(List<Attachment> pendingAttachments) {
        this.pendingAttachments = pendingAttachments;
    }

    public List<Attachment> getPendingDeletedAttachments() {
        // Applies the same lazy fallback as getPendingAttachments to the deletion list.
        if (pendingDeletedAttachments == null)
            pendingDeletedAttachments = new ArrayList<>();
        return pendingDeletedAttachments;
    }

    public void setPendingDeletedAttachments(List<Attachment> pendingDeletedAttachments) {
        this.pendingDeletedAttachments = pendingDeletedAttachments;
    }
}
