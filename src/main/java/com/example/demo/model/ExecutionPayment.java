/*
 * Mutable bean for one amount paid under an execution file, with its date, an optional receipt
 * reference, notes and the stored creation time.
 */
package com.example.demo.model;

import java.time.LocalDate;

/**
 * A payment collected under an execution file (execution_payments).
 */
public class ExecutionPayment {
    private int id;
    /**
     * Ties the payment to its execution file by id; nothing here checks that the file exists.
     */
    private int executionFileId;
    private double amount;
    private LocalDate paymentDate;
    /**
     * Free-text reference; the class stores whatever string it is given, null included.
     */
    private String receiptRef;
    private String notes;
    /**
     * SQLite datetime text as stored.
     */
    private String createdAt;

    public void setId(int id) { this.id = id; }

    public int getExecutionFileId() { return executionFileId; }
    public void setExecutionFileId(int executionFileId) { this.executionFileId = executionFileId; }

    /**
     * A double with no sign or range check, so a negative value is stored as given.
     */
    public double getAmount() { return amount; }
    public void setAmount(double amount) { this.amount = amount; }

    public LocalDate getPaymentDate() { return paymentDate; }
    public void setPaymentDate(LocalDate paymentDate) { this.paymentDate = paymentDate; }

    public String getReceiptRef() { return receiptRef; }
    public void setReceiptRef(String receiptRef) { this.receiptRef = receiptRef; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
}
