/*
 * Mutable bean for one payment on a lawsuit: amount, date, notes and the stage it falls under.
 */
package com.example.demo.model;

import java.time.LocalDate;

/**
 * A payment received on a lawsuit (lawsuit_payments), the lawsuit twin of CompanyPayment.
 */
public class LawsuitPayment {
    private int paymentId;
    private int lawsuitId;
    private double amount;
    private LocalDate paymentDate;
    private String notes;
    /**
     * A primitive int, so a payment that is never given a stage holds 0.
     */
    private int stageId;

    public int getPaymentId() { return paymentId; }
    public void setPaymentId(int paymentId) { this.paymentId = paymentId; }

    public int getLawsuitId() { return lawsuitId; }
    public void setLawsuitId(int lawsuitId) { this.lawsuitId = lawsuitId; }

    /**
     * A double with no sign or range check; the class stores the amount as given.
     */
    public double getAmount() { return amount; }
    public void setAmount(double amount) { this.amount = amount; }

    public LocalDate getPaymentDate() { return paymentDate; }
    public void setPaymentDate(LocalDate paymentDate) { this.paymentDate = paymentDate; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    public void setStageId(int stageId) { this.stageId = stageId; }
}
