/*
 * Mutable bean for one country's fee limits: a minimum and a maximum percentage, a minimum fixed
 * fee, and whether payment in kind is banned. All are plain fields with no checks between them.
 */
package com.example.demo.model;

/**
 * Legal limits on fee agreements for a country (fee_compliance_rules); a bound of 0 or less means
 * no limit.
 */
public class FeeComplianceRule {
    private String countryCode;
    private double minPercentage;
    private double maxPercentage;
    private double minFixedFee;
    private boolean prohibitInKind;

    public void setCountryCode(String countryCode) { this.countryCode = countryCode; }

    public boolean isProhibitInKind() { return prohibitInKind; }
    public void setProhibitInKind(boolean prohibitInKind) { this.prohibitInKind = prohibitInKind; }

    public double getMinPercentage() { return minPercentage; }
    /**
     * Nothing here keeps minPercentage at or below maxPercentage; both are stored as given.
     */
    public void setMinPercentage(double minPercentage) { this.minPercentage = minPercentage; }

    public double getMaxPercentage() { return maxPercentage; }
    public void setMaxPercentage(double maxPercentage) { this.maxPercentage = maxPercentage; }

    public double getMinFixedFee() { return minFixedFee; }
    public void setMinFixedFee(double minFixedFee) { this.minFixedFee = minFixedFee; }
}
