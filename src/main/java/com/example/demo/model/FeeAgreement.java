/*
 * Holds one fee agreement, linked by integer ids to a lawsuit, a company and a client, plus a fee
 * type that says which of five detail objects applies. Each type predicate compares feeType with
 * one enum constant. A caller can therefore pick the matching details getter, for example
 * getHourlyDetails when isHourly is true. Nothing here ties the detail fields to feeType: any of
 * them can be set or left null whatever the type is, so callers must keep the two consistent.
 */
package com.example.demo.model;

import java.time.LocalDate;

public class FeeAgreement {
    private int agreementId;
    private String recordType;
    private int lawsuitId;
    private int companyId;
    private int clientId;
    private FeeAgreementType feeType;
    /**
     * Defaults to the ISO 4217 code for the Egyptian pound; setCurrency can replace it with any
     * string, including null.
     */
    private String currency = "EGP";
    /**
     * A new agreement starts with this status literal, which differs from the literal isActive
     * tests for, so a fresh agreement reports inactive until setStatus changes it.
     */
    private String status = "مسودة";
    private String litigationStage;
    private String notes;
    private LocalDate createdDate;
    private LocalDate updatedDate;

    /**
     * Only the details object matching feeType fits the agreement, but no code here clears the
     * others, so more than one may be non-null at once.
     */
    private FixedFeeDetails fixedDetails;
    private SuccessFeeDetails successDetails;
    private ContingentFeeDetails contingentDetails;
    private HourlyFeeDetails hourlyDetails;
    private RetainerFeeDetails retainerDetails;

    /**
     * The literal is on the left of equals, so a null status gives false instead of throwing.
     */
    public boolean isActive() {
        return "سارية".equals(status);
    }

    /**
     * Each type predicate returns false when feeType is null, since == against an enum constant
     * never matches null.
     */
    public boolean isFixed() {
        return feeType == FeeAgreementType.FIXED;
    }

    public boolean isSuccessPercentage() {
        return feeType == FeeAgreementType.SUCCESS_PERCENTAGE;
    }

    public boolean isContingent() {
        // Contingent here means the CONTINGENT_FIXED constant only; SUCCESS_PERCENTAGE is checked
        // by isSuccessPercentage.
        return feeType == FeeAgreementType.CONTINGENT_FIXED;
    }

    public boolean isHourly() {
        return feeType == FeeAgreementType.HOURLY;
    }

    public boolean isRetainer() {
        return feeType == FeeAgreementType.RETAINER;
    }

    public int getAgreementId() {
        return agreementId;
    }

    public void setAgreementId(int agreementId) {
        this.agreementId = agreementId;
    }

    public String getRecordType() {
        return recordType;
    }

    public void setRecordType(String recordType) {
        this.recordType = recordType;
    }

    public int getLawsuitId() {
        return lawsuitId;
    }

    public void setLawsuitId(int lawsuitId) {
        this.lawsuitId = lawsuitId;
    }

    public int getCompanyId() {
        return companyId;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    public int getClientId() {
        return clientId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public FeeAgreementType getFeeType() {
        return feeType;
    }

    public void setFeeType(FeeAgreementType feeType) {
        this.feeType = feeType;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLitigationStage() {
        return litigationStage;
    }

    public void setLitigationStage(String litigationStage) {
        this.litigationStage = litigationStage;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public LocalDate getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(LocalDate createdDate) {
        this.createdDate = createdDate;
    }

    public LocalDate getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(LocalDate updatedDate) {
        this.updatedDate = updatedDate;
    }

    public FixedFeeDetails getFixedDetails() {
        return fixedDetails;
    }

    public void setFixedDetails(FixedFeeDetails fixedDetails) {
        this.fixedDetails = fixedDetails;
    }

    public SuccessFeeDetails getSuccessDetails() {
        return successDetails;
    }

    public void setSuccessDetails(SuccessFeeDetails successDetails) {
        this.successDetails = successDetails;
    }

    public ContingentFeeDetails getContingentDetails() {
        return contingentDetails;
    }

    public void setContingentDetails(ContingentFeeDetails contingentDetails) {
        this.contingentDetails = contingentDetails;
    }

    public HourlyFeeDetails getHourlyDetails() {
        return hourlyDetails;
    }

    public void setHourlyDetails(HourlyFeeDetails hourlyDetails) {
        this.hourlyDetails = hourlyDetails;
    }

    public RetainerFeeDetails getRetainerDetails() {
        return retainerDetails;
    }

    public void setRetainerDetails(RetainerFeeDetails retainerDetails) {
        this.retainerDetails = retainerDetails;
    }
}
