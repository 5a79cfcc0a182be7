/*
 * Describes one company tied to a client through clientId: a company being set up, or one with an
 * existing commercial register. Plain fields hold setup, address, register, tax, chamber and
 * partner data. The helper methods derive the display name and report which of the two kinds the
 * companyType literal selects and which data sections are filled in. Identity for equals and
 * hashCode comes from id alone. The responsible lawyer is kept both as a stored id and as an
 * unsaved object, and setResponsibleLawyer keeps the id in step.
 */
package com.example.demo.model;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a company (either registered or to be established) associated
 * with a client.
 */
public class Company {
    private int id;
    private int clientId; // FK to Client
    private String companyType; // 'تأسيس شركة' or 'سجل تجاري'

    // بيانات التأسيس
    private String proposedName; // الاسم المقترح
    /**
     * Starts as an empty list, like subActivities and partners. Their setters accept any list,
     * including null, and the getters return it unchanged.
     */
    private List<String> alternativeNames = new ArrayList<>(); // الأسماء البديلة
    private String legalForm; // الشكل القانوني
    /**
     * No relation between capital and paidCapital is enforced here. Each holds whatever value is
     * set, including negatives.
     */
    private double capital; // رأس المال
    private String currency; // العملة
    private double paidCapital; // رأس المال المدفوع
    private String mainActivity; // النشاط الرئيسي
    private List<String> subActivities = new ArrayList<>(); // الأنشطة الفرعية
    private String purpose; // الغرض من التأسيس
    private String managerName; // اسم المدير
    private String managerTitle; // وظيفة المدير
    private String managerNationalId; // رقم قومي للمدير
    private String managerPhone; // هاتف المدير
    private String managerEmail; // بريد المدير

    // العنوان والسلطة الحاكمة
    private String headquarters; // مقر الشركة
    private String governorate; // محافظة
    private String city; // مدينة/قرية
    private String postalCode; // الرمز البريدي
    private String governmentAuthority; // الجهة الحكومية
    /**
     * Filled when governmentAuthority is set to the "other" choice, per the field comment. Nothing
     * in this class links the two fields.
     */
    private String otherAuthority; // في حالة "أخرى"

    // بيانات السجل التجاري
    private String commercialRegisterNumber; // رقم السجل التجاري
    private LocalDate registerIssueDate; // تاريخ إصدار السجل
    private LocalDate registerExpiryDate; // تاريخ انتهاء (إن وُجد)
    private String registerIssuer; // الجهة المصدرة
    private String registerStatus; // حالة السجل

    // البنية الضريبية والجمركية (عامة)
    private String taxFileNumber; // رقم الملف الضريبي الموحد
    private String taxCardNumber; // البطاقة الضريبية
    private LocalDate taxCardIssueDate; // تاريخ إصدار البطاقة
    private LocalDate taxCardExpiryDate; // تاريخ انتهاء البطاقة
    private String taxOffice; // المأمورية الضريبية

    // بيانات الاتحادات والنقابات (عامة)
    private String chamberMembershipNumber; // رقم الاشتراك
    private LocalDate chamberExpiryDate; // تاريخ انتهائه
    private String chamberName; // الاتحاد/الغرفة/النقابة

    // حقول عامة
    private String notes; // ملاحظات
    private String attachmentsFolder; // مسار مجلد المرفقات

    // المحامي المسؤول
    private Integer responsibleLawyerId; 
    /**
     * Transient and never set by the constructors, so after loading only responsibleLawyerId may
     * hold the link until the object is attached.
     */
    private transient Lawyer responsibleLawyer; // غير محفوظ

    // أختام زمنية
    private LocalDateTime createdDate;
    private LocalDateTime updatedDate;

    // الشركاء/المساهمون
    private List<Partner> partners = new ArrayList<>();

    // Runtime helper (not persisted)
    private transient Client client; // Optional reference to the owning client

    public Company() {
        // Both constructors end up here, so every new Company starts with this currency until
        // setCurrency replaces it.
        this.currency = "$"; // default
    }

    public Company(int clientId, String companyType) {
        // Calling this() first keeps the currency default when building with a client id and type.
        this();
        this.clientId = clientId;
        this.companyType = companyType;
    }

    // Getters and setters
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public int getClientId() { return clientId; }
    public void setClientId(int clientId) { this.clientId = clientId; }

