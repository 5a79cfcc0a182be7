/*
 * Records a fee awarded in a judgment for a lawsuit stage and tracks how much of it has been
 * collected. The remaining amount and the fully-collected check are computed from amount and
 * collectedAmount each time they are called. collectionStatus and disposalType start with fixed
 * default strings, and nothing here updates them when the collected amount changes.
 */
package com.example.demo.model;

import java.time.LocalDate;

public class AwardedFee {
    private int awardedFeeId;
    private int lawsuitId;
    private int judgmentId; // Link to judgment
    private int stageId;
    private double amount;
    private LocalDate awardedDate;
    private String collectionStatus = "مستحقة";
    private double collectedAmount;
    private String disposalType = "OFFICE";
    private String notes;

    public double getRemainingAmount() {
        // Goes negative when more than the award has been collected, e.g. amount 1000 and
        // collected 1200 gives -200.
        return amount - collectedAmount;
    }

    public boolean isFullyCollected() {
        // Tolerates rounding up to one hundredth, e.g. 1000 minus 999.995 gives 0.005, which
        // counts as fully collected; over-collection also counts.
        return getRemainingAmount() <= 0.01;
    }

    public int getAwardedFeeId() { return awardedFeeId; }
    public void setAwardedFeeId(int awardedFeeId) { this.awardedFeeId = awardedFeeId; }
    public int getLawsuitId() { return lawsuitId; }
    public void setLawsuitId(int lawsuitId) { this.lawsuitId = lawsuitId; }
    public int getJudgmentId() { return judgmentId; }
    public void setJudgmentId(int judgmentId) { this.judgmentId = judgmentId; }
    public int getStageId() { return stageId; }
    public void setStageId(int stageId) { this.stageId = stageId; }
    public double getAmount() { return amount; }
    public void setAmount(double amount) { this.amount = amount; }
    public LocalDate getAwardedDate() { return awardedDate; }
    public void setAwardedDate(LocalDate awardedDate) { this.awardedDate = awardedDate; }
    public String getCollectionStatus() { return collectionStatus; }
    public void setCollectionStatus(String collectionStatus) { this.collectionStatus = collectionStatus; }
    public double getCollectedAmount() { return collectedAmount; }
    public void setCollectedAmount(double collectedAmount) { this.collectedAmount = collectedAmount; }
    public String getDisposalType() { return disposalType; }
    public void setDisposalType(String disposalType) { this.disposalType = disposalType; }
    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
}
