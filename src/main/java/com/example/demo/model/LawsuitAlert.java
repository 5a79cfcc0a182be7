/*
 * Holds one dated alert tied to a lawsuit, with a category from AlertType and a severity from
 * AlertPriority, each carrying fixed display labels and hex colour strings. daysRemaining is
 * derived rather than supplied: the full constructor and setDueDate compute it as whole days from
 * today's system date to dueDate, and isOverdue, isToday and getDaysRemainingText all read that
 * cached value. Because it is computed only at those two points, an alert kept across days keeps
 * its old count until setDueDate runs again. The no-arg constructor leaves dueDate null and
 * daysRemaining 0.
 */
package com.example.demo.model;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/**
 * Model class representing an alert for a lawsuit.
 */
public class LawsuitAlert {
    
    /**
     * Each constant carries an Arabic label, an emoji and a hex colour string. SESSION_UPCOMING
     * and CALENDAR_EVENT share the same colour, so colour alone does not identify the type.
     */
    public enum AlertType {
        APPEAL_DEADLINE("مهلة استئناف", "⏰", "#e74c3c"),
        SESSION_UPCOMING("جلسة قادمة", "📅", "#2ecc71"),
        TASK_OVERDUE("مهمة متأخرة", "📋", "#e67e22"),
        EXPERT_REPORT_DUE("أجل تقرير خبير", "👨‍🔬", "#f1c40f"),
        PROSECUTION_HEARING("جلسة نيابة", "🏛️", "#c0392b"),
        EXPERT_MEETING("اجتماع خبير", "🤝", "#16a085"),
        EXECUTION_PENDING("إجراء تنفيذ معلق", "⚡", "#f39c12"),
        COMPANY_EXPIRY("انتهاء سجل/ترخيص شركة", "🏢", "#9b59b6"),
        POA_EXPIRY("انتهاء توكيل", "📜", "#8e44ad"),
        CALENDAR_EVENT("حدث تقويم", "📆", "#2ecc71");
        
        private final String displayName;
        private final String emoji;
        private final String color;
        
        AlertType(String displayName, String emoji, String color) {
            this.displayName = displayName;
            this.emoji = emoji;
            this.color = color;
        }
        
        public String getDisplayName() { return displayName; }
        public String getEmoji() { return emoji; }
        public String getColor() { return color; }
    }
    
    /**
     * Constants run from most to least severe, so ordinal() and natural enum ordering put CRITICAL
     * first. No code here derives a priority from the date; callers pass it in.
     */
    public enum AlertPriority {
        CRITICAL("حرج", "#e74c3c"),
        HIGH("عالي", "#e67e22"),
        MEDIUM("متوسط", "#f39c12"),
        LOW("منخفض", "#3498db");
        
        private final String displayName;
        private final String color;
        
        AlertPriority(String displayName, String color) {
            this.displayName = displayName;
            this.color = color;
        }
        
        public String getDisplayName() { return displayName; }
        public String getColor() { return color; }
    }
    
    private int lawsuitId;
    private String lawsuitDescription;
    private AlertType alertType;
    private AlertPriority priority;
    private String message;
    private LocalDate dueDate;
    /**
     * entityType and entityId identify a related record by a type string and an id; they are kept
     * alongside lawsuitId and not checked against it.
     */
    private String entityType;
    private int entityId;
    private String stageName;
    /**
     * Signed day count: it turns negative once the due date has passed, so a date due yesterday
     * gives -1. Only the full constructor and setDueDate write it; there is no setter.
     */
    private long daysRemaining;
    
    public LawsuitAlert() {}
    
    public LawsuitAlert(int lawsuitId, String lawsuitDescription, AlertType alertType,
                       AlertPriority priority, String message, LocalDate dueDate,
                       String entityType, int entityId, String stageName) {
        this.lawsuitId = lawsuitId;
        this.lawsuitDescription = lawsuitDescription;
        this.alertType = alertType;
        this.priority = priority;
        this.message = message;
        this.dueDate = dueDate;
        this.entityType = entityType;
        this.entityId = entityId;
        this.stageName = stageName;
        // ChronoUnit.DAYS.between(today, dueDate) counts whole days. If today is the 10th, a due
        // date on the 13th gives 3 and one on the 8th gives -2. A null date yields 0, which
        // isToday then reports as today.
        this.daysRemaining = dueDate != null ? ChronoUnit.DAYS.between(LocalDate.now(), dueDate) : 0;
    }
    
    public int getLawsuitId() { return lawsuitId; }
    public void setLawsuitId(int lawsuitId) { this.lawsuitId = lawsuitId; }
    
    public String getLawsuitDescription() { return lawsuitDescription; }
    public void setLawsuitDescription(String lawsuitDescription) { this.lawsuitDescription = lawsuitDescription; }
    
    public AlertType getAlertType() { return alertType; }
    public void setAlertType(AlertType alertType) { this.alertType = alertType; }
    
    public AlertPriority getPriority() { return priority; }
    public void setPriority(AlertPriority priority) { this.priority = priority; }
    
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    
    public LocalDate getDueDate() { return dueDate; }
    public void setDueDate(LocalDate dueDate) { 
        this.dueDate = dueDate;
        // Recomputes the cached count against the current date so it follows the new due date;
        // passing null resets it to 0.
        this.daysRemaining = dueDate != null ? ChronoUnit.DAYS.between(LocalDate.now(), dueDate) : 0;
    }
    
    public String getEntityType() { return entityType; }
    public void setEntityType(String entityType) { this.entityType = entityType; }
    
    public int getEntityId() { return entityId; }
    public void setEntityId(int entityId) { this.entityId = entityId; }
    
    public String getStageName() { return stageName; }
    public void setStageName(String stageName) { this.stageName = stageName; }
    
    public long getDaysRemaining() { return daysRemaining; }
    
    /**
     * Both read the cached daysRemaining, not the live date, so they reflect the day the due date
     * was last set.
     */
    public boolean isOverdue() { return daysRemaining < 0; }
    public boolean isToday() { return daysRemaining == 0; }
    
    /**
     * Gets a human-readable description of days remaining.
     */
    public String getDaysRemainingText() {
        // Branches run from past to future. -3 gives the overdue text with 3, because Math.abs
        // drops the sign; 0 gives the today text, 1 the tomorrow text, and 5 the "in 5 days" text.
        if (daysRemaining < 0) {
            return "متأخر بـ " + Math.abs(daysRemaining) + " يوم";
        } else if (daysRemaining == 0) {
            return "اليوم!";
        } else if (daysRemaining == 1) {
            return "غداً";
        } else {
            return "بعد " + daysRemaining + " يوم";
        }
    }
    
    @Override
    public String toString() {
        // Leaves out the description, entity and stage fields.
        return "LawsuitAlert{" +
                "lawsuitId=" + lawsuitId +
                ", alertType=" + alertType +
                ", priority=" + priority +
                ", message='" + message + '\'' +
                ", dueDate=" + dueDate +
                ", daysRemaining=" + daysRemaining +
                '}';
    }
}
