/*
 * Holds one power-of-attorney record: ids linking a client to a lawyer, issue and expiry dates,
 * type, issuing authority, a status string and a document path, plus two transient attachment
 * lists kept beside it. isValid and isExpired compare the status and expiry date with today's
 * date. getDisplayString builds a short label from the number and type, and equals and hashCode
 * use the same four fields. The default constructor sets the initial status and the basic
 * constructor chains to it, while the full constructor takes every value as given.
 */
package com.example.demo.model;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Represents a Power of Attorney document with comprehensive information
 * for legal case management and document tracking.
 */
public class PowerOfAttorney {
    private int id;
    private String poaNumber;           // رقم التوكيل
    private String poaOfficeNumber;     // رقم مكتب التوكيلات
    private int clientId;               // Client granting the power of attorney
    private int lawyerId;               // Lawyer receiving the power of attorney
    /**
     * Filled only through setLawyerName; no constructor sets it, and it plays no part in toString,
     * equals or hashCode.
     */
    private String lawyerName;          // For display purposes
    private LocalDate issueDate;        // تاريخ الاصدار
    private LocalDate expiryDate;       // تاريخ انتهاء الصلاحية
    private String poaType;             // Type of power of attorney
    private String issuingAuthority;    // Authority that issued the document
    /**
     * isValid compares this by exact string match, so any value other than the literal set by the
     * default constructor, null included, makes the record invalid.
     */
    private String status;              // Current status
    private String documentPath;        // Primary document file path

    /**
     * Transient, so default Java serialization skips both lists and leaves them null after
     * deserialization; the getters below rebuild them on demand. Neither list takes part in
     * equals, hashCode or toString.
     */
    private transient List<Attachment> pendingAttachments = new ArrayList<>();
    private transient List<Attachment> pendingDeletedAttachments = new ArrayList<>();

    // Default constructor
    public PowerOfAttorney() {
        // Default status is valid
        this.status = "ساري"; // Valid
    }

    // Constructor for basic creation
    public PowerOfAttorney(String poaNumber, int clientId, int lawyerId, LocalDate issueDate, String poaType) {
        // Chains to the default constructor, so this path also starts with the default status. The
        // full constructor does not chain and keeps whatever status it is given, null included.
        this();
        this.poaNumber = poaNumber;
        this.clientId = clientId;
        this.lawyerId = lawyerId;
        this.issueDate = issueDate;
        this.poaType = poaType;
    }

    // Full constructor
    public PowerOfAttorney(int id, String poaNumber, String poaOfficeNumber, int clientId, int lawyerId,
                          LocalDate issueDate, LocalDate expiryDate, String poaType, String issuingAuthority,
                          String status, String documentPath) {
        this.id = id;
        this.poaNumber = poaNumber;
        this.poaOfficeNumber = poaOfficeNumber;
        this.clientId = clientId;
        this.lawyerId = lawyerId;
        this.issueDate = issueDate;
        this.expiryDate = expiryDate;
        this.poaType = poaType;
        this.issuingAuthority = issuingAuthority;
        this.status = status;
        this.documentPath = documentPath;
    }

    // Getters and Setters
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPoaNumber() {
        return poaNumber;
    }

    public void setPoaNumber(String poaNumber) {
        this.poaNumber = poaNumber;
    }

    public String getPoaOfficeNumber() {
        return poaOfficeNumber;
    }

    public void setPoaOfficeNumber(String poaOfficeNumber) {
        this.poaOfficeNumber = poaOfficeNumber;
    }

