/*
 * Represents one fee line of a lawsuit, with its amount, date, status string and optional VAT
 * rate. isPaid, isPending and isCancelled compare the status by exact string equality, so any
 * other spelling makes all three false. The no-arg and four-argument constructors default the
 * status to the pending value and itemDate to today. The eight-argument constructor defaults only
 * the status and keeps a null itemDate as given. Equality and hashing use only itemId, so two
 * items still at the default id 0 are equal.
 */
package com.example.demo.model;

import java.time.LocalDate;

/**
 * Model class representing a fee item associated with a lawsuit.
 * This class holds detailed information about individual fee entries including
 * amounts, payment status, dates, and related metadata.
 */
public class LawsuitFeeItem {
    private int itemId;
    private int lawsuitId;
    private int stageId;
    private int clientId;
    private int agreementId;
    /**
     * A field initializer, so every constructor path starts with "FEE". No code here checks or
     * restricts other values.
     */
    private String feeLineType = "FEE";
    private String description;
    /**
     * A plain double, summed as-is by LawsuitFeeSummary; a negative amount is accepted.
     */
    private double amount;
    private LocalDate itemDate;
    private String category;
    private String status; // مستحق، مدفوع، ملغي
    private String notes;
    /**
     * Boxed Double so that null means no rate was set, which is distinct from 0.0. Nothing here
     * applies the rate to amount.
     */
    private Double vatRate; // نسبة ضريبة القيمة المضافة

    /**
     * Default constructor
     */
    public LawsuitFeeItem() {
        this.status = "مستحق";
        this.itemDate = LocalDate.now();
    }

    /**
     * Constructor with essential fields
     */
    public LawsuitFeeItem(int lawsuitId, int clientId, String description, double amount) {
        // this() first sets the pending status and today's date; the given fields are assigned
        // afterwards.
        this();
        this.lawsuitId = lawsuitId;
        this.clientId = clientId;
        this.description = description;
        this.amount = amount;
    }

    /**
     * Constructor with descriptive fields
     */
    public LawsuitFeeItem(int lawsuitId, int clientId, String description, double amount,
            LocalDate itemDate, String category, String status, String notes) {
        this.lawsuitId = lawsuitId;
        this.clientId = clientId;
        this.description = description;
        this.amount = amount;
        this.itemDate = itemDate;
        this.category = category;
        // A null status falls back to the pending value. itemDate is stored as passed, possibly
        // null, because this constructor does not call this().
        this.status = status != null ? status : "مستحق";
        this.notes = notes;
    }

    // Getters and Setters
    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public int getLawsuitId() {
        return lawsuitId;
    }

    public void setLawsuitId(int lawsuitId) {
        this.lawsuitId = lawsuitId;
    }

    public int getStageId() {
        return stageId;
    }

    public void setStageId(int stageId) {
        this.stageId = stageId;
    }

    public int getAgreementId() {
        return agreementId;
    }

    public void setAgreementId(int agreementId) {
        this.agreementId = agreementId;
    }

    public String getFeeLineType() {
        return feeLineType;
    }

    public void setFeeLineType(String feeLineType) {
        this.feeLineType = feeLineType;
    }

    public int getClientId() {
        return clientId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public LocalDate getItemDate() {
        return itemDate;
    }

    public void setItemDate(LocalDate itemDate) {
        this.itemDate = itemDate;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public Double getVatRate() {
        return vatRate;
    }

    public void setVatRate(Double vatRate) {
        this.vatRate = vatRate;
    }

    // Utility methods
    public boolean isPaid() {
        // Putting the constant first means a null status returns false instead of throwing.
        return "مدفوع".equals(status);
    }

    public boolean isPending() {
        return "مستحق".equals(status);
    }

    public boolean isCancelled() {
        return "ملغي".equals(status);
    }

    @Override
    public String toString() {
        // A null description or status prints the "غير محدد" placeholder. The amount is formatted
        // to two decimals in the default locale, so 1500 prints as 1500.00.
        return String.format("بند أتعاب: %s - %.2f (%s)",
                description != null ? description : "غير محدد",
                amount,
                status != null ? status : "غير محدد");
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        LawsuitFeeItem that = (LawsuitFeeItem) obj;
        // Compares only itemId, which keeps equals consistent with hashCode below.
        return itemId == that.itemId;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(itemId);
    }
}
