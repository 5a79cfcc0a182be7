/*
 * Holds an administrative task tied to a client, with optional lawsuit, stage and lawyer links,
 * and derives display state from its fields. Most content setters stamp updatedDate with the
 * current time, but the id, link, lawyer and date setters do not. setStatus fills in the
 * completion date the first time the completion status is set. The due-date checks ignore tasks
 * with no due date or with the completion or cancelled status; getActualStatus and the colour
 * getters build on those checks. Two transient lists collect attachments added or removed before
 * the task is saved.
 */
package com.example.demo.model;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * نموذج المهمة الإدارية
 * يحتوي على جميع البيانات المطلوبة للمهام الإدارية المرتبطة بالموكلين
 */
public class AdministrativeTask {
    private int id;
    private int clientId;
    private int lawsuitId;
    private int stageId;
    private String title;
    private String taskType;
    private String taskCategory; // التصنيف
    private String priority; // الأولوية
    private String status; // الحالة
    private String assignedTo; // محال إلى
    private String responsiblePerson; // المسؤول
    private LocalDate dueDate;
    private LocalDate completionDate; // تاريخ الإنجاز
    private String description;
    private String notes; // ملاحظات
    private double expenses; // المصروفات
    private String expenseNotes; // ملاحظات خاصة بالمصروفات
    private Integer assignedLawyerId;
    /**
     * Transient, so it is left out of serialization; only assignedLawyerId survives, and the
     * object must be looked up again.
     */
    private transient Lawyer assignedLawyer; // Cached lawyer object, not serialized
    private LocalDateTime createdDate;
    private LocalDateTime updatedDate;
    private String actions;

    /**
     * Sets the default priority and status that the colour getters rely on. createdDate and
     * updatedDate come from two separate now() calls, so they can differ by a few nanoseconds.
     */
    public AdministrativeTask() {
        this.createdDate = LocalDateTime.now();
        this.updatedDate = LocalDateTime.now();
        this.priority = "عادي"; // قيمة افتراضية
        this.status = "جديد"; // قيمة افتراضية
        this.expenses = 0.0;
        this.actions = "";
    }

    public AdministrativeTask(int clientId, String title, String taskType) {
        // Runs the no-argument constructor first so the defaults and timestamps are in place
        // before the three fields are set.
        this();
        this.clientId = clientId;
        this.title = title;
        this.taskType = taskType;
    }

    /**
     * Applies no defaults, so each value comes from the caller; lawsuitId, stageId and
     * assignedLawyerId stay 0 or null. priority must be non-null for getPriorityColor to work.
     */
    public AdministrativeTask(int id, int clientId, String title, String taskType, String taskCategory,
            String priority, String status, String assignedTo, String responsiblePerson,
            LocalDate dueDate, LocalDate completionDate, String description, String notes,
            double expenses, String expenseNotes, String actions,
            LocalDateTime createdDate, LocalDateTime updatedDate) {
        this.id = id;
        this.clientId = clientId;
        this.title = title;
        this.taskType = taskType;
        this.taskCategory = taskCategory;
        this.priority = priority;
        this.status = status;
        this.assignedTo = assignedTo;
        this.responsiblePerson = responsiblePerson;
        this.dueDate = dueDate;
        this.completionDate = completionDate;
        this.description = description;
        this.notes = notes;
        this.expenses = expenses;
        this.expenseNotes = expenseNotes;
        this.actions = actions;
        this.createdDate = createdDate;
        this.updatedDate = updatedDate;
    }

    // Getters and Setters
    public String getActions() {
        return actions;
    }

    public void setActions(String actions) {
        this.actions = actions;
        // Stamps the modification time like the other content setters; setId and the link setters
        // below do not.
        this.updatedDate = LocalDateTime.now();
    }

    public int getId() {
        return id;
    }

    /**
     * Changes the value that equals and hashCode use, so a task should not be re-identified while
     * it sits in a hash-based collection.
     */
    public void setId(int id) {
        this.id = id;
    }

