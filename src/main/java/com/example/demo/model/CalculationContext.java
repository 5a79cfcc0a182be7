package com.example.demo.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A container class holding the inputs required by a financial calculation.
 */
public class CalculationContext {
    
    // Total funds collected
    private double collectedAmount;
    
    // Current snapshot of the underlying financial state
    private FinancialState currentState;
    
    // Time tracking entries
    private List<TimeEntry> timeEntries = new ArrayList<>();
    
    // Flag to force the trigger regardless of normal condition evaluation
    private boolean forceTrigger = false;
    
    public CalculationContext() {}
    
    /**
     * forceTrigger stays false and timeEntries starts empty unless set afterwards.
     */
    public CalculationContext(double collectedAmount, FinancialState currentState) {
        this.collectedAmount = collectedAmount;
        this.currentState = currentState;
    }
    
    // Getters and Setters
    
    public double getCollectedAmount() { return collectedAmount; }
    public void setCollectedAmount(double collectedAmount) { this.collectedAmount = collectedAmount; }
    
    public FinancialState getCurrentState() { return currentState; }
    public void setCurrentState(FinancialState currentState) { this.currentState = currentState; }
    
    public List<TimeEntry> getTimeEntries() { return timeEntries; }
    /**
     * The setter stores the given list as is, so a null here replaces the empty default list and
     * callers must then handle null.
     */
    public void setTimeEntries(List<TimeEntry> timeEntries) { this.timeEntries = timeEntries; }
    
    public boolean isForceTrigger() { return forceTrigger; }
    public void setForceTrigger(boolean forceTrigger) { this.forceTrigger = forceTrigger; }
}
