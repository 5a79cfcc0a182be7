/*
 * Aggregates the fees of one lawsuit into totals, paid, remaining and item count, with case and
 * client labels for display. setFeeItems is the recompute path: it stores the list, sets
 * itemsCount, and rebuilds all three totals from the items' amounts and paid flags. setTotalFees
 * and setPaidFees instead keep remainingFees equal to total minus paid. setRemainingFees and
 * setItemsCount write directly without recomputing, so call order decides which value survives.
 * The status checks compare doubles with a 0.01 tolerance, and equality uses only lawsuitId.
 */
package com.example.demo.model;

import java.util.List;

/**
 * Model class representing a summary of fees for a specific lawsuit.
 * This class aggregates fee information and provides calculated totals,
 * payment statistics, and convenience methods for fee management.
 */
public class LawsuitFeeSummary {
    
    private int lawsuitId;
    private String caseNumber;
    private String caseSubject;
    private String caseType;
    private String courtName;
    private String clientName;
    private int clientId;
    private double totalFees;
    private double paidFees;
    private double remainingFees;
    private int itemsCount;
    private String currency;
    /**
     * Held by reference, not copied. Items added to the list later do not change the totals until
     * setFeeItems is called again.
     */
    private List<LawsuitFeeItem> feeItems;
    
    /**
     * Default constructor
     */
    public LawsuitFeeSummary() {
    }
    
    /**
     * Constructor with essential fields
     */
    public LawsuitFeeSummary(int lawsuitId, String caseNumber, String caseSubject, 
                           String clientName, int clientId) {
        this.lawsuitId = lawsuitId;
        this.caseNumber = caseNumber;
        this.caseSubject = caseSubject;
        this.clientName = clientName;
        this.clientId = clientId;
        // These zeros match Java's defaults. currency, caseType, courtName and feeItems stay null.
        this.totalFees = 0.0;
        this.paidFees = 0.0;
        this.remainingFees = 0.0;
        this.itemsCount = 0;
    }
    
    // Getters and Setters
    public int getLawsuitId() {
        return lawsuitId;
    }
    
    public void setLawsuitId(int lawsuitId) {
        this.lawsuitId = lawsuitId;
    }
    
    public String getCaseNumber() {
        return caseNumber;
    }
    
    public void setCaseNumber(String caseNumber) {
        this.caseNumber = caseNumber;
    }
    
    public String getCaseSubject() {
        return caseSubject;
    }
    
    public void setCaseSubject(String caseSubject) {
        this.caseSubject = caseSubject;
    }
    
    public String getCaseType() {
        return caseType;
    }
    
    public void setCaseType(String caseType) {
        this.caseType = caseType;
    }
    
    public String getCourtName() {
        return courtName;
    }
    
    public void setCourtName(String courtName) {
        this.courtName = courtName;
    }
    
    public String getClientName() {
        return clientName;
    }
    
    public void setClientName(String clientName) {
        this.clientName = clientName;
    }
    
    public int getClientId() {
        return clientId;
    }
    
    public void setClientId(int clientId) {
        this.clientId = clientId;
    }
    
    public double getTotalFees() {
        return totalFees;
    }
    
    public void setTotalFees(double totalFees) {
        this.totalFees = totalFees;
        // Keeps remaining equal to total minus paid: a total of 1000 with 400 paid gives 600.
        // Calling setPaidFees before setTotalFees leaves remaining temporarily negative until the
        // total is set.
        updateRemainingFees();
    }
    
    public double getPaidFees() {
        return paidFees;
    }
    
    public void setPaidFees(double paidFees) {
        this.paidFees = paidFees;
        updateRemainingFees();
    }
    
    public double getRemainingFees() {
        return remainingFees;
    }
    
    public void setRemainingFees(double remainingFees) {
        // Written directly; the next setTotalFees, setPaidFees or setFeeItems call overwrites it.
        this.remainingFees = remainingFees;
    }
    
    public int getItemsCount() {
        return itemsCount;
    }
    
    public void setItemsCount(int itemsCount) {
        this.itemsCount = itemsCount;
    }
    
    public String getCurrency() {
        return currency;
    }
    
    public void setCurrency(String currency) {
        this.currency = currency;
    }
    
