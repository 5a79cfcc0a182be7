/*
 * Mutable bean for one calendar entry, filled field by field through its setters. It holds a date
 * with an optional time, a type and a priority that each carry an Arabic label and a hex colour,
 * links to a lawsuit and a client, reminder settings and a completed flag. getEventDateTime is its
 * one derived value: it merges the separate date and time fields into a single timestamp. sourceId
 * and sourceType sit beside id, so a row from the unified calendar query can still be traced back
 * to its own table.
 */
package com.example.demo.model;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

/**
 * A calendar entry: either a row of calendar_events or a row of the unified calendar query, where
 * sourceType and sourceId name the table and row it came from.
 */
public class CalendarEvent {

    /**
     * Declaration order is the order of the type combo boxes and filters; each constant needs a
     * case in CalendarController's switch.
     */
    public enum EventType {
        /**
         * Each constant carries two fixed values: an Arabic display label and a colour written as
         * a "#RRGGBB" hex string. The constructor sets both once, and they never change.
         */
        COURT_HEARING("جلسة محكمة", "#1976D2"),
        INVESTIGATION_SESSION("جلسة تحقيق", "#7B1FA2"),
        ADMINISTRATIVE_DEADLINE("موعد إداري", "#F57C00"),
        CLIENT_MEETING("اجتماع مع موكل", "#388E3C"),
        DOCUMENT_SUBMISSION("تقديم مستندات", "#0097A7"),
        APPEAL_DEADLINE("موعد طعن", "#D32F2F"),
        EXECUTION_PROCEDURE("إجراء تنفيذ", "#5D4037"),
        CONSULTATION("استشارة", "#00796B"),
        COURT_VISIT("زيارة محكمة", "#303F9F"),
        LEGAL_RESEARCH("بحث قانوني", "#455A64"),
        CONTRACT_REVIEW("مراجعة عقد", "#C2185B"),
        /**
         * OTHER is declared last, so it ends up at the bottom of anything built in declaration
         * order, and it has the neutral grey colour.
         */
        OTHER("أخرى", "#757575");

        private final String arabicName;
        private final String color;

        EventType(String arabicName, String color) {
            this.arabicName = arabicName;
            this.color = color;
        }

        public String getArabicName() { return arabicName; }
        public String getColor() { return color; }
    }

    /**
     * Declared from most to least pressing, so URGENT has ordinal 0 and LOW has ordinal 3. The
     * natural enum order (compareTo, EnumSet) therefore puts urgent entries first.
     */
    public enum EventPriority {
        URGENT("عاجل", "#D32F2F"),
        HIGH("هام", "#F57C00"),
        MEDIUM("عادي", "#1976D2"),
        LOW("منخفض", "#388E3C");

        private final String arabicName;
        private final String color;

        EventPriority(String arabicName, String color) {
            this.arabicName = arabicName;
            this.color = color;
        }

        public String getArabicName() { return arabicName; }
        public String getColor() { return color; }
    }

    private int id;
    private String title;
    private String description;
    private LocalDate eventDate;
    /**
     * May be null for an entry with no set time; getEventDateTime then uses midnight.
     */
    private LocalTime eventTime;
    private EventType eventType;
    private EventPriority priority;
    /**
     * These are primitive ints, so an entry whose lawsuit or client link is never set holds 0, not
     * null.
     */
    private int lawsuitId;
    private int clientId;
    private String location;
    private String notes;
    private boolean notificationEnabled;
    /**
     * Any int is accepted; nothing here checks that it is positive or that notifications are
     * enabled.
     */
    private int notificationMinutesBefore;
    private boolean completed;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
    private int sourceId;
    private String sourceType;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public LocalDate getEventDate() { return eventDate; }
    public void setEventDate(LocalDate eventDate) { this.eventDate = eventDate; }

    public LocalTime getEventTime() { return eventTime; }
    public void setEventTime(LocalTime eventTime) { this.eventTime = eventTime; }

    /**
     * Date and time together; an event without a time counts from the start of its day, and one
     * without a date has none.
     */
    public LocalDateTime getEventDateTime() {
        // A missing date wins over a present time: with no date the result is null, whatever
        // eventTime holds.
        if (eventDate == null) {
            return null;
        }
        // For example, a time of 09:30 gives the event date at 09:30, while a null time gives that
        // date at 00:00.
        return eventTime != null ? eventDate.atTime(eventTime) : eventDate.atStartOfDay();
    }

    public EventType getEventType() { return eventType; }
    public void setEventType(EventType eventType) { this.eventType = eventType; }

    public EventPriority getPriority() { return priority; }
    public void setPriority(EventPriority priority) { this.priority = priority; }

    public int getLawsuitId() { return lawsuitId; }
    public void setLawsuitId(int lawsuitId) { this.lawsuitId = lawsuitId; }

    public int getClientId() { return clientId; }
    public void setClientId(int clientId) { this.clientId = clientId; }

    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    public boolean isNotificationEnabled() { return notificationEnabled; }
    public void setNotificationEnabled(boolean notificationEnabled) { this.notificationEnabled = notificationEnabled; }

    public int getNotificationMinutesBefore() { return notificationMinutesBefore; }
    public void setNotificationMinutesBefore(int notificationMinutesBefore) { this.notificationMinutesBefore = notificationMinutesBefore; }

    public boolean isCompleted() { return completed; }
    public void setCompleted(boolean completed) { this.completed = completed; }

    public void setCreatedAt(LocalDateTime createdAt) { this.createdAt = createdAt; }

    public void setUpdatedAt(LocalDateTime updatedAt) { this.updatedAt = updatedAt; }

    public int getSourceId() { return sourceId; }
    public void setSourceId(int sourceId) { this.sourceId = sourceId; }

    public String getSourceType() { return sourceType; }
    public void setSourceType(String sourceType) { this.sourceType = sourceType; }
}
