/*
 * Mutable bean for one payment on a company file: amount, date, method, notes and an optional fee
 * item it is linked to.
 */
package com.example.demo.model;

import java.time.LocalDate;

/**
 * A payment received on a company file (company_payments).
 */
public class CompanyPayment {
    /**
     * A primitive int, so a payment that is never given an id holds 0.
     */
    private int paymentId;
    private int companyId;
    private double amount;
    private LocalDate paymentDate;
    /**
     * Free text, not an enum; the class accepts any string, including null.
     */
    private String paymentMethod;
    /**
     * Boxed: null means the payment is tied to no fee item.
     */
    private Integer linkedFeeItemId;
    private String notes;

    public int getPaymentId() { return paymentId; }
    public void setPaymentId(int paymentId) { this.paymentId = paymentId; }

    public int getCompanyId() { return companyId; }
    public void setCompanyId(int companyId) { this.companyId = companyId; }

    /**
     * Held as a double with no sign or range check here.
     */
    public double getAmount() { return amount; }
    public void setAmount(double amount) { this.amount = amount; }

    public LocalDate getPaymentDate() { return paymentDate; }
    public void setPaymentDate(LocalDate paymentDate) { this.paymentDate = paymentDate; }

    public String getPaymentMethod() { return paymentMethod; }
    public void setPaymentMethod(String paymentMethod) { this.paymentMethod = paymentMethod; }

    public Integer getLinkedFeeItemId() { return linkedFeeItemId; }
    public void setLinkedFeeItemId(Integer linkedFeeItemId) { this.linkedFeeItemId = linkedFeeItemId; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
}
