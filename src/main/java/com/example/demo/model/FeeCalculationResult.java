/*
 * Carries the outcome of a fee calculation for one agreement: the computed fee, a cost accumulated
 * from hourly work, two cap flags, a message and a list of warnings. The three-argument
 * constructor fills only the id, the type and the fee. Until setters run, both flags stay false,
 * the accumulated cost stays 0.0 and the message stays null.
 */
package com.example.demo.model;

import java.util.ArrayList;
import java.util.List;

public class FeeCalculationResult {
    private int agreementId;
    private FeeAgreementType feeType;
    private double calculatedFee;
    /**
     * Kept apart from calculatedFee so a result can report cost built up so far; results that
     * never set it leave it at 0.0.
     */
    private double hourlyAccumulatedCost;
    /**
     * Two separate flags let a cost be near the cap without exceeding it, matching the isNearCap
     * and isCapExceeded checks in HourlyFeeDetails.
     */
    private boolean capWarning;
    private boolean capExceeded;
    private String message;
    /**
     * Starts as an empty mutable list so addWarning works without setup; after setWarnings(null),
     * the next addWarning throws NullPointerException.
     */
    private List<String> warnings = new ArrayList<>();

    public FeeCalculationResult() {}

    public FeeCalculationResult(int agreementId, FeeAgreementType feeType, double calculatedFee) {
        this.agreementId = agreementId;
        this.feeType = feeType;
        this.calculatedFee = calculatedFee;
    }

    public void addWarning(String warning) {
        warnings.add(warning);
    }

    public int getAgreementId() {
        return agreementId;
    }

    public void setAgreementId(int agreementId) {
        this.agreementId = agreementId;
    }

    public FeeAgreementType getFeeType() {
        return feeType;
    }

    public void setFeeType(FeeAgreementType feeType) {
        this.feeType = feeType;
    }

    public double getCalculatedFee() {
        return calculatedFee;
    }

    public void setCalculatedFee(double calculatedFee) {
        this.calculatedFee = calculatedFee;
    }

    public double getHourlyAccumulatedCost() {
        return hourlyAccumulatedCost;
    }

    public void setHourlyAccumulatedCost(double hourlyAccumulatedCost) {
        this.hourlyAccumulatedCost = hourlyAccumulatedCost;
    }

    public boolean isCapWarning() {
        return capWarning;
    }

    public void setCapWarning(boolean capWarning) {
        this.capWarning = capWarning;
    }

    public boolean isCapExceeded() {
        return capExceeded;
    }

    public void setCapExceeded(boolean capExceeded) {
        this.capExceeded = capExceeded;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Returns the live list rather than a copy, so changes made by a caller show up in this
     * result.
     */
    public List<String> getWarnings() {
        return warnings;
    }

    public void setWarnings(List<String> warnings) {
        this.warnings = warnings;
    }
}
