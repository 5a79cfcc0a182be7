/*
 * Holds one stage of a lawsuit as a mutable bean. It keeps the link to its lawsuit, the court and
 * case numbering, the client and opponent roles for this stage, closure data, audit timestamps,
 * and lists of related records such as sessions, judgments and police reports. With only a
 * no-argument constructor, callers fill it through setters. Each list getter builds an empty list
 * when its field is null, so callers can add to the result directly. The status and closure fields
 * drive isActive and isClosed, and toString builds a short label from the stage type, case number,
 * year and court.
 */
package com.example.demo.model;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * LitigationStage entity representing a stage in the litigation process.
 * Includes case source, case classification, and admin case numbers.
 */
public class LitigationStage {

    // Primary key
    private int id;

    // Foreign key to Lawsuit
    private int lawsuitId;

    // Stage information
    private StageType stageType = StageType.PRIMARY;
    /**
     * Optional in toString: a null or empty value is left out, along with the "/" that would join
     * it to the year.
     */
    private String caseNumber;

    /**
     * Boxed so an unset year stays null, and toString then omits it rather than printing 0.
     */
    private Integer caseYear;

    /**
     * When null or empty, toString drops the court and the space before it.
     */
    private String courtName;

    /**
     * Starts as "جارية", the only status isActive accepts. isClosed checks a different value,
     * "محفوظة".
     */
    private String status = "جارية";

    // Primary stage fields
    private LocalDate caseRegistrationDate;              // تاريخ تسجيل القضية
    private String circuitNumber;                        // رقم الدائرة
    private String circuitName;                          // اسم الدائرة
    private String judgeName;                            // القاضي
    private String caseFileNumber;                       // رقم ملف القضية
    private String officeNumber;                         // رقم المكتب
    private String classification;                       // التصنيف
    private String authority;
    private String authorityName;

    private String lawyerName;

    // Case source and classification fields
    private String automaticCaseNumber;                 // مصدر رقم القضية
    private String previousCircuit;                      // الدائرة السابقة
    /**
     * Boxed, so null means no power of attorney is linked. setPowerOfAttorney does not touch this
     * id, so the two can differ.
     */
    private Integer powerOfAttorneyId;                 // رقم الوكالة

    // Stage-specific roles
    private String clientRole;                           // دور موكلنا في هذه المرحلة (مدعي/مدعى عليه/مدعي عليه/مدعى عليه وفرعي)
    /**
     * Free text with no default; clientRole and opponentRole stay null until set.
     */
    private String opponentRole;                         // دور الخصم في هذه المرحلة

    // Lawyer assigned to this phase
    private Integer lawyerId;                            // ID of lawyer assigned to this phase
    /**
     * transient keeps this object out of Java serialization, while lawyerId, filled by setLawyer,
     * is still written.
     */
    private transient Lawyer lawyer;                     // Lawyer assigned to this phase

    // Notes
    private String notes;

    // Audit fields
    private long createdDate;
    private long updatedDate;
    /**
     * Soft-delete flag: while true, isActive returns false whatever the status holds.
     */
    private boolean isDeleted = false;

    // Closure/Finalization fields
    private java.time.LocalDate closedDate;           // تاريخ الحجز/الإقفال
    private String closedReason;                      // سبب الحجز/الإقفال
    /**
     * Boxed; null when no target stage has been recorded.
     */
    private Integer promotedToStageId;                // الترقية إلى مرحلة أخرى

    // Judgment service date
    private LocalDate judgmentServedDate;             // تاريخ تبليغ الحكم الابتدائي/الاستئنافي

    // Related entities
    private List<JudicialSession> sessions = new ArrayList<>();
    /**
     * Each related list starts empty. A setter may later store null, and the matching getter then
     * puts a fresh empty list back in place.
     */
    private List<AdministrativeTask> administrativeTasks = new ArrayList<>();
    private List<Judgment> judgments = new ArrayList<>();
    private List<Expert> experts = new ArrayList<>();
    private List<PoliceReport> policeReports = new ArrayList<>();
    private List<ProsecutionInvestigation> prosecutionInvestigations = new ArrayList<>();
    private List<ExecutionProcedure> executionProcedures = new ArrayList<>();
    private OpposingCounsel opposingCounsel;
    private PowerOfAttorney powerOfAttorney;


    // Default constructor
    public LitigationStage() {}

    // Getters and Setters
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getLawsuitId() {
        return lawsuitId;
    }

    public void setLawsuitId(int lawsuitId) {
        this.lawsuitId = lawsuitId;
    }

    public StageType getStageType() {
        return stageType;
    }

    /**
     * Accepts null; getStageTypeName and toString then show an empty name instead of throwing.
     */
    public void setStageType(StageType stageType) {
        this.stageType = stageType;
    }