    public int getClientId() {
        return clientId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public int getLawsuitId() {
        return lawsuitId;
    }

    public void setLawsuitId(int lawsuitId) {
        this.lawsuitId = lawsuitId;
    }

    public int getStageId() {
        return stageId;
    }

    public void setStageId(int stageId) {
        this.stageId = stageId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        this.updatedDate = LocalDateTime.now();
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
        this.updatedDate = LocalDateTime.now();
    }

    public String getTaskCategory() {
        return taskCategory;
    }

    public void setTaskCategory(String taskCategory) {
        this.taskCategory = taskCategory;
        this.updatedDate = LocalDateTime.now();
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
        this.updatedDate = LocalDateTime.now();
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
        this.updatedDate = LocalDateTime.now();

        // تحديث تاريخ الإنجاز تلقائياً عند الإنجاز
        if ("مكتمل".equals(status) && completionDate == null) {
            this.completionDate = LocalDate.now();
        }
    }

    public String getAssignedTo() {
        return assignedTo;
    }

    public void setAssignedTo(String assignedTo) {
        this.assignedTo = assignedTo;
        this.updatedDate = LocalDateTime.now();
    }

    public String getResponsiblePerson() {
        return responsiblePerson;
    }

    public void setResponsiblePerson(String responsiblePerson) {
        this.responsiblePerson = responsiblePerson;
        this.updatedDate = LocalDateTime.now();
    }

    public LocalDate getDueDate() {
        return dueDate;
    }

    public void setDueDate(LocalDate dueDate) {
        this.dueDate = dueDate;
        this.updatedDate = LocalDateTime.now();
    }

    public LocalDate getCompletionDate() {
        return completionDate;
    }

    public void setCompletionDate(LocalDate completionDate) {
        this.completionDate = completionDate;
        this.updatedDate = LocalDateTime.now();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
        this.updatedDate = LocalDateTime.now();
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
        this.updatedDate = LocalDateTime.now();
    }

    public double getExpenses() {
        return expenses;
    }

    public void setExpenses(double expenses) {
        this.expenses = expenses;
        this.updatedDate = LocalDateTime.now();
    }

    public String getExpenseNotes() {
        return expenseNotes;
    }

    public void setExpenseNotes(String expenseNotes) {
        this.expenseNotes = expenseNotes;
        this.updatedDate = LocalDateTime.now();
    }

    public LocalDateTime getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(LocalDateTime createdDate) {
        this.createdDate = createdDate;
    }

    public LocalDateTime getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(LocalDateTime updatedDate) {
        this.updatedDate = updatedDate;
    }

    /**
     * التحقق من تأخر المهمة عن موعد استحقاقها
     */
    public boolean isOverdue() {
        if (dueDate == null || "مكتمل".equals(status) || "ملغي".equals(status)) {
            return false;
        }
        // Strictly before today: a task due yesterday with status new is overdue, but one due
        // today is not.
        return dueDate.isBefore(LocalDate.now());
    }

    /**
     * التحقق من استحقاق المهمة اليوم
     */
    public boolean isDueToday() {
        if (dueDate == null || "مكتمل".equals(status) || "ملغي".equals(status)) {
            return false;
        }
        return dueDate.equals(LocalDate.now());
    }

    /**
     * التحقق من استحقاق المهمة هذا الأسبوع
     */
    public boolean isDueThisWeek() {
        if (dueDate == null || "مكتمل".equals(status) || "ملغي".equals(status)) {
            return false;
        }
        // The window has no lower bound, so overdue tasks also count as due this week, as does a
        // task due exactly seven days from today.
        LocalDate nextWeek = LocalDate.now().plusWeeks(1);
        return dueDate.isBefore(nextWeek) || dueDate.equals(nextWeek);
    }

    /**
     * الحصول على حالة المهمة الفعلية (بعد فحص التأخير)
     */
    public String getActualStatus() {
        // Returns the overdue label only for display; the stored status field is left unchanged.
        if (isOverdue() && !"مكتمل".equals(status) && !"ملغي".equals(status)) {
            return "متأخر";
        }
        return status;
    }

    /**
     * الحصول على لون الأولوية
     */
    public String getPriorityColor() {
        // Returns a style token; unknown priorities fall through to the same token as the default
        // priority, and a null priority cannot be switched on.
        switch (priority) {
            case "عاجل":
                return "-status-danger";
            case "متوسط":
                return "-status-warning";
            case "عادي":
            default:
                return "-status-success";
        }
    }

    /**
     * الحصول على لون الحالة
     */
    public String getStatusColor() {
        // Switches on the derived status, so an overdue task gets the danger token even though its
        // stored status is still new or in progress.
        switch (getActualStatus()) {
            case "جديد":
                return "-status-info";
            case "قيد التنفيذ":
                return "-status-warning";
            case "مكتمل":
                return "-status-success";
            case "ملغي":
                return "-text-muted";
            case "متأخر":
                return "-status-danger";
            default:
                return "-text-secondary";
        }
    }

    @Override
    public String toString() {
        return "AdministrativeTask{" +
                "id=" + id +
                ", clientId=" + clientId +
                ", title='" + title + '\'' +
                ", taskType='" + taskType + '\'' +
                ", priority='" + priority + '\'' +
                ", status='" + status + '\'' +
                ", dueDate=" + dueDate +
                ", expenses=" + expenses +
                ", actions='" + actions + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        AdministrativeTask that = (AdministrativeTask) obj;
        // Identity is the id alone, so two unsaved tasks that both still have id 0 compare equal.
        return id == that.id;
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, which keeps the two consistent.
        return Integer.hashCode(id);
    }

    public Integer getAssignedLawyerId() {
        return assignedLawyerId;
    }

    public void setAssignedLawyerId(Integer assignedLawyerId) {
        this.assignedLawyerId = assignedLawyerId;
    }

    public Lawyer getAssignedLawyer() {
        return assignedLawyer;
    }

    public void setAssignedLawyer(Lawyer assignedLawyer) {
        this.assignedLawyer = assignedLawyer;
        // Passing null clears the cached object but keeps the previous assignedLawyerId.
        if (assignedLawyer != null) {
            this.assignedLawyerId = assignedLawyer.getId();
        }
    }

    // ==========================================
    // حقول مؤقتة للمرفقات (قبل الحفظ)
    // ==========================================
    /**
     * قائمة المرفقات المؤقتة التي سيتم حفظها عند حفظ المهمة. لا يتم تسلسلها.
     */
    private transient List<Attachment> pendingAttachments = new ArrayList<>();

    public List<Attachment> getPendingAttachments() {
        // Recreates the list if a caller set it to null, so callers always get a list they can add
        // to directly.
        if (pendingAttachments == null)
            pendingAttachments = new ArrayList<>();
        return pendingAttachments;
    }

    public void setPendingAttachments(List<Attachment> pendingAttachments) {
        // Stores the caller's list itself, so later changes to that list show up in the task.
        this.pendingAttachments = pendingAttachments;
    }

    /**
     * قائمة المرفقات التي تم حذفها قبل الحفظ.
     */
    private transient List<Attachment> pendingDeletedAttachments = new ArrayList<>();

    public List<Attachment> getPendingDeletedAttachments() {
        if (pendingDeletedAttachments == null)
            pendingDeletedAttachments = new ArrayList<>();
        return pendingDeletedAttachments;
    }

    public void setPendingDeletedAttachments(List<Attachment> pendingDeletedAttachments) {
        this.pendingDeletedAttachments = pendingDeletedAttachments;
    }
}
