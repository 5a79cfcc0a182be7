/*
 * Holds one prosecution investigation tied to a case and a stage: reference numbers, dates,
 * prosecutor and office, free-text fields for charges, evidence and statements, a status string, a
 * document path and a creation timestamp. The default constructor stamps the creation time and an
 * initial status, and the basic constructor chains to it, while the full constructor takes every
 * value as passed. getInvestigationNumber and setInvestigationNumber are aliases for the local
 * prosecution number, which also feeds the display label, equality and hashing. isOngoing and
 * isCompleted test the status by exact text, and two transient attachment lists are kept beside
 * the record.
 */
package com.example.demo.model;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Represents prosecution investigation information for legal cases.
 * Contains detailed tracking of investigation processes and outcomes.
 */
public class ProsecutionInvestigation {
    private int id;
    /**
     * Plain int holding the owning case's id; equals and hashCode use it together with id and the
     * local number.
     */
    private int caseId; // Foreign key to Case
    /**
     * Set only through setStageId; neither constructor fills it, and it is absent from toString,
     * equals and hashCode.
     */
    private int stageId; // Foreign key to CaseStage

    /**
     * This number and the central number below are set only through setters; the full constructor
     * does not take them, and toString omits both.
     */
    private String policeReportNumber;
    /**
     * Backs both the prosecutionLocalNumber and investigationNumber accessors, so writing through
     * either name changes the same value.
     */
    private String prosecutionLocalNumber;
    private String prosecutionCentralNumber;

    private LocalDate investigationDate; // تاريخ تحقيق النيابة
    private String prosecutorName; // اسم وكيل النيابة
    private String prosecutionOffice; // مكتب النيابة
    private String investigationType; // نوع التحقيق
    private String charges; // الاتهامات
    private String investigationResult; // نتيجة التحقيق
    private String witnesses; // الشهود
    private String evidence; // الأدلة
    private String defendantStatement; // أقوال المتهم
    private String victimStatement; // أقوال المجني عليه
    private LocalDate nextHearingDate; // تاريخ الجلسة التالية
    /**
     * isOngoing and isCompleted read this by exact string comparison. The default constructor
     * fills it, while the full constructor copies it as passed.
     */
    private String investigationStatus; // حالة التحقيق
    private String notes; // ملاحظات
    private String documentPath; // مسار المستند
    /**
     * The default constructor fills this with the current date-time. Records built that way carry
     * their construction moment unless setCreatedDate later replaces it.
     */
    private LocalDateTime createdDate; // تاريخ الإنشاء

    // Default constructor
    public ProsecutionInvestigation() {
        this.createdDate = LocalDateTime.now();
        this.investigationStatus = "جاري"; // Ongoing
    }

    // Constructor for basic creation
    public ProsecutionInvestigation(String prosecutionLocalNumber, LocalDate investigationDate,
                                   String prosecutorName, int caseId) {
        // Chaining first sets the creation time and initial status before the given fields, and
        // the assignments that follow do not touch those two values.
        this();
        this.prosecutionLocalNumber = prosecutionLocalNumber;
        this.investigationDate = investigationDate;
        this.prosecutorName = prosecutorName;
        this.caseId = caseId;
    }

    public String getPoliceReportNumber() {
        return policeReportNumber;
    }

    public void setPoliceReportNumber(String policeReportNumber) {
        this.policeReportNumber = policeReportNumber;
    }

    public String getProsecutionLocalNumber() {
        return prosecutionLocalNumber;
    }

    public void setProsecutionLocalNumber(String prosecutionLocalNumber) {
        this.prosecutionLocalNumber = prosecutionLocalNumber;
    }

    public String getProsecutionCentralNumber() {
        return prosecutionCentralNumber;
    }

    public void setProsecutionCentralNumber(String prosecutionCentralNumber) {
        this.prosecutionCentralNumber = prosecutionCentralNumber;
    }

    // Full constructor
    public ProsecutionInvestigation(int id, int caseId,
                                   String prosecutionLocalNumber, LocalDate investigationDate,
                                   String prosecutorName, String prosecutionOffice, String investigationType,
                                   String charges, String investigationResult, String witnesses,
                                   String evidence, String defendantStatement, String victimStatement,
                                   LocalDate nextHearingDate, String investigationStatus, String notes,
                                   String documentPath, LocalDateTime createdDate) {
        // Does not chain to the default constructor, so a null createdDate or investigationStatus
        // argument stays null; with a null status, isOngoing and isCompleted both return false.
        this.id = id;
        this.caseId = caseId;
        this.prosecutionLocalNumber = prosecutionLocalNumber;
        this.investigationDate = investigationDate;
        this.prosecutorName = prosecutorName;
        this.prosecutionOffice = prosecutionOffice;
        this.investigationType = investigationType;
        this.charges = charges;
        this.investigationResult = investigationResult;
        this.witnesses = witnesses;
        this.evidence = evidence;
        this.defendantStatement = defendantStatement;
        this.victimStatement = victimStatement;
        this.nextHearingDate = nextHearingDate;
        this.investigationStatus = investigationStatus;
        this.notes = notes;
        this.documentPath = documentPath;
        this.createdDate = createdDate;
    }

    // Getters and Setters
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCaseId() {
        return caseId;
    }

    public void setCaseId(int caseId) {
        this.caseId = caseId;
    }

    public int getStageId() {
        return stageId;
    }

    public void setStageId(int stageId) {
        this.stageId = stageId;
    }

    /**
     * Alias for the local prosecution number, not a separate field; toString prints the same value
     * under the investigationNumber label.
     */
    public String getInvestigationNumber() {
        return prosecutionLocalNumber;
    }

