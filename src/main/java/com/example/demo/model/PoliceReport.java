/*
 * Holds one police report tied to a case and a stage. It stores the report number, date, station,
 * officer, incident time and description, plus extra dispatch and administrative numbers, notes
 * and a documents path. Three transient lists carry files and attachments waiting to be saved or
 * removed; their getters rebuild an empty list when null. getDisplayString builds a short label
 * from the report number and station, and equals and hashCode use only id, caseId and
 * reportNumber.
 */
package com.example.demo.model;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * PoliceReport entity representing police reports for litigation case files.
 * Stores police report details and incident information.
 */
public class PoliceReport {
    private int id;
    private int caseId;
    /**
     * Neither constructor assigns this, so it stays 0 until setStageId is called.
     */
    private int stageId;
    private String reportNumber;
    private LocalDate reportDate;
    private String policeStation;
    private String officerName;
    private LocalDateTime incidentDateTime;
    private String incidentDescription;

    // Dispatch and administrative fields
    private String initialReportNumber;     // محضر ضبط الأولي
    private String dispatchNumber;           // الوارد رقم
    private String administrativeNumber;     // رقم إداري
    private String primaryCaseNumber;        // الرقم الأولي


    private String notes;
    private String documentsPath;

    /**
     * The three lists are transient, so Java serialization skips them. The two pending lists hold
     * attachments to add and to remove.
     */
    private transient List<File> attachments = new ArrayList<>();
    private transient List<Attachment> pendingAttachments = new ArrayList<>();
    private transient List<Attachment> pendingDeletedAttachments = new ArrayList<>();

    public PoliceReport() {
        // Default constructor
    }

    /**
     * Constructor for basic police report information
     */
    public PoliceReport(String policeReportNumber, LocalDate policeReportDate, String stationNumber, int caseId) {
        this();
        this.reportNumber = policeReportNumber;
        this.reportDate = policeReportDate;
        // The stationNumber argument is stored as the police station.
        this.policeStation = stationNumber;
        this.caseId = caseId;
    }

    /**
     * Full constructor; officer rank, incident location, witnesses, evidence,
     * report status and created date are accepted but not stored
     */
    public PoliceReport(int id, int caseId, String policeReportNumber, LocalDate reportDate,
                        String policeStation, String officerName, String officerRank,
                        String incidentLocation, LocalDateTime incidentDateTime, String incidentDescription,
                        String witnessName, String evidenceDescription, String reportStatus, String notes, String documentsPath, LocalDateTime createdDate) {
        // stageId, the dispatch and administrative numbers, and the attachment lists are not set
        // here and keep their defaults.
        this.id = id;
        this.caseId = caseId;
        this.reportNumber = policeReportNumber;
        this.reportDate = reportDate;
        this.policeStation = policeStation;
        this.officerName = officerName;
        this.incidentDateTime = incidentDateTime;
        this.incidentDescription = incidentDescription;
        this.notes = notes;
        this.documentsPath = documentsPath;
    }

    // Getters and Setters
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public int getCaseId() { return caseId; }
    public void setCaseId(int caseId) { this.caseId = caseId; }

    public int getStageId() { return stageId; }
    public void setStageId(int stageId) { this.stageId = stageId; }

    public String getReportNumber() { return reportNumber; }
    public void setReportNumber(String reportNumber) { this.reportNumber = reportNumber; }

    public LocalDate getReportDate() { return reportDate; }
    public void setReportDate(LocalDate reportDate) { this.reportDate = reportDate; }

    public String getPoliceStation() { return policeStation; }
    public void setPoliceStation(String policeStation) { this.policeStation = policeStation; }

    public String getOfficerName() { return officerName; }
    public void setOfficerName(String officerName) { this.officerName = officerName; }

    // Dispatch and administrative field getters/setters
    public String getInitialReportNumber() { return initialReportNumber; }
    public void setInitialReportNumber(String initialReportNumber) { this.initialReportNumber = initialReportNumber; }

    public String getDispatchNumber() { return dispatchNumber; }
    public void setDispatchNumber(String dispatchNumber) { this.dispatchNumber = dispatchNumber; }

    public String getAdministrativeNumber() { return administrativeNumber; }
    public void setAdministrativeNumber(String administrativeNumber) { this.administrativeNumber = administrativeNumber; }

    public String getPrimaryCaseNumber() { return primaryCaseNumber; }
    public void setPrimaryCaseNumber(String primaryCaseNumber) { this.primaryCaseNumber = primaryCaseNumber; }

    public LocalDateTime getIncidentDateTime() { return incidentDateTime; }
    public void setIncidentDateTime(LocalDateTime incidentDateTime) { this.incidentDateTime = incidentDateTime; }

    public String getIncidentDescription() { return incidentDescription; }
    public void setIncidentDescription(String incidentDescription) { this.incidentDescription = incidentDescription; }
    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    public String getDocumentsPath() {
        return documentsPath;
    }

    public void setDocumentsPath(String documentsPath) {
        this.documentsPath = documentsPath;
    }

    public List<File> getAttachments() {
        // Never returns null. The stored list itself is returned, so additions by the caller are
        // kept on this report.
        if (attachments == null) {
            attachments = new ArrayList<>();
        }
        return attachments;
    }

    public void setAttachments(List<File> attachments) {
        this.attachments = attachments;
    }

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

    /**
     * Returns a formatted string for display purposes
     */
    public String getDisplayString() {
        StringBuilder sb = new StringBuilder();

        // A value holding only whitespace counts as missing, but a non-blank value is appended as
        // given, without trimming.
        if (reportNumber != null && !reportNumber.trim().isEmpty()) {
            sb.append("محضر رقم: ").append(reportNumber);
        }

        if (policeStation != null && !policeStation.trim().isEmpty()) {
            // The " - " goes in only when a report number came first. Number "12" with station "S"
            // gives "محضر رقم: 12 - S", while station "S" alone gives "S".
            if (sb.length() > 0) sb.append(" - ");
            sb.append(policeStation);
        }
        // When both fields are null or blank, a fixed placeholder is returned instead of an empty
        // string.
        return sb.length() > 0 ? sb.toString() : "[لا توجد معلومات محضر]";
    }

    @Override
    public String toString() {
        // Leaves out stageId, the dispatch and administrative numbers, and all attachment lists.
        return "PoliceReport{" +
                "id=" + id +
                ", caseId=" + caseId +
                ", reportNumber='" + reportNumber + '\'' +
                ", reportDate=" + reportDate +
                ", policeStation='" + policeStation + '\'' +
                ", officerName='" + officerName + '\'' +
                ", incidentDateTime=" + incidentDateTime +
                ", incidentDescription='" + incidentDescription + '\'' +
                ", notes='" + notes + '\'' +
                ", documentPath='" + documentsPath + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        PoliceReport that = (PoliceReport) obj;
        // Only these three fields count. Two reports both left at id 0 in the same case with the
        // same number are equal even if every other field differs.
        return id == that.id && caseId == that.caseId && Objects.equals(reportNumber, that.reportNumber);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal reports hash alike. Changing any of them
        // after the report is placed in a hash-based collection stops it from being found there.
        return Objects.hash(id, caseId, reportNumber);
    }
}
