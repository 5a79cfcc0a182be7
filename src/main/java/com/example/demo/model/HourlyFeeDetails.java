/*
 * Holds an hourly rate and an optional cost cap for one agreement, and answers whether an
 * accumulated cost is near that cap or past it. A cap of zero or less turns both checks off and
 * makes the threshold amount 0.
 */
package com.example.demo.model;

public class HourlyFeeDetails {
    private int agreementId;
    private double hourlyRate;
    private double costCap;
    /**
     * Fraction of the cap at which the near-cap warning starts; with costCap 10000 and the default
     * 0.80, the threshold is 8000 and isNearCap is true from 8000 upward.
     */
    private double capWarningThreshold = 0.80;

    public int getAgreementId() {
        return agreementId;
    }

    public void setAgreementId(int agreementId) {
        this.agreementId = agreementId;
    }

    public double getHourlyRate() {
        return hourlyRate;
    }

    public void setHourlyRate(double hourlyRate) {
        this.hourlyRate = hourlyRate;
    }

    public double getCostCap() {
        return costCap;
    }

    public void setCostCap(double costCap) {
        this.costCap = costCap;
    }

    public double getCapWarningThreshold() {
        return capWarningThreshold;
    }

    public void setCapWarningThreshold(double capWarningThreshold) {
        this.capWarningThreshold = capWarningThreshold;
    }

    public boolean isCapApplicable() {
        return costCap > 0;
    }

    public double getWarningThresholdAmount() {
        return isCapApplicable() ? (costCap * capWarningThreshold) : 0;
    }

    public boolean isNearCap(double accumulatedCost) {
        // Uses >= so a cost exactly at the threshold counts as near. A cost exactly equal to the
        // cap is near but not exceeded, because isCapExceeded uses strict >.
        return isCapApplicable() && accumulatedCost >= getWarningThresholdAmount();
    }

    public boolean isCapExceeded(double accumulatedCost) {
        return isCapApplicable() && accumulatedCost > costCap;
    }
}
