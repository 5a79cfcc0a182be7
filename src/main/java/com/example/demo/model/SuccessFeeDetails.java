/*
 * Holds the success-fee terms of one fee agreement and computes the fee for a collected amount as
 * a percentage clamped to optional bounds.
 */
package com.example.demo.model;

public class SuccessFeeDetails {
    private int agreementId;
    private double successPercentage;
    private double targetCollectionAmount;
    private double actualCollectedAmount;
    private double minApplicable;
    private double maxApplicable;
    private String triggerEvent;

    public int getAgreementId() { return agreementId; }
    public void setAgreementId(int agreementId) { this.agreementId = agreementId; }

    public double getSuccessPercentage() { return successPercentage; }
    public void setSuccessPercentage(double successPercentage) { this.successPercentage = successPercentage; }

    public double getTargetCollectionAmount() { return targetCollectionAmount; }
    public void setTargetCollectionAmount(double targetCollectionAmount) { this.targetCollectionAmount = targetCollectionAmount; }

    public double getActualCollectedAmount() { return actualCollectedAmount; }
    public void setActualCollectedAmount(double actualCollectedAmount) { this.actualCollectedAmount = actualCollectedAmount; }

    public double getMinApplicable() { return minApplicable; }
    public void setMinApplicable(double minApplicable) { this.minApplicable = minApplicable; }

    public double getMaxApplicable() { return maxApplicable; }
    public void setMaxApplicable(double maxApplicable) { this.maxApplicable = maxApplicable; }

    public String getTriggerEvent() { return triggerEvent; }
    public void setTriggerEvent(String triggerEvent) { this.triggerEvent = triggerEvent; }

    public double calculateFee(double amount) {
        // successPercentage is a whole percentage, so 10 means 10%. The fee comes from the amount
        // argument, not from the stored target or actual amounts.
        double fee = amount * (successPercentage / 100.0);
        // A bound of zero or below turns that bound off. For example, 50000 at 10% gives 5000,
        // which a minimum of 6000 raises to 6000 and a maximum of 4000 cuts to 4000.
        if (minApplicable > 0 && fee < minApplicable) {
            fee = minApplicable;
        }
        // The maximum is applied after the minimum, so if both are set with the minimum above the
        // maximum, the result is the maximum.
        if (maxApplicable > 0 && fee > maxApplicable) {
            fee = maxApplicable;
        }
        return fee;
    }
}