    /**
     * Returns "" rather than null when no stage type is set, so callers can concatenate the result
     * directly.
     */
    public String getStageTypeName() {
        return stageType != null ? stageType.getDisplayName() : "";
    }

    public String getCaseNumber() {
        return caseNumber;
    }

    public void setCaseNumber(String caseNumber) {
        this.caseNumber = caseNumber;
    }

    public Integer getCaseYear() {
        return caseYear;
    }

    public void setCaseYear(Integer caseYear) {
        this.caseYear = caseYear;
    }

    public String getCourtName() {
        return courtName;
    }

    public void setCourtName(String courtName) {
        this.courtName = courtName;
    }

    public String getStatus() {
        return status;
    }

    /**
     * No checking is done. isActive and isClosed use exact string equality, so a null or
     * differently spaced value matches neither "جارية" nor "محفوظة".
     */
    public void setStatus(String status) {
        this.status = status;
    }

    // Primary stage field getters/setters
    public LocalDate getCaseRegistrationDate() {
        return caseRegistrationDate;
    }

    public void setCaseRegistrationDate(LocalDate caseRegistrationDate) {
        this.caseRegistrationDate = caseRegistrationDate;
    }

    public String getCircuitNumber() {
        return circuitNumber;
    }

    public void setCircuitNumber(String circuitNumber) {
        this.circuitNumber = circuitNumber;
    }

    public String getCircuitName() {
        return circuitName;
    }

    public void setCircuitName(String circuitName) {
        this.circuitName = circuitName;
    }

    public String getJudgeName() {
        return judgeName;
    }

    public void setJudgeName(String judge) {
        this.judgeName = judge;
    }

    public String getCaseFileNumber() {
        return caseFileNumber;
    }

    public void setCaseFileNumber(String caseFileNumber) {
        this.caseFileNumber = caseFileNumber;
    }

    public String getOfficeNumber() {
        return officeNumber;
    }

    public void setOfficeNumber(String officeNumber) {
        this.officeNumber = officeNumber;
    }

    public String getClassification() {
        return classification;
    }

    public void setClassification(String classification) {
        this.classification = classification;
    }

    public String getAuthority() {
        return authority;
    }

    public void setAuthority(String authority) {this.authority = authority;}

    public String getAuthorityName() {
        return authorityName;
    }

    public void setAuthorityName(String authorityName) {this.authorityName = authorityName;}

    public String getLawyerName() { return lawyerName; }

    public void setLawyerName(String lawyerName) { this.lawyerName = lawyerName; }

    public String getAutomaticCaseNumber() {
        return automaticCaseNumber;
    }

    public void setAutomaticCaseNumber(String automaticCaseNumber) {
        this.automaticCaseNumber = automaticCaseNumber;
    }

    public String getPreviousCircuit() {
        return previousCircuit;
    }

    public void setPreviousCircuit(String previousCircuit) {
        this.previousCircuit = previousCircuit;
    }

    public Integer getPowerOfAttorneyId() {
        return powerOfAttorneyId;
    }

    public void setPowerOfAttorneyId(Integer powerOfAttorneyId) {
        this.powerOfAttorneyId = powerOfAttorneyId;
    }

    public String getClientRole() {
        return clientRole;
    }

    public void setClientRole(String clientRole) {
        this.clientRole = clientRole;
    }

    public String getOpponentRole() {
        return opponentRole;
    }

    public void setOpponentRole(String opponentRole) {
        this.opponentRole = opponentRole;
    }

    public Integer getLawyerId() {
        return lawyerId;
    }

    public void setLawyerId(Integer lawyerId) {
        this.lawyerId = lawyerId;
    }

    public Lawyer getLawyer() {
        return lawyer;
    }

