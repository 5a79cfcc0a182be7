package com.example.demo.model;

/**
 * Unified Fee Summary Model
 * Represents consolidated financial information for both lawsuits and companies
 */
public class UnifiedFeeSummary {

    // ============================================================
    // ENUMERATION: Record Type
    // ============================================================

    public enum RecordType {
        LAWSUIT("قضية"),
        COMPANY("شركة");

        private final String displayName;

        RecordType(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    // ============================================================
    // FIELDS
    // ============================================================

    // === Record Identification ===
    private RecordType recordType;
    /**
     * equals and hashCode use only recordId and recordType, so a lawsuit and a company with the
     * same id stay distinct in sets and maps.
     */
    private int recordId;
    private String name;
    private String description;

    // === Client Information ===
    private String clientName;
    private int clientId;

    // === External Client Source ===
    private String clientSource; // "موكل مكتب" or "مصدر خارجي"
    private String externalSource; // Free-text field when clientSource = "مصدر خارجي"

    // === Financial Data (Required) ===
    private double totalFees;      // Total fees required
    private double totalExpenses;  // Total expenses incurred
    private double totalPaid;      // Total amount paid by client

    // === Financial Metrics (Calculated) ===
    private double balance;        // CR: Money owed TO client (REFUND SIDE)
    /**
     * balance and due are never both above zero; recalculateDerivedFields sets at least one to
     * 0.0. They have no setters and change only when fees, expenses or paid are set.
     */
    private double due;            // DR: Money owed BY client (PAYMENT SIDE)

    /**
     * vatTotal is stored as given and takes no part in balance, due or the profit figures.
     */
    private double vatTotal;       // Total VAT amount

    // ============================================================
    // CONSTRUCTORS
    // ============================================================

    public UnifiedFeeSummary() {
    }

    /**
     * Financial fields start at 0.0 here and in the no-arg constructor, so a record starts with no
     * fees, no due and no balance until fees or payments are set.
     */
    public UnifiedFeeSummary(RecordType recordType, int recordId, String name,
                             String description, String clientName, int clientId) {
        this.recordType = recordType;
        this.recordId = recordId;
        this.name = name;
        this.description = description;
        this.clientName = clientName;
        this.clientId = clientId;
    }

    // ============================================================
    // GETTERS & SETTERS
    // ============================================================

    public RecordType getRecordType() {
        return recordType;
    }

    public void setRecordType(RecordType recordType) {
        this.recordType = recordType;
    }

    public int getRecordId() {
        return recordId;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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

    // === External Client Source Getters/Setters ===

    public String getClientSource() {
        return clientSource;
    }

    public void setClientSource(String clientSource) {
        this.clientSource = clientSource;
    }

    public String getExternalSource() {
        return externalSource;
    }

    public void setExternalSource(String externalSource) {
        this.externalSource = externalSource;
    }

    /**
     * Get display text for client source in tables
     */
    public String getClientSourceDisplay() {
        // The free-text source is shown only when the client source is the external-source value
        // and the text has something besides whitespace; otherwise the code falls through to the
        // source value itself.
        if ("مصدر خارجي".equals(clientSource) && externalSource != null && !externalSource.trim().isEmpty()) {
            return externalSource;
        }
        // A null or empty client source displays as the office-client value, so rows with no
        // source never show blank.
        return (clientSource != null && !clientSource.isEmpty()) ? clientSource : "موكل مكتب";
    }

    public double getTotalFees() {
        return totalFees;
    }

    public void setTotalFees(double totalFees) {
        this.totalFees = totalFees;
        // Each financial setter recalculates straight away, so setting fees and paid one at a time
        // leaves balance and due matching the latest pair.
        recalculateDerivedFields();
    }

    public double getTotalExpenses() {
        return totalExpenses;
    }

    public void setTotalExpenses(double totalExpenses) {
        this.totalExpenses = totalExpenses;
        // Expenses do not enter the balance or due calculation, but recalculating here keeps every
        // financial setter consistent.
        recalculateDerivedFields();
    }

    public double getTotalPaid() {
        return totalPaid;
    }

    public void setTotalPaid(double totalPaid) {
        this.totalPaid = totalPaid;
        recalculateDerivedFields();
    }

    public double getBalance() {
        return balance;
    }

    public double getDue() {
        return due;
    }

    public double getVatTotal() {
        return vatTotal;
    }

    public void setVatTotal(double vatTotal) {
        this.vatTotal = vatTotal;
    }

    // ============================================================
    // CALCULATED FIELDS
    // ============================================================

    /**
     * Total required from client (same as totalFees in unified view)
     */
    public double getTotalRequired() {
        return totalFees;
    }

    /**
     * Outstanding balance (required - paid)
     */
    public double getRemaining() {
        // A negative result means overpayment. Example: fees 100, paid 130 gives -30.
        return totalFees - totalPaid;
    }

    /**
     * Expected profit (fees - expenses)
     */
    public double getExpectedProfit() {
        return totalFees - totalExpenses;
    }

    /**
     * Actual profit (paid - expenses)
     */
    public double getActualProfit() {
        return totalPaid - totalExpenses;
    }

    // ============================================================
    // RECALCULATION LOGIC
    // ============================================================

    /**
     * Internal method to recalculate balance & due
     * ---------------------------------------------
     * Business logic:
     * - If totalPaid > totalFees (overpaid):
     *     → balance = excess amount
     *     → due = 0 (no money owed by client)
     *
     * - If totalPaid < totalFees (underpaid):
     *     → due = remaining amount
     *     → balance = 0 (no excess to refund)
     *
     * - If totalPaid ≈ totalFees (±0.01):
     *     → balance = 0, due = 0 (exactly settled)
     */
    private void recalculateDerivedFields() {
        // The ±0.01 tolerance absorbs floating-point rounding. Example: fees 100.00, paid 99.995
        // gives remaining 0.005, which counts as settled, so due stays 0.
        double remaining = getRemaining(); // fees - paid

        if (remaining > 0.01) {
            // Client hasn't paid enough → store as DUE
            due = remaining;
            balance = 0.0;
        } else if (remaining < -0.01) {
            // Client overpaid → store excess as BALANCE (refundable)
            due = 0.0;
            // Example: fees 100, paid 120 gives remaining -20, so balance becomes 20 and due 0.
            balance = Math.abs(remaining);
        } else {
            // Exactly settled (within 1 cent tolerance)
            due = 0.0;
            balance = 0.0;
        }
    }

    /**
     * Sets fees, expenses and paid amount, then recalculates derived fields
     */
    public void calculateTotals(double fees, double expenses, double paid) {
        // All three fields are assigned before one recalculation, so balance and due are never
        // computed from a mix of old and new values.
        this.totalFees = fees;
        this.totalExpenses = expenses;
        this.totalPaid = paid;
        recalculateDerivedFields();
    }

    // ============================================================
    // UTILITY METHODS
    // ============================================================

    /**
     * Check if client has outstanding due (owes money)
     */
    public boolean hasOutstandingDue() {
        return due > 0.01;
    }

    /**
     * Check if client has balance (has refundable money)
     */
    public boolean hasBalance() {
        return balance > 0.01;
    }

    /**
     * Check if payment is complete
     */
    public boolean isFullyPaid() {
        // This is true only when neither side exceeds the 1-cent tolerance, so an overpaid record
        // is not reported as fully paid.
        return due <= 0.01 && balance <= 0.01;
    }

    /**
     * Check if no fees have been set
     */
    public boolean hasNoFees() {
        return totalFees <= 0.01;
    }

    /**
     * Get payment status for display
     */
    public String getPaymentStatus() {
        // Order matters: the no-fees check comes first, so a record with fees of 0.01 or less gets
        // that status even if payments produce a balance. Fully paid is tested before balance.
        if (hasNoFees()) return "بدون أتعاب";
        if (isFullyPaid()) return "مكتمل الدفع";
        if (hasBalance()) return "رصيد للعميل";
        return "أتعاب مستحقة";
    }

    /**
     * Get record type display name
     */
    public String getRecordTypeDisplay() {
        // A null record type displays as an empty string rather than failing in tables and in
        // toString.
        return recordType != null ? recordType.getDisplayName() : "";
    }

    @Override
    public String toString() {
        return String.format("%s: %s - %s (%.2f/%.2f)",
                getRecordTypeDisplay(), name, clientName, totalPaid, getTotalRequired());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        UnifiedFeeSummary that = (UnifiedFeeSummary) obj;
        return recordId == that.recordId && recordType == that.recordType;
    }

    @Override
    public int hashCode() {
        // This uses the same two fields as equals, so equal objects always get equal hash codes.
        return 31 * recordId + (recordType != null ? recordType.hashCode() : 0);
    }
}
