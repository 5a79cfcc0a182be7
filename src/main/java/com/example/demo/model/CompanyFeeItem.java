/*
 * Mutable bean for one fee charged on a company file, holding the company and client it concerns,
 * a description, an amount, a date, status text and notes.
 */
package com.example.demo.model;

import java.time.LocalDate;

/**
 * A fee line of a company file (company_fee_items), the company twin of LawsuitFeeItem.
 */
public class CompanyFeeItem {
    private int itemId;
    private int companyId;
    /**
     * Stored next to companyId, so each item names both the company file and the client; nothing
     * here checks that the two agree.
     */
    private int clientId;
    private String description;
    private double amount;
    private LocalDate itemDate;
    /**
     * Free text rather than an enum: any string can be set, and only the constructor supplies the
     * default due status.
     */
    private String status;
    private String notes;

    public CompanyFeeItem() {
        // Starts as due, like LawsuitFeeItem, so an item rebuilt for editing keeps that status.
        this.status = "مستحق";
    }

    public int getItemId() { return itemId; }
    public void setItemId(int itemId) { this.itemId = itemId; }

    public int getCompanyId() { return companyId; }
    public void setCompanyId(int companyId) { this.companyId = companyId; }

    public int getClientId() { return clientId; }
    public void setClientId(int clientId) { this.clientId = clientId; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public double getAmount() { return amount; }
    public void setAmount(double amount) { this.amount = amount; }

    public LocalDate getItemDate() { return itemDate; }
    public void setItemDate(LocalDate itemDate) { this.itemDate = itemDate; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
}
