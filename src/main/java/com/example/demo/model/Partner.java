/*
 * Holds one partner row of a company: its link to the company, identity fields, share figures,
 * contact data and timestamps. It is a plain bean with no logic, so every rule on the values lies
 * with whoever fills it.
 */
package com.example.demo.model;

import java.time.LocalDateTime;

/**
 * A partner or shareholder of a company (partners). partnerType "فرد" is a person (national id),
 * otherwise a company (commercial register).
 */
public class Partner {
    private int id;
    /**
     * Id of the owning company, so many partners can point to one company.
     */
    private int companyId;
    private String name;
    /**
     * Compared as text; any value other than the person marker is read as a company.
     */
    private String partnerType;
    /**
     * Used for person partners; for a company partner commercialRegister is the identifying field
     * instead.
     */
    private String nationalId;
    private String commercialRegister;
    /**
     * Stored as given; this class enforces no range and does not check that the shares of one
     * company add up.
     */
    private double sharePercentage;
    /**
     * Kept apart from sharePercentage; nothing here derives one from the other.
     */
    private double shareValue;
    private String nationality;
    private String phone;
    private String email;
    private String address;
    private String notes;
    /**
     * createdDate and updatedDate have only setters, so they can be filled but not read through
     * this class.
     */
    private LocalDateTime createdDate;
    private LocalDateTime updatedDate;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public int getCompanyId() { return companyId; }
    public void setCompanyId(int companyId) { this.companyId = companyId; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getPartnerType() { return partnerType; }
    public void setPartnerType(String partnerType) { this.partnerType = partnerType; }

    public String getNationalId() { return nationalId; }
    public void setNationalId(String nationalId) { this.nationalId = nationalId; }

    public String getCommercialRegister() { return commercialRegister; }
    public void setCommercialRegister(String commercialRegister) { this.commercialRegister = commercialRegister; }

    public double getSharePercentage() { return sharePercentage; }
    public void setSharePercentage(double sharePercentage) { this.sharePercentage = sharePercentage; }

    public double getShareValue() { return shareValue; }
    public void setShareValue(double shareValue) { this.shareValue = shareValue; }

    public String getNationality() { return nationality; }
    public void setNationality(String nationality) { this.nationality = nationality; }

    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    public void setCreatedDate(LocalDateTime createdDate) { this.createdDate = createdDate; }

    public void setUpdatedDate(LocalDateTime updatedDate) { this.updatedDate = updatedDate; }
}
