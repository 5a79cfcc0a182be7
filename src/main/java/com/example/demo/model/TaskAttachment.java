/*
 * Holds the metadata of one file attached to a task: where it is stored, its name and size, and
 * when it was uploaded. It is a plain bean with no logic.
 */
package com.example.demo.model;

import java.time.LocalDateTime;

/**
 * A file attached to an administrative task (task_attachments).
 */
public class TaskAttachment {
    private int id;
    /**
     * Id of the owning task; one task can have several attachments.
     */
    private int taskId;
    private String fileName;
    /**
     * The stored location, kept apart from the fileName shown to users.
     */
    private String filePath;
    /**
     * A long, so sizes past the int range still fit.
     */
    private long fileSize;
    private LocalDateTime uploadDate;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public int getTaskId() { return taskId; }
    public void setTaskId(int taskId) { this.taskId = taskId; }

    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }

    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }

    public long getFileSize() { return fileSize; }
    public void setFileSize(long fileSize) { this.fileSize = fileSize; }

    public LocalDateTime getUploadDate() { return uploadDate; }
    public void setUploadDate(LocalDateTime uploadDate) { this.uploadDate = uploadDate; }
}