    public String getCompanyType() { return companyType; }
    public void setCompanyType(String companyType) { this.companyType = companyType; }

    public String getProposedName() { return proposedName; }
    public void setProposedName(String proposedName) { this.proposedName = proposedName; }

    public List<String> getAlternativeNames() { return alternativeNames; }
    /**
     * Stores the caller's list itself, so later edits through either reference are shared. The
     * same holds for setSubActivities and setPartners.
     */
    public void setAlternativeNames(List<String> alternativeNames) { this.alternativeNames = alternativeNames; }

    public String getLegalForm() { return legalForm; }
    public void setLegalForm(String legalForm) { this.legalForm = legalForm; }

    public double getCapital() { return capital; }
    public void setCapital(double capital) { this.capital = capital; }

    public String getCurrency() { return currency; }
    public void setCurrency(String currency) { this.currency = currency; }

    public double getPaidCapital() { return paidCapital; }
    public void setPaidCapital(double paidCapital) { this.paidCapital = paidCapital; }

    public String getMainActivity() { return mainActivity; }
    public void setMainActivity(String mainActivity) { this.mainActivity = mainActivity; }

    public List<String> getSubActivities() { return subActivities; }
    public void setSubActivities(List<String> subActivities) { this.subActivities = subActivities; }

    public String getPurpose() { return purpose; }
    public void setPurpose(String purpose) { this.purpose = purpose; }

    public String getManagerName() { return managerName; }
    public void setManagerName(String managerName) { this.managerName = managerName; }

    public String getManagerTitle() { return managerTitle; }
    public void setManagerTitle(String managerTitle) { this.managerTitle = managerTitle; }

    public String getManagerNationalId() { return managerNationalId; }
    public void setManagerNationalId(String managerNationalId) { this.managerNationalId = managerNationalId; }

    public String getManagerPhone() { return managerPhone; }
    public void setManagerPhone(String managerPhone) { this.managerPhone = managerPhone; }

    public String getManagerEmail() { return managerEmail; }
    public void setManagerEmail(String managerEmail) { this.managerEmail = managerEmail; }

    public String getHeadquarters() { return headquarters; }
    public void setHeadquarters(String headquarters) { this.headquarters = headquarters; }

