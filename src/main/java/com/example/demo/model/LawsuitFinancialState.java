/*
 * Mutable record of a lawsuit's financial state as of a date, together with the fee amount it
 * triggered and free-text notes. financialState starts as FinancialState.ACTIVE, so a new record
 * has a state until setFinancialState(null) is called. All other fields start at Java defaults: 0
 * or null.
 */
package com.example.demo.model;

import java.time.LocalDate;

public class LawsuitFinancialState {
    private int stateId;
    private int lawsuitId;
    private FinancialState financialState = FinancialState.ACTIVE;
    private LocalDate stateDate;
    private double triggeredFees;
    private String notes;

    public int getStateId() { return stateId; }
    public void setStateId(int stateId) { this.stateId = stateId; }

    public int getLawsuitId() { return lawsuitId; }
    public void setLawsuitId(int lawsuitId) { this.lawsuitId = lawsuitId; }

    public FinancialState getFinancialState() { return financialState; }
    public void setFinancialState(FinancialState financialState) { this.financialState = financialState; }

    public LocalDate getStateDate() { return stateDate; }
    public void setStateDate(LocalDate stateDate) { this.stateDate = stateDate; }

    public double getTriggeredFees() { return triggeredFees; }
    public void setTriggeredFees(double triggeredFees) { this.triggeredFees = triggeredFees; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
}
