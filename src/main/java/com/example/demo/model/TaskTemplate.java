/*
 * Holds one task template: the stage type that triggers it, the fields copied into the new task,
 * an active flag and a sort position. It is a plain bean with no logic.
 */
package com.example.demo.model;

/**
 * A task that is created automatically when a litigation stage of the given type is opened
 * (task_templates). createdDate is epoch milliseconds.
 */
public class TaskTemplate {
    private int id;
    /**
     * The only typed key here; taskType, taskCategory and priority are free strings, so nothing in
     * this class checks their values.
     */
    private StageType stageType;
    private String title;
    private String taskType;
    private String taskCategory;
    private String priority;
    private String description;
    /**
     * A flag kept on the template, so a template can be switched off without deleting its row.
     */
    private boolean active;
    /**
     * Sort position of this template within its stage type.
     */
    private int sortOrder;
    /**
     * A long, unlike the LocalDateTime stamps of the other beans, and only settable here.
     */
    private long createdDate;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public StageType getStageType() { return stageType; }
    public void setStageType(StageType stageType) { this.stageType = stageType; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getTaskType() { return taskType; }
    public void setTaskType(String taskType) { this.taskType = taskType; }

    public String getTaskCategory() { return taskCategory; }
    public void setTaskCategory(String taskCategory) { this.taskCategory = taskCategory; }

    public String getPriority() { return priority; }
    public void setPriority(String priority) { this.priority = priority; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }

    public int getSortOrder() { return sortOrder; }
    public void setSortOrder(int sortOrder) { this.sortOrder = sortOrder; }

    public void setCreatedDate(long createdDate) { this.createdDate = createdDate; }
}
