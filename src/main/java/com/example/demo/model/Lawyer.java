/*
 * Mutable bean for one lawyer's record: identity and bar details, contact data, firm and office,
 * login fields (username, password hash and salt, role, active flag, last login), notes and an
 * attachments folder. isAdmin and hasCredentials derive their answers from the role and login
 * fields. Three counters sit beside the stored fields for list views.
 */
package com.example.demo.model;

import java.time.LocalDateTime;

/**
 * A lawyer of the office (lawyers table), who is also a user account when username and password
 * are set. role is "ADMIN" or "LAWYER".
 */
public class Lawyer {
    private int id;
    private String name;
    /**
     * Stored as text with no format check.
     */
    private String nationalId;
    private String barAssociationNumber;
    private String licenseNumber;
    private String phone;
    private String secondaryPhone;
    private String email;
    private String address;
    private String specialization;
    private String lawFirm;
    private String officeName;
    private String username;
    /**
     * Holds a hash, not the password; hasCredentials looks only at this field and username.
     */
    private String passwordHash;
    private String passwordSalt;
    /**
     * Free text: only the exact string "ADMIN" makes isAdmin true, so "admin" or null counts as an
     * ordinary lawyer.
     */
    private String role;
    /**
     * A primitive boolean, so a Lawyer built without calling setActive starts inactive.
     */
    private boolean active;
    private LocalDateTime lastLogin;
    private String notes;
    /**
     * A folder path kept as a plain string; the class does not check that the folder exists.
     */
    private String attachmentsFolder;
    private LocalDateTime createdDate;
    private LocalDateTime updatedDate;

    // Counters filled by the lawyers list; no columns.
    private int activeCasesCount;
    /**
     * These counts start at 0 and this class never recomputes them; each stays at whatever value
     * was last set.
     */
    private int totalCasesCount;
    private int tasksCount;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getNationalId() { return nationalId; }
    public void setNationalId(String nationalId) { this.nationalId = nationalId; }

    public String getBarAssociationNumber() { return barAssociationNumber; }
    public void setBarAssociationNumber(String barAssociationNumber) { this.barAssociationNumber = barAssociationNumber; }

    public String getLicenseNumber() { return licenseNumber; }
    public void setLicenseNumber(String licenseNumber) { this.licenseNumber = licenseNumber; }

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

    public String getLawFirm() { return lawFirm; }
    public void setLawFirm(String lawFirm) { this.lawFirm = lawFirm; }

    public String getOfficeName() { return officeName; }
    public void setOfficeName(String officeName) { this.officeName = officeName; }

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }

    public String getPasswordHash() { return passwordHash; }
    public void setPasswordHash(String passwordHash) { this.passwordHash = passwordHash; }

    public String getPasswordSalt() { return passwordSalt; }
    public void setPasswordSalt(String passwordSalt) { this.passwordSalt = passwordSalt; }

    public String getRole() { return role; }
    public void setRole(String role) { this.role = role; }

    /**
     * Calls equals on the constant, so a null role returns false instead of throwing.
     */
    public boolean isAdmin() {
        return "ADMIN".equals(role);
    }

    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }

    /**
     * A login needs a username and a stored password hash; the salt may be empty (PBKDF2 hashes
     * carry their own).
     */
    public boolean hasCredentials() {
        // Each null check runs before its isBlank call, which would throw on null. A username of
        // only spaces gives false, because isBlank treats whitespace as empty. A non-blank
        // username with a non-blank hash gives true, whatever the salt holds.
        return username != null && !username.isBlank() && passwordHash != null && !passwordHash.isBlank();
    }

    public void setLastLogin(LocalDateTime lastLogin) { this.lastLogin = lastLogin; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    public String getAttachmentsFolder() { return attachmentsFolder; }
    public void setAttachmentsFolder(String attachmentsFolder) { this.attachmentsFolder = attachmentsFolder; }

    public void setCreatedDate(LocalDateTime createdDate) { this.createdDate = createdDate; }

    public void setUpdatedDate(LocalDateTime updatedDate) { this.updatedDate = updatedDate; }

    public int getActiveCasesCount() { return activeCasesCount; }
    public void setActiveCasesCount(int activeCasesCount) { this.activeCasesCount = activeCasesCount; }

    public int getTotalCasesCount() { return totalCasesCount; }
    public void setTotalCasesCount(int totalCasesCount) { this.totalCasesCount = totalCasesCount; }

    public int getTasksCount() { return tasksCount; }
    public void setTasksCount(int tasksCount) { this.tasksCount = tasksCount; }
}