    public List<LawsuitFeeItem> getFeeItems() {
        return feeItems;
    }
    
    public void setFeeItems(List<LawsuitFeeItem> feeItems) {
        this.feeItems = feeItems;
        // A null list leaves the previous itemsCount and totals untouched. An empty list sets the
        // count to 0 and calculateFeeSummary zeroes the totals.
        if (feeItems != null) {
            this.itemsCount = feeItems.size();
            calculateFeeSummary();
        }
    }
    
    // Utility methods
    
    /**
     * Updates remaining fees based on total and paid fees
     */
    private void updateRemainingFees() {
        this.remainingFees = this.totalFees - this.paidFees;
    }
    
    /**
     * Calculates fee summary from fee items
     */
    private void calculateFeeSummary() {
        if (feeItems == null || feeItems.isEmpty()) {
            this.totalFees = 0.0;
            this.paidFees = 0.0;
            this.remainingFees = 0.0;
            return;
        }
        
        double total = 0.0;
        double paid = 0.0;
        
        // Every item adds to the total whatever its status, cancelled ones included; only items
        // where isPaid is true add to paid. For example, 500 paid, 300 pending and 200 cancelled
        // give total 1000, paid 500 and remaining 500.
        for (LawsuitFeeItem item : feeItems) {
            total += item.getAmount();
            if (item.isPaid()) {
                paid += item.getAmount();
            }
        }
        
        this.totalFees = total;
        this.paidFees = paid;
        this.remainingFees = total - paid;
    }
    
    /**
     * Checks if there are any outstanding fees
     */
    public boolean hasOutstandingFees() {
        // Exact complement of isFullyPaid. A rounding remainder such as 0.005 counts as fully
        // paid, and so does a negative remaining from overpayment.
        return remainingFees > 0.01; // Using small epsilon for floating point comparison
    }
    
    /**
     * Checks if all fees are paid
     */
    public boolean isFullyPaid() {
        return remainingFees <= 0.01;
    }
    
    /**
     * Checks if no fees are assigned to this case
     */
    public boolean hasNoFees() {
        // Totals at or below 0.01, including zero and negatives, count as having no fees.
        return totalFees <= 0.01;
    }
    
    /**
     * Gets formatted case display name
     */
    public String getCaseDisplayName() {
        StringBuilder sb = new StringBuilder();
        // trim is used only to test for blankness; the untrimmed values are appended.
        if (caseNumber != null && !caseNumber.trim().isEmpty()) {
            sb.append(caseNumber);
        }
        if (caseSubject != null && !caseSubject.trim().isEmpty()) {
            if (sb.length() > 0) sb.append(" - ");
            sb.append(caseSubject);
        }
        // caseNumber "A-7" with subject "Rent" gives "A-7 - Rent". With only the subject set it
        // gives "Rent", and with both blank it gives the placeholder.
        return sb.length() > 0 ? sb.toString() : "قضية غير محددة";
    }
    
    /**
     * Gets payment status description
     */
    public String getPaymentStatus() {
        // The no-fees check must come first, because a zero total also has zero remaining and
        // would otherwise report fully paid. After that, paid at or below 0.01 means nothing has
        // been paid and anything more means partial. With a total of 1000, paid 0 gives unpaid and
        // paid 250 gives partial.
        if (hasNoFees()) {
            return "لا توجد أتعاب";
        } else if (isFullyPaid()) {
            return "مكتمل الدفع";
        } else if (paidFees <= 0.01) {
            return "لم يدفع";
        } else {
            return "دفع جزئي";
        }
    }
    
    @Override
    public String toString() {
        // Shows paid over total, each to two decimals, after the case label and client name.
        return String.format("قضية %s - %s (%.2f/%.2f)",
            getCaseDisplayName(),
            clientName != null ? clientName : "غير محدد",
            paidFees,
            totalFees);
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        LawsuitFeeSummary that = (LawsuitFeeSummary) obj;
        // Compares only lawsuitId, which matches hashCode below; summaries of the same lawsuit
        // with different totals are equal.
        return lawsuitId == that.lawsuitId;
    }
    
    @Override
    public int hashCode() {
        return Integer.hashCode(lawsuitId);
    }
}
