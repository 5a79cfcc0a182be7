package com.example.demo.model;

import java.time.LocalDate;

/**
 * An expense of a lawsuit (lawsuit_expenses) or a company (company_expenses); the type says which,
 * and referenceId is the lawsuit or company id accordingly.
 */
public class Expense {

    /**
     * Only two kinds; code that branches on this must handle both, since referenceId means a
     * lawsuit id for one and a company id for the other.
     */
    public enum ExpenseType {
        LAWSUIT,
        COMPANY
    }

    private int expenseId;
    private ExpenseType type;
    private int referenceId;
    private String description;
    private double amount;
    private LocalDate expenseDate;
    private String notes;
    private int stageId;
    /**
     * An int, so an expense with no fund set reads 0.
     */
    private int fundId;
    private String expenseCategory;

    public int getExpenseId() { return expenseId; }
    public void setExpenseId(int expenseId) { this.expenseId = expenseId; }

    public ExpenseType getType() { return type; }
    public void setType(ExpenseType type) { this.type = type; }

    public int getReferenceId() { return referenceId; }
    public void setReferenceId(int referenceId) { this.referenceId = referenceId; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public double getAmount() { return amount; }
    public void setAmount(double amount) { this.amount = amount; }

    public LocalDate getExpenseDate() { return expenseDate; }
    public void setExpenseDate(LocalDate expenseDate) { this.expenseDate = expenseDate; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    public void setStageId(int stageId) { this.stageId = stageId; }

    public int getFundId() { return fundId; }
    public void setFundId(int fundId) { this.fundId = fundId; }

    /**
     * Null is allowed and means court, as isCourtExpense shows.
     */
    public String getExpenseCategory() { return expenseCategory; }
    public void setExpenseCategory(String expenseCategory) { this.expenseCategory = expenseCategory; }

    /**
     * Court expenses ("قضائي") are the ones drawn from the trust fund. A null category counts as
     * court, because the DAO stores null as "قضائي".
     */
    public boolean isCourtExpense() {
        // The match is exact, so the same word with extra spaces or any other spelling is not
        // treated as a court expense.
        return expenseCategory == null || "قضائي".equals(expenseCategory);
    }
}
