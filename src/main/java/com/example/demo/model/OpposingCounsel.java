/*
 * Mutable bean for the opposing side's lawyer in a lawsuit. It holds the lawsuit and optional
 * stage the lawyer belongs to, contact details, specialization, firm name, notes and a creation
 * time.
 */
package com.example.demo.model;

import java.time.LocalDateTime;

/**
 * The lawyer of the opposing party in a lawsuit (opposing_counsel). lawsuitId and stageId use 0
 * for none.
 */
public class OpposingCounsel {
    private int id;
    /**
     * Primitive ints default to 0, so an object built without these setters already reads as
     * having no lawsuit and no stage.
     */
    private int lawsuitId;
    private int stageId;
    private String name;
    private String phone;
    private String secondaryPhone;
    private String email;
    private String address;
    private String specialization;
    /**
     * One field sits behind two setters: setFirmName and setLawFirm both overwrite it, so
     * whichever runs last wins, and getFirmName is its only reader.
     */
    private String firmName;
    /**
     * Kept in memory only; the table has no notes column.
     */
    private String notes;
    /**
     * A LocalDateTime with no default, so it stays null until set.
     */
    private LocalDateTime createdDate;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public int getLawsuitId() { return lawsuitId; }
    public void setLawsuitId(int lawsuitId) { this.lawsuitId = lawsuitId; }

    public int getStageId() { return stageId; }
    public void setStageId(int stageId) { this.stageId = stageId; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }

    public String getSecondaryPhone() { return secondaryPhone; }
    public void setSecondaryPhone(String secondaryPhone) { this.secondaryPhone = secondaryPhone; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }

    public String getSpecialization() { return specialization; }
    public void setSpecialization(String specialization) { this.specialization = specialization; }

    public String getFirmName() { return firmName; }
    public void setFirmName(String firmName) { this.firmName = firmName; }

    /**
     * Same field as setFirmName (column firm_name).
     */
    public void setLawFirm(String lawFirm) { this.firmName = lawFirm; }

    public void setNotes(String notes) { this.notes = notes; }

    public LocalDateTime getCreatedDate() { return createdDate; }
    public void setCreatedDate(LocalDateTime createdDate) { this.createdDate = createdDate; }
}
