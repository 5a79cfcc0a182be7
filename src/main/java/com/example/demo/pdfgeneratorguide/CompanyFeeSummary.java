/*
 * Holds the fee figures of one company file for an invoice: names, type, currency, and the total
 * and paid amounts. It is a plain bean with no logic.
 */
package com.example.demo.pdfgeneratorguide;

/**
 * Fee totals of one company file for CompanyInvoiceGenerator, the company counterpart of
 * model.LawsuitFeeSummary. No table; a computed summary.
 */
public class CompanyFeeSummary {
    private int companyId;
    private String companyName;
    private String companyType;
    private String clientName;
    /**
     * Currency as free text, printed next to the amounts.
     */
    private String currency;
    /**
     * totalFees and paidFees are kept separately and no remaining balance is stored; with 1000
     * total and 400 paid, anything that needs the 600 still owed must subtract them itself.
     */
    private double totalFees;
    private double paidFees;

    public int getCompanyId() { return companyId; }
    public void setCompanyId(int companyId) { this.companyId = companyId; }

    public String getCompanyName() { return companyName; }
    public void setCompanyName(String companyName) { this.companyName = companyName; }

    public String getCompanyType() { return companyType; }
    public void setCompanyType(String companyType) { this.companyType = companyType; }

    public String getClientName() { return clientName; }
    public void setClientName(String clientName) { this.clientName = clientName; }

    public String getCurrency() { return currency; }
    public void setCurrency(String currency) { this.currency = currency; }

    public double getTotalFees() { return totalFees; }
    public void setTotalFees(double totalFees) { this.totalFees = totalFees; }

    public double getPaidFees() { return paidFees; }
    public void setPaidFees(double paidFees) { this.paidFees = paidFees; }
}
