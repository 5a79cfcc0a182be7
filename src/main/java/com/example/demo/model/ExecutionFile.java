/*
 * Describes one execution file that follows a lawsuit into collection of the money owed, as a
 * mutable bean with defaults for obligation type, enforceability basis and status. It owns lists
 * of payments and procedures and carries display-only fields about the related lawsuit and client.
 * Collection progress is derived from claimedAmount and collectedAmount alone. The payments list
 * is not summed here, so collectedAmount changes only through its setter.
 */
package com.example.demo.model;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * ملف التنفيذ - يربط الدعوى بالتحصيل الفعلي للحقوق المالية
 */
public class ExecutionFile {
    private int id;
    private int lawsuitId;
    /**
     * Nullable link to a stage, like judgmentId below; null means no link, unlike the int
     * lawsuitId, which defaults to 0.
     */
    private Integer stageId;
    private Integer judgmentId;
    private String fileNumber;
    private String executionCourt;
    /**
     * These defaults apply to every new instance; the setters can overwrite them with any value,
     * null included.
     */
    private String obligationType = "MONEY";
    private String enforceabilityBasis = "FINAL";
    private LocalDate judgmentDate;
    private LocalDate judgmentServedDate;
    private LocalDate writIssuedDate;
    private double claimedAmount;
    private double collectedAmount;
    /**
     * New files start UNDER_STUDY, the same value ExecutionFileStatus.fromString falls back to for
     * unknown text.
     */
    private ExecutionFileStatus status = ExecutionFileStatus.UNDER_STUDY;
    private LocalDate closedDate;
    private String closeReason;
    private String notes;
    private String createdAt;
    private String updatedAt;
    /**
     * Both lists start empty and the getters return them directly, so callers add to them in
     * place; the setters replace the list object itself and accept null.
     */
    private List<ExecutionPayment> payments = new ArrayList<>();
    private List<ExecutionProcedure> procedures = new ArrayList<>();

    // Fields for display
    private transient String lawsuitCaseNumber;
    /**
     * Like lawsuitCaseNumber above, these are transient, so serialization that honors the modifier
     * leaves them out and they must be set again after loading.
     */
    private transient String lawsuitSubject;
    private transient String clientName;

    public ExecutionFile() {}

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public int getLawsuitId() { return lawsuitId; }
    public void setLawsuitId(int lawsuitId) { this.lawsuitId = lawsuitId; }

    public Integer getStageId() { return stageId; }
    public void setStageId(Integer stageId) { this.stageId = stageId; }

    public Integer getJudgmentId() { return judgmentId; }
    public void setJudgmentId(Integer judgmentId) { this.judgmentId = judgmentId; }

    public String getFileNumber() { return fileNumber; }
    public void setFileNumber(String fileNumber) { this.fileNumber = fileNumber; }

    public String getExecutionCourt() { return executionCourt; }
    public void setExecutionCourt(String executionCourt) { this.executionCourt = executionCourt; }

    public String getObligationType() { return obligationType; }
    public void setObligationType(String obligationType) { this.obligationType = obligationType; }

    public String getEnforceabilityBasis() { return enforceabilityBasis; }
    public void setEnforceabilityBasis(String enforceabilityBasis) { this.enforceabilityBasis = enforceabilityBasis; }

    public LocalDate getJudgmentDate() { return judgmentDate; }
    public void setJudgmentDate(LocalDate judgmentDate) { this.judgmentDate = judgmentDate; }

    public LocalDate getJudgmentServedDate() { return judgmentServedDate; }
    public void setJudgmentServedDate(LocalDate judgmentServedDate) { this.judgmentServedDate = judgmentServedDate; }

    public LocalDate getWritIssuedDate() { return writIssuedDate; }
    public void setWritIssuedDate(LocalDate writIssuedDate) { this.writIssuedDate = writIssuedDate; }

    public double getClaimedAmount() { return claimedAmount; }
    public void setClaimedAmount(double claimedAmount) { this.claimedAmount = claimedAmount; }

    public double getCollectedAmount() { return collectedAmount; }
    public void setCollectedAmount(double collectedAmount) { this.collectedAmount = collectedAmount; }

    public ExecutionFileStatus getStatus() { return status; }
    public void setStatus(ExecutionFileStatus status) { this.status = status; }

    public LocalDate getClosedDate() { return closedDate; }
    public void setClosedDate(LocalDate closedDate) { this.closedDate = closedDate; }

    public String getCloseReason() { return closeReason; }
    public void setCloseReason(String closeReason) { this.closeReason = closeReason; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    public String getCreatedAt() { return createdAt; }
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }

    public String getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(String updatedAt) { this.updatedAt = updatedAt; }

    public List<ExecutionPayment> getPayments() { return payments; }
    public void setPayments(List<ExecutionPayment> payments) { this.payments = payments; }

    public List<ExecutionProcedure> getProcedures() { return procedures; }
    public void setProcedures(List<ExecutionProcedure> procedures) { this.procedures = procedures; }

    public String getLawsuitCaseNumber() { return lawsuitCaseNumber; }
    public void setLawsuitCaseNumber(String lawsuitCaseNumber) { this.lawsuitCaseNumber = lawsuitCaseNumber; }

    public String getLawsuitSubject() { return lawsuitSubject; }
    public void setLawsuitSubject(String lawsuitSubject) { this.lawsuitSubject = lawsuitSubject; }

    public String getClientName() { return clientName; }
    public void setClientName(String clientName) { this.clientName = clientName; }

    /**
     * حساب نسبة التحصيل
     */
    public double getCollectionPercentage() {
        // A zero or negative claim cannot be divided by. Such a file counts as fully collected
        // when anything was collected and as 0 otherwise; for example, claimed 0 with collected 50
        // gives 100.
        if (claimedAmount <= 0) return collectedAmount > 0 ? 100 : 0;
        double pct = (collectedAmount / claimedAmount) * 100;
        // The result is clamped to 0..100. Claimed 1000 with collected 250 gives 25; collected
        // 1500 gives 150, returned as 100; a negative collected amount gives 0.
        return Math.min(100, Math.max(0, pct));
    }

    /**
     * المبلغ المتبقي
     */
    public double getRemainingAmount() {
        // Never negative: claimed 1000 with collected 1200 gives -200, returned as 0, while
        // claimed 1000 with collected 400 gives 600.
        return Math.max(0, claimedAmount - collectedAmount);
    }
}
