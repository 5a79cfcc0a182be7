/*
 * Plain mutable bean for one collected amount: the lawsuit it belongs to, an optional stage, the
 * date received, the amount and free notes, each read and written through getters and setters.
 */
package com.example.demo.model;

import java.time.LocalDate;

/**
 * An amount collected for a lawsuit (collection_receipts); stageId 0 means no stage.
 */
public class CollectionReceipt {
    private int receiptId;
    private int lawsuitId;
    private int stageId;
    private LocalDate receiptDate;
    /**
     * Stored as a double, so totals summed over many receipts can carry small binary rounding
     * errors.
     */
    private double amount;
    private String notes;

    public void setReceiptId(int receiptId) { this.receiptId = receiptId; }

    public int getLawsuitId() { return lawsuitId; }
    public void setLawsuitId(int lawsuitId) { this.lawsuitId = lawsuitId; }

    public int getStageId() { return stageId; }
    public void setStageId(int stageId) { this.stageId = stageId; }

    public LocalDate getReceiptDate() { return receiptDate; }
    public void setReceiptDate(LocalDate receiptDate) { this.receiptDate = receiptDate; }

    public double getAmount() { return amount; }
    public void setAmount(double amount) { this.amount = amount; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
}
