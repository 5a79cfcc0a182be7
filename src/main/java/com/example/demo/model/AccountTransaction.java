/*
 * Holds one row of a unified account statement: a dated, typed entry with a required amount and a
 * paid amount, plus running due and balance figures. No method here computes the due or balance;
 * callers set them through their setters after building the row. The 0.01 threshold used by the
 * check and format methods treats amounts at or below one hundredth, including negatives, as zero.
 */
package com.example.demo.model;

import java.time.LocalDate;

/**
 * فئة تمثل حركة في كشف الحساب الموحد
 */
public class AccountTransaction {
    
    private LocalDate date;
    private TransactionType type;
    private String description;
    private double requiredAmount;      // المطلوب المستحق (للأتعاب والمصروفات)
    private double paidAmount;          // المدفوع (للدفعات)
    /**
     * Left at 0 by both constructors until a caller sets it.
     */
    private double currentDue;          // المطلوب المتبقي
    private double currentBalance;      // الرصيد (موجب=مديونية، سالب=دفع زائد)
    private int id;
    
    // أنواع الحركات
    public enum TransactionType {
        FEE_ITEM("بند أتعاب"),
        EXPENSE("مصروف"),
        PAYMENT("دفعة");
        
        private final String displayName;
        
        TransactionType(String displayName) {
            this.displayName = displayName;
        }
        
        public String getDisplayName() {
            return displayName;
        }
    }
    
    // Constructors
    public AccountTransaction() {}
    
    /**
     * Leaves currentDue, currentBalance and id at zero, so a new row shows "0.00" due and balance
     * until they are set.
     */
    public AccountTransaction(LocalDate date, TransactionType type, String description, 
                            double requiredAmount, double paidAmount) {
        this.date = date;
        this.type = type;
        this.description = description;
        this.requiredAmount = requiredAmount;
        this.paidAmount = paidAmount;
    }
    
    // Getters and Setters
    public LocalDate getDate() { return date; }
    public void setDate(LocalDate date) { this.date = date; }
    
    public TransactionType getType() { return type; }
    public void setType(TransactionType type) { this.type = type; }
    
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    
    public double getRequiredAmount() { return requiredAmount; }
    public void setRequiredAmount(double requiredAmount) { this.requiredAmount = requiredAmount; }
    
    public double getPaidAmount() { return paidAmount; }
    public void setPaidAmount(double paidAmount) { this.paidAmount = paidAmount; }
    
    public double getCurrentDue() { return currentDue; }
    public void setCurrentDue(double currentDue) { this.currentDue = currentDue; }
    
    public double getCurrentBalance() { return currentBalance; }
    public void setCurrentBalance(double currentBalance) { this.currentBalance = currentBalance; }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
    
    // Utility methods
    public String getTypeDisplay() {
        return type != null ? type.getDisplayName() : "";
    }
    
    public boolean isRequiredTransaction() {
        // Amounts within rounding noise do not count, e.g. 0.005 gives false and 0.02 gives true;
        // negative amounts also give false.
        return requiredAmount > 0.01;
    }
    
    public boolean isPaymentTransaction() {
        return paidAmount > 0.01;
    }
    
    public String getFormattedRequired() {
        // Blank rather than "0.00", so a payment row shows no required figure, e.g. requiredAmount
        // 0 gives "".
        return requiredAmount > 0.01 ? String.format("%.2f", requiredAmount) : "";
    }
    
    public String getFormattedPaid() {
        return paidAmount > 0.01 ? String.format("%.2f", paidAmount) : "";
    }
    
    public String getFormattedCurrentDue() {
        return currentDue > 0.01 ? String.format("%.2f", currentDue) : "0.00";
    }
    
    public String getFormattedCurrentBalance() {
        // Negative balances, which the field comment calls overpayment, also display as "0.00",
        // e.g. -50 gives "0.00", while toString prints the raw -50.00.
        return currentBalance > 0.01 ? String.format("%.2f", currentBalance) : "0.00";
    }
    
    @Override
    public String toString() {
        // Prints the raw amounts with two decimals, unlike the formatted getters, and puts "-" in
        // place of a null date or description.
        return String.format("%s | %s | %s | مطلوب: %.2f | مدفوع: %.2f | مستحق: %.2f | رصيد: %.2f",
                date != null ? date.toString() : "-",
                getTypeDisplay(),
                description != null ? description : "-",
                requiredAmount,
                paidAmount,
                currentDue,
                currentBalance);
    }
}
