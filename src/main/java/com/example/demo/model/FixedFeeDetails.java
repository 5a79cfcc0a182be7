/*
 * Holds the fixed-fee terms of one agreement: the agreement id, a total amount, and the instalment
 * schedule kept as a JSON string that this class stores without parsing.
 */
package com.example.demo.model;

public class FixedFeeDetails {
    private int agreementId;
    private double totalAmount;
    private String installmentsJson;

    public void setAgreementId(int agreementId) { this.agreementId = agreementId; }

    public double getTotalAmount() { return totalAmount; }
    public void setTotalAmount(double totalAmount) { this.totalAmount = totalAmount; }

    public String getInstallmentsJson() { return installmentsJson; }
    public void setInstallmentsJson(String installmentsJson) { this.installmentsJson = installmentsJson; }
}