    public int getClientId() {
        return clientId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public String getLawyerName() {
        return lawyerName;
    }

    public void setLawyerName(String lawyerName) {
        this.lawyerName = lawyerName;
    }

    public int getLawyerId() {
        return lawyerId;
    }

    public void setLawyerId(int lawyerId) {
        this.lawyerId = lawyerId;
    }

    public LocalDate getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(LocalDate issueDate) {
        this.issueDate = issueDate;
    }

    public LocalDate getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(LocalDate expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getPoaType() {
        return poaType;
    }

    public void setPoaType(String poaType) {
        this.poaType = poaType;
    }

    public String getIssuingAuthority() {
        return issuingAuthority;
    }

    public void setIssuingAuthority(String issuingAuthority) {
        this.issuingAuthority = issuingAuthority;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDocumentPath() {
        return documentPath;
    }

    public void setDocumentPath(String documentPath) {
        this.documentPath = documentPath;
    }

    /**
     * Returns the live list, not a copy, so callers add to it directly; a null left by
     * deserialization or by the setter is first replaced with a new empty list.
     */
    public List<Attachment> getPendingAttachments() {
        if (pendingAttachments == null) {
            pendingAttachments = new ArrayList<>();
        }
        return pendingAttachments;
    }
    public void setPendingAttachments(List<Attachment> pendingAttachments) {
        this.pendingAttachments = pendingAttachments;
    }

    public List<Attachment> getPendingDeletedAttachments() {
        if (pendingDeletedAttachments == null) {
            pendingDeletedAttachments = new ArrayList<>();
        }
        return pendingDeletedAttachments;
    }
    public void setPendingDeletedAttachments(List<Attachment> pendingDeletedAttachments) {
        this.pendingDeletedAttachments = pendingDeletedAttachments;
    }

    // Utility methods
    public boolean isValid() {
        // Check if POA is valid (not expired and not cancelled)
        if (!"ساري".equals(status)) {
            // Status is checked before dates, so a record with any other status is invalid even
            // when its expiry date is far ahead.
            return false;
        }
        
        if (expiryDate != null) {
            // The expiry day itself still counts as valid: with expiry day D, a call on D returns
            // true and a call on the day after returns false.
            return LocalDate.now().isBefore(expiryDate) || LocalDate.now().isEqual(expiryDate);
        }
        
        return true; // No expiry date means it's valid indefinitely
    }

    public boolean isExpired() {
        // Not the inverse of isValid: it ignores status, returns false when no expiry date is set,
        // and becomes true only from the day after expiry.
        return expiryDate != null && LocalDate.now().isAfter(expiryDate);
    }

    public String getDisplayString() {
        StringBuilder sb = new StringBuilder();
        
        // Blank or whitespace-only values count as missing. For example, number "12" and type "T"
        // give the number prefix and 12, then " - T"; a type alone gives just "T".
        if (poaNumber != null && !poaNumber.trim().isEmpty()) {
            sb.append("رقم التوكيل: ").append(poaNumber);
        }
        
        if (poaType != null && !poaType.trim().isEmpty()) {
            if (sb.length() > 0) sb.append(" - ");
            sb.append(poaType);
        }
        
        // Falls back to a fixed placeholder when both number and type are missing, so the result
        // is never empty.
        return sb.length() > 0 ? sb.toString() : "[لا توجد معلومات توكيل]";
    }

    @Override
    public String toString() {
        return "PowerOfAttorney{" +
                "id=" + id +
                ", poaNumber='" + poaNumber + '\'' +
                ", poaOfficeNumber='" + poaOfficeNumber + '\'' +
                ", clientId=" + clientId +
                ", lawyerId=" + lawyerId +
                ", issueDate=" + issueDate +
                ", expiryDate=" + expiryDate +
                ", poaType='" + poaType + '\'' +
                ", issuingAuthority='" + issuingAuthority + '\'' +
                ", status='" + status + '\'' +
                ", documentPath='" + documentPath + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        PowerOfAttorney that = (PowerOfAttorney) obj;
        // Compares id, number, client and lawyer only, the same fields hashed below. Changing any
        // of them through a setter while the object is in a hash-based collection changes its
        // hash.
        return id == that.id &&
               Objects.equals(poaNumber, that.poaNumber) &&
               clientId == that.clientId &&
               lawyerId == that.lawyerId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, poaNumber, clientId, lawyerId);
    }
}
