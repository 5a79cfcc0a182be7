/*
 * Mutable bean for one fee line tied to a client, holding its description, amount and date.
 */
package com.example.demo.model;

import java.time.LocalDate;

/**
 * A legacy per-client fee line (fee_items); itemId 0 means not saved yet.
 */
public class FeeItem {
    /**
     * A primitive int, so a freshly built item starts at 0, the unsaved state, until setItemId
     * stores the row id.
     */
    private int itemId;
    private int clientId;
    private String description;
    private double amount;
    private LocalDate itemDate;

    public int getItemId() { return itemId; }
    public void setItemId(int itemId) { this.itemId = itemId; }

    public int getClientId() { return clientId; }
    public void setClientId(int clientId) { this.clientId = clientId; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    /**
     * A double with no sign check.
     */
    public double getAmount() { return amount; }
    public void setAmount(double amount) { this.amount = amount; }

    public LocalDate getItemDate() { return itemDate; }
    public void setItemDate(LocalDate itemDate) { this.itemDate = itemDate; }
}
