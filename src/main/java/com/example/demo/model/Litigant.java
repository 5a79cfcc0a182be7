package com.example.demo.model;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

/**
 * Model class representing a litigant (party in a lawsuit).
 * A litigant can be a party in multiple lawsuits with different roles.
 */
public class Litigant {
    
    private int id;
    private String name;
    private String phone;
    private String secondaryPhone;
    private String email;
    private String litigantType;
    private String nationalId;
    private String commercialRegister;
    private String maritalStatus;
    private String address;
    private LocalDateTime createdDate;
    private String idIssuingAuthority;
    /**
     * attachmentsFolder is stored and returned as given; nothing in this class checks it.
     */
    private String attachmentsFolder;
    
    // Fields related to current lawsuit involvement
    private int lawsuitId;
    
    // Map to store roles for each lawsuit: lawsuitId -> LitigantRole
    private transient Map<Integer, LitigantRole> lawsuitRoles;
    
    /**
     * Default constructor
     */
    public Litigant() {
        // Both constructors default the type to "فرد" and stamp the creation time with the current
        // moment.
        this.litigantType = "فرد";
        this.createdDate = LocalDateTime.now();
        this.lawsuitRoles = new HashMap<>();
    }
    
    /**
     * Constructor with basic fields
     */
    public Litigant(int id, String name, String phone, String address) {
        this.id = id;
        this.name = name;
        this.phone = phone;
        this.address = address;
        this.litigantType = "فرد";
        this.createdDate = LocalDateTime.now();
        this.lawsuitRoles = new HashMap<>();
    }
    
    // ===== Basic Getters and Setters =====
    
    public int getId() {
        return id;
    }
    
    public void setId(int id) {
        this.id = id;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getPhone() {
        return phone;
    }
    
    public void setPhone(String phone) {
        this.phone = phone;
    }
    
    public String getSecondaryPhone() {
        return secondaryPhone;
    }
    
    public void setSecondaryPhone(String secondaryPhone) {
        this.secondaryPhone = secondaryPhone;
    }
    
    public String getEmail() {
        return email;
    }
    
    public void setEmail(String email) {
        this.email = email;
    }
    
    public String getLitigantType() {
        return litigantType;
    }
    
    /**
     * Sets the litigant type.
     * @param litigantType the litigant type, "فرد" by default
     */
    public void setLitigantType(String litigantType) {
        this.litigantType = litigantType;
    }
    
    public String getNationalId() {
        return nationalId;
    }
    
    public void setNationalId(String nationalId) {
        this.nationalId = nationalId;
    }
    
    public String getCommercialRegister() {
        return commercialRegister;
    }
    
    public void setCommercialRegister(String commercialRegister) {
        this.commercialRegister = commercialRegister;
    }
    
    public String getMaritalStatus() {
        return maritalStatus;
    }
    
    public void setMaritalStatus(String maritalStatus) {
        this.maritalStatus = maritalStatus;
    }
    
    public String getAddress() {
        return address;
    }
    
    public void setAddress(String address) {
        this.address = address;
    }
    
    public LocalDateTime getCreatedDate() {
        return createdDate;
    }
    
    public void setCreatedDate(LocalDateTime createdDate) {
        this.createdDate = createdDate;
    }
    
    public String getIdIssuingAuthority() {
        return idIssuingAuthority;
    }
    
    public void setIdIssuingAuthority(String idIssuingAuthority) {
        this.idIssuingAuthority = idIssuingAuthority;
    }
    
    public String getAttachmentsFolder() {
        return attachmentsFolder;
    }
    
    public void setAttachmentsFolder(String attachmentsFolder) {
        this.attachmentsFolder = attachmentsFolder;
    }
    
    // ===== Lawsuit-related Getters and Setters =====
    
    public int getLawsuitId() {
        return lawsuitId;
    }
    
    public void setLawsuitId(int lawsuitId) {
        this.lawsuitId = lawsuitId;
    }
    
    public Map<Integer, LitigantRole> getLawsuitRoles() {
        // Returns the live map, not a copy, so changes a caller makes to it change this litigant's
        // roles.
        if (lawsuitRoles == null) {
            lawsuitRoles = new HashMap<>();
        }
        return lawsuitRoles;
    }
    
    public void setLawsuitRoles(Map<Integer, LitigantRole> lawsuitRoles) {
        // Stores the given map as it is, null included; the lazy checks elsewhere replace a null
        // one with a new empty map on next use.
        this.lawsuitRoles = lawsuitRoles;
    }
    
    /**
     * Gets the roles for a specific lawsuit.
     * @param lawsuitId The lawsuit ID
     * @return LitigantRole object for the given lawsuit; a new empty one is stored if none exists
     */
    public LitigantRole getRolesForLawsuit(int lawsuitId) {
        if (lawsuitRoles == null) {
            lawsuitRoles = new HashMap<>();
        }
        // A lookup adds an empty role entry for any lawsuit it has not seen, so reading roles also
        // grows the map.
        return lawsuitRoles.computeIfAbsent(lawsuitId, k -> new LitigantRole());
    }
    
    /**
     * Sets the roles for a specific lawsuit.
     * @param lawsuitId The lawsuit ID
     * @param roles The LitigantRole object to set, or null to remove the entry
     */
    public void setRolesForLawsuit(int lawsuitId, LitigantRole roles) {
        if (lawsuitRoles == null) {
            lawsuitRoles = new HashMap<>();
        }
        if (roles != null) {
            lawsuitRoles.put(lawsuitId, roles);
        } else {
            lawsuitRoles.remove(lawsuitId);
        }
    }
    
    /**
     * Gets the primary role for a specific lawsuit.
     * @param lawsuitId The lawsuit ID
     * @return Primary role
     */
    public String getPrimaryRoleForLawsuit(int lawsuitId) {
        // Through getRolesForLawsuit, this and the two getters below add an empty entry for an
        // unknown lawsuit before reading the role.
        return getRolesForLawsuit(lawsuitId).getPrimaryRole();
    }
    
    /**
     * Gets the appeal role for a specific lawsuit.
     * @param lawsuitId The lawsuit ID
     * @return Appeal role
     */
    public String getAppealRoleForLawsuit(int lawsuitId) {
        return getRolesForLawsuit(lawsuitId).getAppealRole();
    }
    
    /**
     * Gets the cassation role for a specific lawsuit.
     * @param lawsuitId The lawsuit ID
     * @return Cassation role
     */
    public String getCassationRoleForLawsuit(int lawsuitId) {
        return getRolesForLawsuit(lawsuitId).getCassationRole();
    }
    
    @Override
    public String toString() {
        return "Litigant{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", phone='" + phone + '\'' +
                ", secondaryPhone='" + secondaryPhone + '\'' +
                ", email='" + email + '\'' +
                ", litigantType='" + litigantType + '\'' +
                ", nationalId='" + nationalId + '\'' +
                ", commercialRegister='" + commercialRegister + '\'' +
                ", maritalStatus='" + maritalStatus + '\'' +
                ", address='" + address + '\'' +
                ", idIssuingAuthority='" + idIssuingAuthority + '\'' +
                ", attachmentsFolder='" + attachmentsFolder + '\'' +
                ", lawsuitId=" + lawsuitId +
                ", createdDate=" + createdDate +
                '}';
    }
}