    public void setLawyer(Lawyer lawyer) {
        this.lawyer = lawyer;
        // Only a non-null lawyer updates lawyerId. Passing null clears the object but keeps the
        // old id, so lawyerId still names the last assigned lawyer.
        if (lawyer != null) {
            this.lawyerId = lawyer.getId();
        }
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    public long getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(long updatedDate) {
        this.updatedDate = updatedDate;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    /**
     * Never returns null. The result is the stored list itself, so adding to it changes this
     * stage.
     */
    public List<JudicialSession> getSessions() {
        if (sessions == null) {
            sessions = new ArrayList<>();
        }
        return sessions;
    }

    /**
     * Stores the given list itself, not a copy; later changes by the caller show up here.
     */
    public void setSessions(List<JudicialSession> sessions) {
        this.sessions = sessions;
    }

    public List<AdministrativeTask> getAdministrativeTasks() {
        if (administrativeTasks == null) {
            administrativeTasks = new ArrayList<>();
        }
        return administrativeTasks;
    }

    public void setAdministrativeTasks(List<AdministrativeTask> administrativeTasks) {
        this.administrativeTasks = administrativeTasks;
    }

    public List<Judgment> getJudgments() { if (judgments == null) {
        judgments = new ArrayList<>();
    }
        return judgments;
    }

    public void setJudgments(List<Judgment> judgments) {
        this.judgments = judgments;
    }

    public List<Expert> getExperts() {
        if (experts == null) {
            experts = new ArrayList<>();
        }
        return experts;
    }

    public void setExperts(List<Expert> experts) {
        this.experts = experts;
    }

    public List<PoliceReport> getPoliceReports() {
        if (policeReports == null) {
            policeReports = new ArrayList<>();
        }
        return policeReports;
    }

    public void setPoliceReports(List<PoliceReport> policeReports) {
        this.policeReports = policeReports;
    }

    public List<ProsecutionInvestigation> getProsecutionInvestigations() {
        if (prosecutionInvestigations == null) {
            prosecutionInvestigations = new ArrayList<>();
        }
        return prosecutionInvestigations;
    }

    public void setProsecutionInvestigations(List<ProsecutionInvestigation> prosecutionInvestigations) {
        this.prosecutionInvestigations = prosecutionInvestigations;
    }

    public List<ExecutionProcedure> getExecutionProcedures() {
        if (executionProcedures == null) {
            executionProcedures = new ArrayList<>();
        }
        return executionProcedures;
    }

    public void setExecutionProcedures(List<ExecutionProcedure> executionProcedures) {
        this.executionProcedures = executionProcedures;
    }

    public OpposingCounsel getOpposingCounsel() { return opposingCounsel; }

    public void setOpposingCounsel(OpposingCounsel opposingCounsel) { this.opposingCounsel = opposingCounsel; }

    public PowerOfAttorney getPowerOfAttorney() { return powerOfAttorney; }

    public void setPowerOfAttorney(PowerOfAttorney powerOfAttorney) { this.powerOfAttorney = powerOfAttorney; }

    public boolean isActive() {
        // Needs both conditions. For example, status "جارية" with isDeleted true gives false, and
        // status "محفوظة" with isDeleted false also gives false.
        return !isDeleted && "جارية".equals(status);
    }

    public java.time.LocalDate getClosedDate() { return closedDate; }

    /**
     * Any non-null date makes isClosed true whatever the status. Setting null leaves isClosed to
     * depend on the status alone.
     */
    public void setClosedDate(java.time.LocalDate closedDate) { this.closedDate = closedDate; }

    public String getClosedReason() { return closedReason; }

    public void setClosedReason(String closedReason) { this.closedReason = closedReason; }

    public Integer getPromotedToStageId() { return promotedToStageId; }

    public void setPromotedToStageId(Integer promotedToStageId) { this.promotedToStageId = promotedToStageId; }

    // Judgment service date getters/setters
    public LocalDate getJudgmentServedDate() {
        return judgmentServedDate;
    }

    public void setJudgmentServedDate(LocalDate judgmentServedDate) {
        this.judgmentServedDate = judgmentServedDate;
    }

    public boolean isClosed() {
        // Either test closes the stage. A stage with status "جارية", a closedDate and isDeleted
        // false is therefore both active and closed at once.
        return "محفوظة".equals(status) || closedDate != null;
    }

    // ==================== HELPER METHODS ====================
    @Override
    public String toString() {
        // Null parts become empty strings, so the checks below only need isEmpty and the output
        // never contains the word null.
        String caseNum = (caseNumber != null) ? caseNumber : "";
        String caseYr = (caseYear != null) ? String.valueOf(caseYear) : "";
        String court = (courtName != null) ? courtName : "";

        StringBuilder sb = new StringBuilder();
        sb.append(stageType != null ? stageType.getDisplayName() : "");

        // The " - " separator is added only when at least one of number, year or court follows, so
        // a bare stage shows just its display name.
        if (!caseNum.isEmpty() || !caseYr.isEmpty() || !court.isEmpty()) {
            sb.append(" - ");
        }

        sb.append(caseNum);

        // The slash appears only between two present values. Number "15" with year 2023 gives
        // "15/2023"; number alone gives "15"; year alone gives "2023".
        if (!caseNum.isEmpty() && !caseYr.isEmpty()) {
            sb.append("/");
        }

        sb.append(caseYr);

        if (!court.isEmpty()) {
            // With the display name D, number "15", year 2023 and court "C", the result is "D -
            // 15/2023 C". With only the court it is "D - C", with no space before the court.
            if (!caseNum.isEmpty() || !caseYr.isEmpty()) {
                sb.append(" ");
            }
            sb.append(court);
        }

        return sb.toString();
    }

}
