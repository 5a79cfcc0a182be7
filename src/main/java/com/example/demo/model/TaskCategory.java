/*
 * Holds one task category: a name, a description and the time it was created.
 */
package com.example.demo.model;

import java.time.LocalDateTime;

/**
 * A named category for administrative tasks (task_categories).
 */
public class TaskCategory {
    private int id;
    private String name;
    private String description;
    /**
     * Unlike some other beans here, createdDate has both a getter and a setter.
     */
    private LocalDateTime createdDate;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public LocalDateTime getCreatedDate() { return createdDate; }
    public void setCreatedDate(LocalDateTime createdDate) { this.createdDate = createdDate; }
}
