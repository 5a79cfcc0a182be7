/*
 * Models an expert appointed in a case, with appointment details, task and report dates, report
 * status and fees, as a mutable bean. The two short constructors fill defaults for creation time,
 * report status and fees. The full constructor takes every value as given, including nulls. Two
 * derived checks read the fields: whether the report is past due, and how much of the estimated
 * fee is still unpaid. Equality and hashing use id, caseId, name and appointmentDecisionNumber,
 * and transient lists hold attachments pending addition or deletion.
 */
package com.example.demo.model;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Expert {
    private int id;
    private int caseId;
    /**
     * No constructor takes this field, so it stays 0 until setStageId is called.
     */
    private int stageId;
    private String name;
    private String phoneNumber;
    private String address;
    private String specialization;
    private String appointmentDecisionNumber;
    private LocalDate appointmentDate;
    private String issuingAuthority;
    private String assignedTaskDescription;
    private LocalDate taskReceiptDate;
    private LocalDate firstMeetingDate;
    private LocalDate reportDueDate;
    private LocalDate reportSubmissionDate;
    /**
     * Free-text status. isReportOverdue treats one exact literal as ending the overdue check and
     * treats every other value, null included, as still open.
     */
    private String reportStatus;
    /**
     * Fee amounts are plain doubles with no validation, so negative values are accepted and flow
     * into getRemainingFees.
     */
    private double estimatedFees;
    private double paidFees;
    private LocalDate paymentDate;
    private String paymentReceiptNumber;
    private String finalReportPath;
    private String notes;
    private LocalDateTime createdDate;

    // ===== КОНСТРУКТОРЫ =====

    public Expert() {
        // Creation time comes from the system clock at construction. The report status starts at
        // the default literal, and both fee amounts start at 0.
        this.createdDate = LocalDateTime.now();
        this.reportStatus = "قيد الإعداد";
        this.estimatedFees = 0.0;
        this.paidFees = 0.0;
    }

    public Expert(int caseId, String name, String specialization, String phoneNumber) {
        // Chains to the no-arg constructor first, so the creation time, default status and zero
        // fees are set before the four given fields; id and the other fields keep Java defaults.
        this();
        this.caseId = caseId;
        this.name = name;
        this.specialization = specialization;
        this.phoneNumber = phoneNumber;
    }

    /**
     * Does not chain to the no-arg constructor, so a null createdDate or reportStatus stays null
     * instead of taking a default; stageId is not a parameter and stays 0.
     */
    public Expert(int id, int caseId, String name, String phoneNumber, String address,
            String specialization, String appointmentDecisionNumber, LocalDate appointmentDate,
            String issuingAuthority, String assignedTaskDescription, LocalDate taskReceiptDate,
            LocalDate firstMeetingDate, LocalDate reportDueDate, LocalDate reportSubmissionDate,
            String reportStatus, double estimatedFees, double paidFees, LocalDate paymentDate,
            String paymentReceiptNumber, String finalReportPath, String notes, LocalDateTime createdDate) {
        this.id = id;
        this.caseId = caseId;
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.address = address;
        this.specialization = specialization;
        this.appointmentDecisionNumber = appointmentDecisionNumber;
        this.appointmentDate = appointmentDate;
        this.issuingAuthority = issuingAuthority;
        this.assignedTaskDescription = assignedTaskDescription;
        this.taskReceiptDate = taskReceiptDate;
        this.firstMeetingDate = firstMeetingDate;
        this.reportDueDate = reportDueDate;
        this.reportSubmissionDate = reportSubmissionDate;
        this.reportStatus = reportStatus;
        this.estimatedFees = estimatedFees;
        this.paidFees = paidFees;
        this.paymentDate = paymentDate;
        this.paymentReceiptNumber = paymentReceiptNumber;
        this.finalReportPath = finalReportPath;
        this.notes = notes;
        this.createdDate = createdDate;
    }

    // ===== ГЕТТЕРЫ И СЕТТЕРЫ =====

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getSpecialization() {
        return specialization;
    }

    public void setSpecialization(String specialization) {
        this.specialization = specialization;
    }

    public String getAppointmentDecisionNumber() {
        return appointmentDecisionNumber;
    }

    public void setAppointmentDecisionNumber(String appointmentDecisionNumber) {
        this.appointmentDecisionNumber = appointmentDecisionNumber;
    }

    public LocalDate getAppointmentDate() {
        return appointmentDate;
    }

    public void setAppointmentDate(LocalDate appointmentDate) {
        this.appointmentDate = appointmentDate;
    }

    public String getIssuingAuthority() {
        return issuingAuthority;
    }

    public void setIssuingAuthority(String issuingAuthority) {
        this.issuingAuthority = issuingAuthority;
    }

    public String getAssignedTaskDescription() {
        return assignedTaskDescription;
    }

    public void setAssignedTaskDescription(String assignedTaskDescription) {
        this.assignedTaskDescription = assignedTaskDescription;
    }

    public LocalDate getTaskReceiptDate() {
        return taskReceiptDate;
    }

    public void setTaskReceiptDate(LocalDate taskReceiptDate) {
        this.taskReceiptDate = taskReceiptDate;
    }

    public LocalDate getFirstMeetingDate() {
        return firstMeetingDate;
    }

    public void setFirstMeetingDate(LocalDate firstMeetingDate) {
        this.firstMeetingDate = firstMeetingDate;
    }

    public LocalDate getReportDueDate() {
        return reportDueDate;
    }

    public void setReportDueDate(LocalDate reportDueDate) {
        this.reportDueDate = reportDueDate;
    }

    public LocalDate getReportSubmissionDate() {
        return reportSubmissionDate;
    }

    public void setReportSubmissionDate(LocalDate reportSubmissionDate) {
        this.reportSubmissionDate = reportSubmissionDate;
    }

    public String getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(String reportStatus) {
        this.reportStatus = reportStatus;
    }

    public double getEstimatedFees() {
        return estimatedFees;
    }

    public void setEstimatedFees(double estimatedFees) {
        this.estimatedFees = estimatedFees;
    }

    public double getPaidFees() {
        return paidFees;
    }

    public void setPaidFees(double paidFees) {
        this.paidFees = paidFees;
    }

    public LocalDate getPaymentDate() {
        return paymentDate;
    }

    public void setPaymentDate(LocalDate paymentDate) {
        this.paymentDate = paymentDate;
    }

    public String getPaymentReceiptNumber() {
        return paymentReceiptNumber;
    }

    public void setPaymentReceiptNumber(String paymentReceiptNumber) {
        this.paymentReceiptNumber = paymentReceiptNumber;
    }

    public String getFinalReportPath() {
        return finalReportPath;
    }

    public void setFinalReportPath(String finalReportPath) {
        this.finalReportPath = finalReportPath;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public LocalDateTime getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(LocalDateTime createdDate) {
        this.createdDate = createdDate;
    }

    // ===== БИЗНЕС-МЕТОДЫ =====

    /**
     * Проверяет, просрочен ли срок сдачи заключения
     */
    public boolean isReportOverdue() {
        // With no due date, or with the status exactly equal to the checked literal, the report
        // cannot be late. The match is exact and case-sensitive, so a status with extra spaces
        // still counts as open.
        if (reportDueDate == null || "تم الإيداع".equals(reportStatus)) {
            return false;
        }
        // Uses a strict before-today test against the system clock: a due date of today is not
        // overdue, but yesterday is.
        return reportDueDate.isBefore(LocalDate.now());
    }

    /**
     * Возвращает оставшуюся сумму к оплате
     */
    public double getRemainingFees() {
        // Not clamped: estimated 500 with paid 200 gives 300, while paid 700 gives -200.
        return estimatedFees - paidFees;
    }

    @Override
    public String toString() {
        // Includes only the identifying, date, status and fee fields; phone, address, task text,
        // notes, receipt number and report path are left out.
        return "Expert{" +
                "id=" + id +
                ", caseId=" + caseId +
                ", name='" + name + '\'' +
                ", specialization='" + specialization + '\'' +
                ", appointmentDecisionNumber='" + appointmentDecisionNumber + '\'' +
                ", appointmentDate=" + appointmentDate +
                ", reportDueDate=" + reportDueDate +
                ", reportStatus='" + reportStatus + '\'' +
                ", estimatedFees=" + estimatedFees +
                ", paidFees=" + paidFees +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Expert expert = (Expert) o;
        // Compares id, caseId, name and appointmentDecisionNumber, and two null names or numbers
        // count as equal. So two new experts with id 0 in the same case, with the same name and
        // decision number, are equal.
        return id == expert.id && caseId == expert.caseId &&
                Objects.equals(name, expert.name) &&
                Objects.equals(appointmentDecisionNumber, expert.appointmentDecisionNumber);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal experts hash alike. Changing any of them
        // while the object is in a hash-based set or is a map key changes its hash.
        return Objects.hash(id, caseId, name, appointmentDecisionNumber);
    }

    // Pending attachment changes
    private transient List<Attachment> pendingAttachments = new ArrayList<>();
    /**
     * Both pending lists are transient and start empty, so serialization that honors the modifier
     * leaves them out.
     */
    private transient List<Attachment> pendingDeletedAttachments = new ArrayList<>();

    public List<Attachment> getPendingAttachments() {
        // Replaced with a fresh empty list when null, whether from the setter or from a
        // construction path that skips field initializers, so callers can add without a null
        // check.
        if (pendingAttachments == null)
            pendingAttachments = new ArrayList<>();
        return pendingAttachments;
    }

    public void setPendingAttachments(List<Attachment> pendingAttachments) {
        this.pendingAttachments = pendingAttachments;
    }

    public List<Attachment> getPendingDeletedAttachments() {
        // Applies the same lazy fallback to the deletion list, so later calls return the list that
        // was created.
        if (pendingDeletedAttachments == null)
            pendingDeletedAttachments = new ArrayList<>();
        return pendingDeletedAttachments;
    }

    public void setPendingDeletedAttachments(List<Attachment> pendingDeletedAttachments) {
        this.pendingDeletedAttachments = pendingDeletedAttachments;
    }
}
