/*
 * Mutable bean for one fund movement: the fund id, a type string, an amount, a date, a linked
 * expense id and notes. isDeposit reads the direction of the movement from the type.
 */
package com.example.demo.model;

import java.time.LocalDate;

/**
 * A movement on an expense trust fund (expense_trust_transactions): "DEPOSIT" adds to the fund,
 * any other type ("REFUND", "WITHDRAWAL") takes from it.
 */
public class ExpenseTrustTransaction {
    private int fundId;
    private String transactionType;
    private double amount;
    private LocalDate transactionDate;
    private int linkedExpenseId;
    private String notes;

    public int getFundId() { return fundId; }
    public void setFundId(int fundId) { this.fundId = fundId; }

    public String getTransactionType() { return transactionType; }
    public void setTransactionType(String transactionType) { this.transactionType = transactionType; }

    /**
     * This is an exact, case-sensitive match: "deposit", "Deposit " or a null type all return
     * false, and so count as money taken from the fund.
     */
    public boolean isDeposit() {
        return "DEPOSIT".equals(transactionType);
    }

    public double getAmount() { return amount; }
    public void setAmount(double amount) { this.amount = amount; }

    public LocalDate getTransactionDate() { return transactionDate; }
    public void setTransactionDate(LocalDate transactionDate) { this.transactionDate = transactionDate; }

    public int getLinkedExpenseId() { return linkedExpenseId; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
}
