/*
 * Holds the contingent part of a fee agreement as a plain mutable bean: an amount, a free-text
 * success condition, and whether and when it was triggered.
 */
package com.example.demo.model;

import java.time.LocalDate;

/**
 * نموذج تفاصيل الأتعاب المعلقة
 */
public class ContingentFeeDetails {
    private int agreementId;
    private double contingentAmount;
    private String successCondition;
    /**
     * Starts false on a new instance, and nothing here ties it to triggeredDate, so marking the
     * fee as triggered means setting both fields.
     */
    private boolean triggered;
    private LocalDate triggeredDate;

    public ContingentFeeDetails() {}

    public int getAgreementId() { return agreementId; }
    public void setAgreementId(int agreementId) { this.agreementId = agreementId; }

    public double getContingentAmount() { return contingentAmount; }
    public void setContingentAmount(double contingentAmount) { this.contingentAmount = contingentAmount; }

    public String getSuccessCondition() { return successCondition; }
    public void setSuccessCondition(String successCondition) { this.successCondition = successCondition; }

    public boolean isTriggered() { return triggered; }
    public void setTriggered(boolean triggered) { this.triggered = triggered; }

    public LocalDate getTriggeredDate() { return triggeredDate; }
    public void setTriggeredDate(LocalDate triggeredDate) { this.triggeredDate = triggeredDate; }
}