    public String getGovernorate() { return governorate; }
    public void setGovernorate(String governorate) { this.governorate = governorate; }

    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }

    public String getPostalCode() { return postalCode; }
    public void setPostalCode(String postalCode) { this.postalCode = postalCode; }

    public String getGovernmentAuthority() { return governmentAuthority; }
    public void setGovernmentAuthority(String governmentAuthority) { this.governmentAuthority = governmentAuthority; }

    public String getOtherAuthority() { return otherAuthority; }
    public void setOtherAuthority(String otherAuthority) { this.otherAuthority = otherAuthority; }

    public String getCommercialRegisterNumber() { return commercialRegisterNumber; }
    public void setCommercialRegisterNumber(String commercialRegisterNumber) { this.commercialRegisterNumber = commercialRegisterNumber; }

    public LocalDate getRegisterIssueDate() { return registerIssueDate; }
    public void setRegisterIssueDate(LocalDate registerIssueDate) { this.registerIssueDate = registerIssueDate; }

    public LocalDate getRegisterExpiryDate() { return registerExpiryDate; }
    public void setRegisterExpiryDate(LocalDate registerExpiryDate) { this.registerExpiryDate = registerExpiryDate; }

    public String getRegisterIssuer() { return registerIssuer; }
    public void setRegisterIssuer(String registerIssuer) { this.registerIssuer = registerIssuer; }

    public String getRegisterStatus() { return registerStatus; }
    public void setRegisterStatus(String registerStatus) { this.registerStatus = registerStatus; }

    public String getTaxFileNumber() { return taxFileNumber; }
    public void setTaxFileNumber(String taxFileNumber) { this.taxFileNumber = taxFileNumber; }

    public String getTaxCardNumber() { return taxCardNumber; }
    public void setTaxCardNumber(String taxCardNumber) { this.taxCardNumber = taxCardNumber; }

    public LocalDate getTaxCardIssueDate() { return taxCardIssueDate; }
    public void setTaxCardIssueDate(LocalDate taxCardIssueDate) { this.taxCardIssueDate = taxCardIssueDate; }

    public LocalDate getTaxCardExpiryDate() { return taxCardExpiryDate; }
    public void setTaxCardExpiryDate(LocalDate taxCardExpiryDate) { this.taxCardExpiryDate = taxCardExpiryDate; }

    public String getTaxOffice() { return taxOffice; }
    public void setTaxOffice(String taxOffice) { this.taxOffice = taxOffice; }

    public String getChamberMembershipNumber() { return chamberMembershipNumber; }
    public void setChamberMembershipNumber(String chamberMembershipNumber) { this.chamberMembershipNumber = chamberMembershipNumber; }

    public LocalDate getChamberExpiryDate() { return chamberExpiryDate; }
    public void setChamberExpiryDate(LocalDate chamberExpiryDate) { this.chamberExpiryDate = chamberExpiryDate; }

    public String getChamberName() { return chamberName; }
    public void setChamberName(String chamberName) { this.chamberName = chamberName; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    public String getAttachmentsFolder() { return attachmentsFolder; }
    public void setAttachmentsFolder(String attachmentsFolder) { this.attachmentsFolder = attachmentsFolder; }

    public LocalDateTime getCreatedDate() { return createdDate; }
    public void setCreatedDate(LocalDateTime createdDate) { this.createdDate = createdDate; }

    public LocalDateTime getUpdatedDate() { return updatedDate; }
    public void setUpdatedDate(LocalDateTime updatedDate) { this.updatedDate = updatedDate; }

    public List<Partner> getPartners() { return partners; }
    public void setPartners(List<Partner> partners) { this.partners = partners; }

    public Client getClient() { return client; }
    /**
     * Setting the client object does not update clientId, so the two can disagree until
     * setClientId is called as well.
     */
    public void setClient(Client client) { this.client = client; }

    // Helper methods
    public String getDisplayName() {
        // The first non-empty source wins: proposedName, then the register number, then the id.
        // For example, an empty proposedName with register "123" gives the register label followed
        // by "123".
        if (proposedName != null && !proposedName.isEmpty()) {
            return proposedName;
        }
        if (commercialRegisterNumber != null && !commercialRegisterNumber.isEmpty()) {
            return "سجل: " + commercialRegisterNumber;
        }
        // For example, id 7 with no name and no register number gives the company label followed
        // by "#7". An unsaved company with id 0 shows "#0".
        return "شركة #" + id;
    }

    public boolean isEstablishment() {
        // An exact, case-sensitive match on the companyType literal. A null or other type makes
        // both this and isCommercialRegister false.
        return "تأسيس شركة".equals(companyType);
    }

    public boolean isCommercialRegister() {
        return "سجل تجاري".equals(companyType);
    }

    public boolean hasEstablishmentData() {
        // Any one of the three signals counts. For example, capital 0 with an empty legalForm but
        // a managerName still returns true, while capital 0 alone does not.
        return (legalForm != null && !legalForm.isEmpty()) ||
               capital > 0 ||
               (managerName != null && !managerName.isEmpty());
    }

    public boolean hasCommercialRegisterData() {
        // Only a non-empty register number counts. The dates, issuer and status are not consulted.
        return commercialRegisterNumber != null && !commercialRegisterNumber.isEmpty();
    }

    @Override
    public String toString() {
        // Returns the display name, so any code that prints a Company shows the same text as
        // getDisplayName.
        return getDisplayName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Company company = (Company) o;
        // Compares only the id, so two companies with different data but the same id are equal.
        // All unsaved instances share the default id 0 and therefore compare equal to each other.
        return id == company.id;
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, so equal companies always land in the
        // same hash bucket.
        return Integer.hashCode(id);
    }

    // Getters and Setters for Responsible Lawyer
    public Integer getResponsibleLawyerId() {
        return responsibleLawyerId;
    }

    public void setResponsibleLawyerId(Integer responsibleLawyerId) {
        this.responsibleLawyerId = responsibleLawyerId;
    }

    public Lawyer getResponsibleLawyer() {
        return responsibleLawyer;
    }

    public void setResponsibleLawyer(Lawyer responsibleLawyer) {
        this.responsibleLawyer = responsibleLawyer;
        // Only a non-null lawyer updates the stored id. Passing null clears the object but keeps
        // the old responsibleLawyerId.
        if (responsibleLawyer != null) {
            this.responsibleLawyerId = responsibleLawyer.getId();
        }
    }
}
