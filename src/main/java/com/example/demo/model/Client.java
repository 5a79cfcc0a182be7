/*
 * Holds one client's contact, identity, fee and lawsuit data in memory, with a per-lawsuit map of
 * ClientRole objects for the client's role at each stage. The constructors seed the fee balance
 * and creation time. The setters for total and paid fees keep remainingFees equal to total minus
 * paid. The lazy accessors rebuild the cases, attachments and roles collections when they are
 * null. Reading a lawsuit's roles through getRolesForLawsuit stores a default ClientRole for that
 * lawsuit, so the role getters change the map as a side effect.
 */
package com.example.demo.model;

import java.io.File;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Client {
    private int id;
    private String name;
    private String phone;
    private String secondaryPhone;
    private String email;
    private String clientType;
    private String clientSource;   // مصدر الموكل
    private String externalSource; // المصدر الخارجي في حالة اختيار "مصدر خارجي"
    private String nationalId;
    private String commercialRegister;
    private String idIssuingAuthority; // National ID issuing authority
    private String maritalStatus;
    private String taxCard;
    private String address;
    private java.time.LocalDateTime createdDate;
    private List<Lawsuit> relevantCases;
    private String attachmentsFolder;
    /**
     * Transient, like lawsuitRoles. It starts empty here, but setAttachments(null) can null it,
     * which is why getAttachments and toString both guard against null.
     */
    private transient List<File> attachments = new ArrayList<>();
    private double totalFees;
    private double paidFees;
    private double remainingFees;
    // خريطة لتخزين الأدوار المختلفة لكل قضية
    private transient java.util.Map<Integer, ClientRole> lawsuitRoles;

    /**
     * Default constructor
     */
    public Client() {
        // Only this constructor sets the default client type and source literals. The other
        // constructors leave clientType and clientSource null.
        this.relevantCases = new ArrayList<>();
        this.totalFees = 0.0;
        this.paidFees = 0.0;
        this.remainingFees = 0.0;
        this.clientType = "فرد"; // Default client type
        this.clientSource = "موكل مكتب"; // Default client source
        this.createdDate = java.time.LocalDateTime.now(); // Default creation date
        this.lawsuitRoles = new java.util.HashMap<>(); // Initialize roles map
    }

    public Client(int id, String name, String phone, String address, List<Lawsuit> relevantCases, String attachmentsFolder) {
        // Delegates with zero total and paid fees, so remainingFees starts at 0.
        this(id, name, phone, address, relevantCases, attachmentsFolder, 0.0, 0.0); // Default fees to 0
    }

    public Client(int id, String name, String phone, String address, List<Lawsuit> relevantCases, String attachmentsFolder, double totalFees, double paidFees) {
        this.id = id;
        this.name = name;
        this.phone = phone;
        this.address = address;
        // Keeps the caller's list object itself rather than a copy, so later changes through
        // either reference are shared. A null list becomes a new empty one.
        this.relevantCases = (relevantCases != null) ? relevantCases : new ArrayList<>();
        this.attachmentsFolder = attachmentsFolder;
        this.totalFees = totalFees;
        this.paidFees = paidFees;
        // Computed once here from the arguments. For example, totalFees 1000 and paidFees 400 give
        // remainingFees 600. Nothing clamps the result, so paid above total gives a negative
        // balance.
        this.remainingFees = totalFees - paidFees; // Calculate remaining fees
        this.createdDate = java.time.LocalDateTime.now();
        this.lawsuitRoles = new java.util.HashMap<>();
    }
    
    /**
     * This full constructor sets neither clientType, clientSource, externalSource nor
     * commercialRegister, so all four stay null until their setters run.
     */
    public Client(int id, String name, String phone, String secondaryPhone, String email, 
                  String nationalId, String idIssuingAuthority, String maritalStatus, 
                  String taxCard, String address, LocalDateTime createdDate, 
                  List<Lawsuit> relevantCases, String attachmentsFolder, double totalFees, double paidFees) {
        this.id = id;
        this.name = name;
        this.phone = phone;
        this.secondaryPhone = secondaryPhone;
        this.email = email;
        this.nationalId = nationalId;
        this.idIssuingAuthority = idIssuingAuthority;
        this.maritalStatus = maritalStatus;
        this.taxCard = taxCard;
        this.address = address;
        // A null createdDate falls back to the current time, so this field is never null after
        // construction here.
        this.createdDate = createdDate != null ? createdDate : LocalDateTime.now();
        this.relevantCases = (relevantCases != null) ? relevantCases : new ArrayList<>();
        this.attachmentsFolder = attachmentsFolder;
        this.totalFees = totalFees;
        this.paidFees = paidFees;
        this.remainingFees = totalFees - paidFees; // Calculate remaining fees
        this.lawsuitRoles = new java.util.HashMap<>();
    }

    // Getters
    public int getId() { return id; }
    /**
     * Returns the same id as getId, for callers that ask for the client id by that name.
     */
    public int getClientId() { return id; } // Alias for getId
    public String getName() { return name; }
    public String getPhone() { return phone; }
    public String getSecondaryPhone() { return secondaryPhone; }
    public String getEmail() { return email; }
    
    // Setters
    public void setId(int id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public void setPhone(String phone) { this.phone = phone; }
    public void setSecondaryPhone(String secondaryPhone) { this.secondaryPhone = secondaryPhone; }
    public void setEmail(String email) { this.email = email; }
    public void setClientType(String clientType) { this.clientType = clientType; }
    public String getClientType() { return clientType; }
    public void setClientSource(String clientSource) { this.clientSource = clientSource; }
    public String getClientSource() { return clientSource; }
    public void setExternalSource(String externalSource) { this.externalSource = externalSource; }
    public String getExternalSource() { return externalSource; }

    /**
     * الحصول على مصدر العميل المعروض
     * إذا كان المصدر "مصدر خارجي" وتوجد قيمة في externalSource، يتم إرجاعها
     */
    public String getClientSourceDisplay() {
        // The external-source label is combined only when externalSource has non-blank text. For
        // example, clientSource equal to that label with externalSource "X" gives the label, " - "
        // and "X". With a blank or null externalSource, the bare label is returned.
        if ("مصدر خارجي".equals(clientSource) && externalSource != null && !externalSource.trim().isEmpty()) {
            return "مصدر خارجي - " + externalSource;
        }
        // A null source shows as the same literal the default constructor assigns, so clients
        // built by the other constructors still display a source.
        return clientSource != null ? clientSource : "موكل مكتب";
    }
    public void setNationalId(String nationalId) { this.nationalId = nationalId; }
    public String getNationalId() { return nationalId; }
    public void setCommercialRegister(String commercialRegister) { this.commercialRegister = commercialRegister; }
    public String getCommercialRegister() { return commercialRegister; }
    
    public void setIdIssuingAuthority(String idIssuingAuthority) { this.idIssuingAuthority = idIssuingAuthority; }
    public String getIdIssuingAuthority() { return idIssuingAuthority; }
    public void setMaritalStatus(String maritalStatus) { this.maritalStatus = maritalStatus; }
    public String getMaritalStatus() { return maritalStatus; }
    public void setTaxCard(String taxCard) { this.taxCard = taxCard; }
    public String getTaxCard() { return taxCard; }
    public void setCreatedDate(LocalDateTime createdDate) { this.createdDate = createdDate; }
    public LocalDateTime getCreatedDate() { return createdDate; }

    /**
     * الحصول على عنوان العميل
     */
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }

    public List<Lawsuit> getRelevantCases() {
        if (this.relevantCases == null) {
            // Repairs a null left by setRelevantCases(null), so callers can always add to the
            // returned list.
            this.relevantCases = new ArrayList<>();
        }
        // Returns the live list, so callers that add or remove cases change this client directly.
        return relevantCases;
    }
    
    public void setRelevantCases(List<Lawsuit> relevantCases) {
        this.relevantCases = relevantCases;
    }
    
    /**
     * Gets the list of attachment files associated with this client
     * @return An ArrayList of attached Files
     */
    public List<File> getAttachments() {
        if (this.attachments == null) {
            // Recreated on demand because the field is transient and setAttachments may store
            // null.
            this.attachments = new ArrayList<>();
        }
        return attachments;
    }
    
    /**
     * Sets the attachments for this client
     * @param attachments List of files to be attached to the client
     */
    public void setAttachments(List<File> attachments) {
        this.attachments = attachments;
    }
    public String getAttachmentsFolder() { return attachmentsFolder; }
    public void setAttachmentsFolder(String attachmentsFolder) { this.attachmentsFolder = attachmentsFolder; }

    // Getters and setters for fees
    public double getTotalFees() { return totalFees; }
    public void setTotalFees(double totalFees) { 
        this.totalFees = totalFees; 
        // Keeps remaining equal to total minus paid. For example, total 1000 and paid 400 give
        // remaining 600, and raising total to 1500 gives 1100.
        this.remainingFees = this.totalFees - this.paidFees; // Recalculate remaining fees
    }

    public double getPaidFees() { return paidFees; }
    public void setPaidFees(double paidFees) { 
        this.paidFees = paidFees; 
        // For example, with total 1000, paying 1000 gives remaining 0 and paying 1200 gives -200.
        this.remainingFees = this.totalFees - this.paidFees; // Recalculate remaining fees
    }

    public double getRemainingFees() { return remainingFees; }
    public void setRemainingFees(double remainingFees) {
        // Stores the value as given, without checking it against total and paid. The next
        // setTotalFees or setPaidFees call overwrites it with the recomputed difference.
        this.remainingFees = remainingFees;
    }

    /**
     * يحصل على خريطة الأدوار لجميع القضايا
     */
    public java.util.Map<Integer, ClientRole> getLawsuitRoles() {
        if (lawsuitRoles == null) {
            // The map is transient and setLawsuitRoles accepts null, so it is rebuilt here before
            // being handed out live.
            lawsuitRoles = new java.util.HashMap<>();
        }
        return lawsuitRoles;
    }
    
    /**
     * يحدد خريطة الأدوار لجميع القضايا
     */
    public void setLawsuitRoles(java.util.Map<Integer, ClientRole> lawsuitRoles) {
        this.lawsuitRoles = lawsuitRoles;
    }
    
    /**
     * يحصل على الأدوار لقضية معينة
     */
    public ClientRole getRolesForLawsuit(int lawsuitId) {
        if (lawsuitRoles == null) {
            lawsuitRoles = new java.util.HashMap<>();
        }
        // computeIfAbsent stores the new default ClientRole in the map. Merely asking about an
        // unknown lawsuit therefore adds an entry, and the returned object is the one kept, so
        // changes to it stick.
        return lawsuitRoles.computeIfAbsent(lawsuitId, k -> new ClientRole());
    }
    
    /**
     * يحدد الأدوار لقضية معينة
     */
    public void setRolesForLawsuit(int lawsuitId, ClientRole roles) {
        if (lawsuitRoles == null) {
            lawsuitRoles = new java.util.HashMap<>();
        }
        if (roles != null) {
            lawsuitRoles.put(lawsuitId, roles);
        } else {
            // Passing null clears the stored roles. A later getRolesForLawsuit for that id creates
            // a fresh default ClientRole.
            lawsuitRoles.remove(lawsuitId);
        }
    }
    
    /**
     * يحصل على الدور الأساسي لقضية معينة
     */
    public String getPrimaryRoleForLawsuit(int lawsuitId) {
        // For a lawsuit with no stored roles, this returns the primary role of a new default
        // ClientRole and leaves that object in the map. The appeal and cassation getters below
        // behave the same way.
        return getRolesForLawsuit(lawsuitId).getPrimaryRole();
    }
    
    /**
     * يحصل على دور المرحلة الاستئنافية لقضية معينة
     */
    public String getAppealRoleForLawsuit(int lawsuitId) {
        return getRolesForLawsuit(lawsuitId).getAppealRole();
    }
    
    /**
     * يحصل على دور مرحلة النقض لقضية معينة
     */
    public String getCassationRoleForLawsuit(int lawsuitId) {
        return getRolesForLawsuit(lawsuitId).getCassationRole();
    }

    @Override
    public String toString() {
        // Prints only the number of attachments and leaves out relevantCases and lawsuitRoles, so
        // the output stays short however many cases are linked.
        return "Client{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", phone='" + phone + '\'' +
                ", secondaryPhone='" + secondaryPhone + '\'' +
                ", email='" + email + '\'' +
                ", clientType='" + clientType + '\'' +
                ", clientSource='" + clientSource + '\'' +
                ", externalSource='" + externalSource + '\'' +
                ", nationalId='" + nationalId + '\'' +
                ", commercialRegister='" + commercialRegister + '\'' +
                ", idIssuingAuthority='" + idIssuingAuthority + '\'' +
                ", maritalStatus='" + maritalStatus + '\'' +
                ", taxCard='" + taxCard + '\'' +
                ", address='" + address + '\'' +
                ", createdDate=" + createdDate +
                ", attachmentsFolder='" + attachmentsFolder + '\'' +
                ", attachments=" + (attachments != null ? attachments.size() : 0) +
                ", totalFees=" + totalFees +
                ", paidFees=" + paidFees +
                ", remainingFees=" + remainingFees +
                '}';
    }
}
