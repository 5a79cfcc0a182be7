/*
 * Mutable bean for one trust fund. It holds the kind of record the fund backs, the lawsuit,
 * company and client ids, the amount first placed in it, the amount still left, a status and
 * notes.
 */
package com.example.demo.model;

/**
 * Money held in trust for the expenses of a lawsuit or company file (expense_trust_funds).
 * recordType is "LAWSUIT" or "COMPANY"; lawsuitId and companyId use 0 for none.
 */
public class ExpenseTrustFund {
    private int fundId;
    private String recordType;
    private int lawsuitId;
    private int companyId;
    private int clientId;
    /**
     * initialAmount and remainingAmount are independent fields. The class neither derives one from
     * the other nor keeps remaining at or below initial, so any code that moves money has to set
     * remainingAmount itself.
     */
    private double initialAmount;
    /**
     * There is no floor at zero; a negative remaining amount is stored as given.
     */
    private double remainingAmount;
    /**
     * Starts as the column default, active.
     */
    private String status = "نشط";
    private String notes;

    public int getFundId() { return fundId; }
    public void setFundId(int fundId) { this.fundId = fundId; }

    public String getRecordType() { return recordType; }
    public void setRecordType(String recordType) { this.recordType = recordType; }

    public int getLawsuitId() { return lawsuitId; }
    public void setLawsuitId(int lawsuitId) { this.lawsuitId = lawsuitId; }

    public int getCompanyId() { return companyId; }
    public void setCompanyId(int companyId) { this.companyId = companyId; }

    public int getClientId() { return clientId; }
    public void setClientId(int clientId) { this.clientId = clientId; }

    public double getInitialAmount() { return initialAmount; }
    public void setInitialAmount(double initialAmount) { this.initialAmount = initialAmount; }

    public double getRemainingAmount() { return remainingAmount; }
    public void setRemainingAmount(double remainingAmount) { this.remainingAmount = remainingAmount; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
}