    public void setInvestigationNumber(String investigationNumber) {
        this.prosecutionLocalNumber = investigationNumber;
    }

    public LocalDate getInvestigationDate() {
        return investigationDate;
    }

    public void setInvestigationDate(LocalDate investigationDate) {
        this.investigationDate = investigationDate;
    }

    public String getProsecutorName() {
        return prosecutorName;
    }

    public void setProsecutorName(String prosecutorName) {
        this.prosecutorName = prosecutorName;
    }

    public String getProsecutionOffice() {
        return prosecutionOffice;
    }

    public void setProsecutionOffice(String prosecutionOffice) {
        this.prosecutionOffice = prosecutionOffice;
    }

    public String getInvestigationType() {
        return investigationType;
    }

    public void setInvestigationType(String investigationType) {
        this.investigationType = investigationType;
    }

    public String getCharges() {
        return charges;
    }

    public void setCharges(String charges) {
        this.charges = charges;
    }

    public String getInvestigationResult() {
        return investigationResult;
    }

    public void setInvestigationResult(String investigationResult) {
        this.investigationResult = investigationResult;
    }

    public String getWitnesses() {
        return witnesses;
    }

    public void setWitnesses(String witnesses) {
        this.witnesses = witnesses;
    }

    public String getEvidence() {
        return evidence;
    }

    public void setEvidence(String evidence) {
        this.evidence = evidence;
    }

    public String getDefendantStatement() {
        return defendantStatement;
    }

    public void setDefendantStatement(String defendantStatement) {
        this.defendantStatement = defendantStatement;
    }

    public String getVictimStatement() {
        return victimStatement;
    }

    public void setVictimStatement(String victimStatement) {
        this.victimStatement = victimStatement;
    }

    public LocalDate getNextHearingDate() {
        return nextHearingDate;
    }

    public void setNextHearingDate(LocalDate nextHearingDate) {
        this.nextHearingDate = nextHearingDate;
    }

    public String getInvestigationStatus() {
        return investigationStatus;
    }

    public void setInvestigationStatus(String investigationStatus) {
        this.investigationStatus = investigationStatus;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getDocumentPath() {
        return documentPath;
    }

    public void setDocumentPath(String documentPath) {
        this.documentPath = documentPath;
    }

    public LocalDateTime getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(LocalDateTime createdDate) {
        this.createdDate = createdDate;
    }

    // Utility methods
    public String getDisplayString() {
        StringBuilder sb = new StringBuilder();

        // Blank or whitespace-only values are skipped. For example, local number "7" and
        // prosecutor "N" give the number prefix with 7, then " - N"; a prosecutor alone gives just
        // "N".
        if (prosecutionLocalNumber != null && !prosecutionLocalNumber.trim().isEmpty()) {
            sb.append("تحقيق رقم: ").append(prosecutionLocalNumber);
        }

        if (prosecutorName != null && !prosecutorName.trim().isEmpty()) {
            if (sb.length() > 0) sb.append(" - ");
            sb.append(prosecutorName);
        }

        // Returns a fixed placeholder when neither part is present, so callers always get a
        // non-empty label.
        return sb.length() > 0 ? sb.toString() : "[لا توجد معلومات تحقيق]";
    }

    public boolean isOngoing() {
        // Putting the constant first in equals makes a null status return false instead of
        // throwing.
        return "جاري".equals(investigationStatus);
    }

    public boolean isCompleted() {
        // Any status other than the two tested literals, null included, makes both isOngoing and
        // isCompleted false.
        return "مكتمل".equals(investigationStatus);
    }

    @Override
    public String toString() {
        return "ProsecutionInvestigation{" +
                "id=" + id +
                ", caseId=" + caseId +
                ", investigationNumber='" + prosecutionLocalNumber + '\'' +
                ", investigationDate=" + investigationDate +
                ", prosecutorName='" + prosecutorName + '\'' +
                ", prosecutionOffice='" + prosecutionOffice + '\'' +
                ", investigationType='" + investigationType + '\'' +
                ", charges='" + charges + '\'' +
                ", investigationResult='" + investigationResult + '\'' +
                ", witnesses='" + witnesses + '\'' +
                ", evidence='" + evidence + '\'' +
                ", defendantStatement='" + defendantStatement + '\'' +
                ", victimStatement='" + victimStatement + '\'' +
                ", nextHearingDate=" + nextHearingDate +
                ", investigationStatus='" + investigationStatus + '\'' +
                ", notes='" + notes + '\'' +
                ", documentPath='" + documentPath + '\'' +
                ", createdDate=" + createdDate +
                '}';
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        ProsecutionInvestigation that = (ProsecutionInvestigation) obj;
        // Compares id, case id and local number only, the same fields hashed below, so equal
        // objects hash equally. The free-text fields, dates and stage id do not affect equality.
        return id == that.id &&
               caseId == that.caseId &&
               Objects.equals(prosecutionLocalNumber, that.prosecutionLocalNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, caseId, prosecutionLocalNumber);
    }

    // Helper fields for attachments
    private transient List<Attachment> pendingAttachments = new ArrayList<>();
    /**
     * Field initializers run before any constructor body wherever they sit in the class, so both
     * lists start empty for every constructor. Being transient, they come back null after default
     * deserialization, which the getters repair.
     */
    private transient List<Attachment> pendingDeletedAttachments = new ArrayList<>();

    /**
     * Returns the live list, creating an empty one first if the field is null, so callers can add
     * to it without a null check.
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
    /**
     * Accepts null; the next getter call then replaces it with a new empty list.
     */
    public void setPendingDeletedAttachments(List<Attachment> pendingDeletedAttachments) {
        this.pendingDeletedAttachments = pendingDeletedAttachments;
    }
}
