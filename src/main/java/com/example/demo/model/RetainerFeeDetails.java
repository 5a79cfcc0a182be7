/*
 * Holds the retainer terms of one fee agreement: a fixed periodic rate that covers a number of
 * included hours, and an hourly rate for hours beyond them. It works out the cycle's total and
 * whether the current cycle has ended.
 */
package com.example.demo.model;

import java.time.LocalDate;

public class RetainerFeeDetails {
    private int agreementId;
    private double periodicRate;
    private String billingCycle;
    private int includedHours;
    private double overageHourlyRate;
    private LocalDate currentCycleStart;
    private LocalDate currentCycleEnd;
    private double consumedHours;

    public int getAgreementId() { return agreementId; }
    public void setAgreementId(int agreementId) { this.agreementId = agreementId; }

    public double getPeriodicRate() { return periodicRate; }
    public void setPeriodicRate(double periodicRate) { this.periodicRate = periodicRate; }

    public String getBillingCycle() { return billingCycle; }
    public void setBillingCycle(String billingCycle) { this.billingCycle = billingCycle; }

    public int getIncludedHours() { return includedHours; }
    public void setIncludedHours(int includedHours) { this.includedHours = includedHours; }

    public double getOverageHourlyRate() { return overageHourlyRate; }
    public void setOverageHourlyRate(double overageHourlyRate) { this.overageHourlyRate = overageHourlyRate; }

    public LocalDate getCurrentCycleStart() { return currentCycleStart; }
    public void setCurrentCycleStart(LocalDate currentCycleStart) { this.currentCycleStart = currentCycleStart; }

    public LocalDate getCurrentCycleEnd() { return currentCycleEnd; }
    public void setCurrentCycleEnd(LocalDate currentCycleEnd) { this.currentCycleEnd = currentCycleEnd; }

    public double getConsumedHours() { return consumedHours; }
    public void setConsumedHours(double consumedHours) { this.consumedHours = consumedHours; }

    public double getOverageHours() {
        // Clamped at zero so unused hours give no credit. For example, 10 included hours and 12.5
        // consumed give 2.5 overage hours, while 8 consumed give 0.
        return Math.max(0.0, consumedHours - includedHours);
    }

    public double calculateTotal() {
        // For example, a periodic rate of 1000 with 2.5 overage hours at 50 per hour gives 1000 +
        // 125 = 1125.
        return periodicRate + (getOverageHours() * overageHourlyRate);
    }

    public boolean isCycleExpired(LocalDate date) {
        // True on the end day itself and after it. With no end date set it returns false even for
        // a null date, but a null date throws when an end date is set.
        return currentCycleEnd != null && !date.isBefore(currentCycleEnd);
    }
}
