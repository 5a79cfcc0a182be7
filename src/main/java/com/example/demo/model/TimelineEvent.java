/*
 * Holds one immutable entry of a case timeline: a date, event type, stage name, title,
 * description, emoji and color, plus an optional link to a stage and to another entity by type and
 * id.
 */
package com.example.demo.model;

import java.time.LocalDate;

public class TimelineEvent {
    private final LocalDate date;
    private final String eventType;
    private final String stageName;
    private final String title;
    private final String description;
    private final String emoji;
    private final String colorHex;
    /**
     * Boxed Integer, so a missing stage or entity id is null rather than zero, and the getters
     * return null in that case.
     */
    private final Integer stageId;
    private final String entityType;
    private final Integer entityId;

    public TimelineEvent(LocalDate date, String eventType, String stageName, String title, String description, String emoji, String colorHex) {
        // Delegates to the full constructor with null stage id, entity type and entity id, for
        // events not linked to a stage or entity.
        this(date, eventType, stageName, title, description, emoji, colorHex, null, null, null);
    }

    public TimelineEvent(LocalDate date, String eventType, String stageName, String title, String description, String emoji, String colorHex,
                         Integer stageId, String entityType, Integer entityId) {
        this.date = date;
        this.eventType = eventType;
        this.stageName = stageName;
        this.title = title;
        this.description = description;
        this.emoji = emoji;
        this.colorHex = colorHex;
        this.stageId = stageId;
        this.entityType = entityType;
        this.entityId = entityId;
    }

    public LocalDate getDate() { return date; }
    public String getEventType() { return eventType; }
    public String getStageName() { return stageName; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getEmoji() { return emoji; }
    public String getColorHex() { return colorHex; }
    public Integer getStageId() { return stageId; }
    public String getEntityType() { return entityType; }
    public Integer getEntityId() { return entityId; }
}
