/*
 * Holds one payment made by a client: the amount, its date and free notes. It is a plain bean with
 * no logic.
 */
package com.example.demo.model;

import java.time.LocalDate;

/**
 * A legacy per-client payment (payments). getAmount and getNotes are also read by TableView
 * PropertyValueFactory.
 */
public class Payment {
    private int paymentId;
    /**
     * Links the payment to its client by id.
     */
    private int clientId;
    private double amount;
    /**
     * A LocalDate, so the payment carries a day but no time of day.
     */
    private LocalDate paymentDate;
    private String notes;

    public int getPaymentId() { return paymentId; }
    public void setPaymentId(int paymentId) { this.paymentId = paymentId; }

    public int getClientId() { return clientId; }
    public void setClientId(int clientId) { this.clientId = clientId; }

    public double getAmount() { return amount; }
    public void setAmount(double amount) { this.amount = amount; }

    public LocalDate getPaymentDate() { return paymentDate; }
    public void setPaymentDate(LocalDate paymentDate) { this.paymentDate = paymentDate; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
}
