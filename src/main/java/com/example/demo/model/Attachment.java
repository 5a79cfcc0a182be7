package com.example.demo.model;

import java.io.File;
import java.time.LocalDateTime;

/**
 * Model class representing a file attachment in the system.
 */
public class Attachment {
    private int id;
    private String fileName; // Original file name
    private String filePath; // Stored file path
    private long fileSize; // File size in bytes
    private LocalDateTime uploadDate;
    private String entityType; // Type of the entity this attachment belongs to
    private int entityId; // The ID of the entity this attachment belongs to
    private String entityName; // Name/description of the entity for display
    private Integer lawsuitId; // Associated lawsuit ID
    private Integer stageId; // Associated stage ID
    /**
     * Set only for a file not yet stored; it is not passed through any constructor.
     */
    private File sourceFile; // Temporary reference to the source file

    public Attachment() {
        // Upload time defaults to construction time; the full constructor overwrites it with the
        // stored value.
        this.uploadDate = LocalDateTime.now();
    }

    public Attachment(String fileName, String filePath, long fileSize, String entityType, int entityId) {
        this();
        this.fileName = fileName;
        this.filePath = filePath;
        this.fileSize = fileSize;
        this.entityType = entityType;
        this.entityId = entityId;
    }

    public Attachment(int id, String fileName, String filePath, long fileSize, LocalDateTime uploadDate,
            String entityType, int entityId, Integer lawsuitId, Integer stageId) {
        this.id = id;
        this.fileName = fileName;
        this.filePath = filePath;
        this.fileSize = fileSize;
        this.uploadDate = uploadDate;
        this.entityType = entityType;
        this.entityId = entityId;
        this.lawsuitId = lawsuitId;
        this.stageId = stageId;
    }

    // Getters and Setters

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public LocalDateTime getUploadDate() {
        return uploadDate;
    }

    public void setUploadDate(LocalDateTime uploadDate) {
        this.uploadDate = uploadDate;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public Integer getLawsuitId() {
        return lawsuitId;
    }

    public void setLawsuitId(Integer lawsuitId) {
        this.lawsuitId = lawsuitId;
    }

    public Integer getStageId() {
        return stageId;
    }

    public void setStageId(Integer stageId) {
        this.stageId = stageId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public File getSourceFile() {
        return sourceFile;
    }

    public void setSourceFile(File sourceFile) {
        this.sourceFile = sourceFile;
    }

    /**
     * Returns the file extension (e.g., "pdf", "docx", "png").
     */
    public String getFileExtension() {
        if (fileName != null && !fileName.isEmpty()) {
            int lastDotIndex = fileName.lastIndexOf('.');
            // Requires a dot that is neither first nor last: ".gitignore" and "report." both yield
            // "", while "Scan.PDF" yields "pdf".
            if (lastDotIndex > 0 && lastDotIndex < fileName.length() - 1) {
                return fileName.substring(lastDotIndex + 1).toLowerCase();
            }
        }
        return "";
    }

    /**
     * Returns true if this attachment is an image.
     */
    public boolean isImage() {
        // Comparisons work on the lowercased extension, so "PHOTO.JPG" counts as an image.
        String ext = getFileExtension();
        return ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") ||
                ext.equals("gif") || ext.equals("bmp") || ext.equals("webp");
    }

    /**
     * Returns true if this attachment is a PDF.
     */
    public boolean isPdf() {
        return "pdf".equals(getFileExtension());
    }

    /**
     * Returns true if this attachment is a Word document.
     */
    public boolean isWord() {
        String ext = getFileExtension();
        return ext.equals("doc") || ext.equals("docx");
    }

    /**
     * Returns a human-readable file size string (e.g., "1.2 ميجابايت").
     */
    public String getFormattedFileSize() {
        // Uses 1024-based units with one decimal, e.g. 1536 bytes gives "1.5 كيلوبايت" and 1048575
        // bytes gives "1024.0 كيلوبايت" after rounding.
        if (fileSize < 1024) {
            return fileSize + " بايت";
        } else if (fileSize < 1024 * 1024) {
            return String.format("%.1f كيلوبايت", fileSize / 1024.0);
        } else if (fileSize < 1024 * 1024 * 1024) {
            return String.format("%.1f ميجابايت", fileSize / (1024.0 * 1024.0));
        } else {
            return String.format("%.1f جيجابايت", fileSize / (1024.0 * 1024.0 * 1024.0));
        }
    }

    @Override
    public String toString() {
        return "Attachment{" +
                "id=" + id +
                ", fileName='" + fileName + '\'' +
                ", entityType='" + entityType + '\'' +
                ", entityId=" + entityId +
                ", size=" + getFormattedFileSize() +
                '}';
    }
}
