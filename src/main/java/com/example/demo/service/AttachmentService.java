/*
 * Stores and removes file attachments for any entity, keeping a copy of each new file in one
 * shared directory and its metadata through AttachmentDAO. The public entry point validates the
 * target, deletes attachments marked for removal, then copies and records the new ones, in that
 * order. Stored files are renamed from a sanitized entity type, the entity id, a millisecond
 * timestamp and, on collision, a counter. The steps are not grouped together, so an exception
 * partway through leaves earlier deletions and copies in place.
 */
package com.example.demo.service;

import com.example.demo.dao.AttachmentDAO;
import com.example.demo.model.Attachment;
import com.example.demo.utilities.AppPaths;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachmentService {

    private static final Logger logger = LoggerFactory.getLogger(AttachmentService.class);

    private final AttachmentDAO attachmentDAO;

    public AttachmentService(AttachmentDAO attachmentDAO) {
        this.attachmentDAO = attachmentDAO;
    }

    /**
     * Global save flow for any entity:
     * 1) delete marked attachments
     * 2) copy new attachments to unified storage
     * 3) persist metadata
     */
    public void saveAttachmentsForEntity(List<Attachment> attachments,
                                         List<Attachment> deletedAttachments,
                                         String entityType,
                                         int entityId,
                                         Integer lawsuitId,
                                         Integer stageId,
                                         String entityName) throws SQLException, IOException {
        // Both checks run before anything is deleted, so invalid arguments leave storage and
        // database untouched.
        if (entityType == null || entityType.isBlank()) {
            throw new IllegalArgumentException("entityType is required");
        }
        if (entityId <= 0) {
            throw new IllegalArgumentException("entityId must be positive");
        }

        // Deletions run first; an exception while deleting means no new attachment is stored in
        // this call.
        deleteMarkedAttachments(deletedAttachments);
        saveNewAttachments(attachments, entityType, entityId, lawsuitId, stageId, entityName);
    }

    private void deleteMarkedAttachments(List<Attachment> deletedAttachments) throws SQLException, IOException {
        if (deletedAttachments == null || deletedAttachments.isEmpty()) {
            return;
        }
        for (Attachment attachment : deletedAttachments) {
            // Null entries and attachments without a positive id, which were never persisted, are
            // ignored.
            if (attachment != null && attachment.getId() > 0) {
                // The database row is removed before the file, so an IOException from the file
                // deletion propagates with the row already gone.
                attachmentDAO.deleteAttachment(attachment.getId());
                deletePhysicalFileQuietly(attachment);
                logger.info("Deleted attachment {} ({})", attachment.getId(), attachment.getFileName());
            }
        }
    }

    private void saveNewAttachments(List<Attachment> attachments,
                                    String entityType,
                                    int entityId,
                                    Integer lawsuitId,
                                    Integer stageId,
                                    String entityName) throws SQLException, IOException {
        if (attachments == null || attachments.isEmpty()) {
            return;
        }
        // Created once per call before the loop; this does nothing if the directory already
        // exists.
        Files.createDirectories(AppPaths.ATTACHMENTS_DIR);

        for (Attachment attachment : attachments) {
            // Only new attachments (not yet persisted) with a source file are stored
            if (attachment == null || attachment.getId() > 0 || attachment.getSourceFile() == null) {
                continue;
            }

            File sourceFile = attachment.getSourceFile();
            // A missing or non-regular source aborts the whole loop, while attachments earlier in
            // the list stay copied and recorded.
            if (!sourceFile.exists() || !sourceFile.isFile()) {
                throw new IOException("Attachment source file does not exist: " + sourceFile.getAbsolutePath());
            }

            Path storedPath = copyToUnifiedStorage(sourceFile.toPath(), entityType, entityId);
            // Path and size are taken from the stored copy, not the source, so the metadata
            // describes the file in storage.
            attachment.setFilePath(storedPath.toAbsolutePath().toString());
            attachment.setFileSize(Files.size(storedPath));

            attachment.setEntityType(entityType);
            attachment.setEntityId(entityId);
            attachment.setLawsuitId(lawsuitId);
            attachment.setStageId(stageId);
            attachment.setEntityName(entityName);

            int id = attachmentDAO.addAttachment(attachment);
            logger.info("Saved attachment {} for {}#{} at {}", id, entityType, entityId, storedPath);
        }
    }

    private Path copyToUnifiedStorage(Path source, String entityType, int entityId) throws IOException {
        String originalName = source.getFileName() != null ? source.getFileName().toString() : "attachment";
        String cleanName = sanitizeFileName(originalName);
        long timestamp = System.currentTimeMillis();

        // For entity type "lawsuit", id 12 and a file "my report.pdf", the name becomes
        // lawsuit_12_T_my_report.pdf, where T is the current millisecond count.
        String prefix = sanitizeFileName(entityType) + "_" + entityId + "_" + timestamp + "_";
        Path candidate = AppPaths.ATTACHMENTS_DIR.resolve(prefix + cleanName);

        int counter = 1;
        // On a clash a counter is inserted after the prefix, giving lawsuit_12_T_1_my_report.pdf,
        // then _2_, and so on until a free name is found.
        while (Files.exists(candidate)) {
            candidate = AppPaths.ATTACHMENTS_DIR.resolve(prefix + counter + "_" + cleanName);
            counter++;
        }

        // Without REPLACE_EXISTING the copy throws FileAlreadyExistsException if the target
        // appears after the existence check. COPY_ATTRIBUTES carries file attributes over where
        // the file system supports it.
        Files.copy(source, candidate, StandardCopyOption.COPY_ATTRIBUTES);
        return candidate;
    }

    private void deletePhysicalFileQuietly(Attachment attachment) throws IOException {
        String filePath = attachment.getFilePath();
        // Attachments without a recorded path are skipped, and a file already absent from disk is
        // not an error.
        if (filePath == null || filePath.isBlank()) {
            return;
        }
        Path path = Path.of(filePath);
        if (Files.exists(path)) {
            Files.delete(path);
        }
    }

    public static String sanitizeFileName(String fileName) {
        // Null or blank input becomes "attachment", so neither the prefix nor the stored file name
        // is built from an empty value.
        if (fileName == null || fileName.isBlank()) {
            return "attachment";
        }
        // Slashes, colon and the other listed characters become underscores, whitespace runs
        // become one underscore, and repeated underscores collapse. For example, "a b:c.txt"
        // becomes "a b_c.txt" and then "a_b_c.txt".
        return fileName
                .replaceAll("[\\\\/:*?\"<>|]", "_")
                .replaceAll("\\s+", "_")
                .replaceAll("_+", "_")
                .trim();
    }
}
