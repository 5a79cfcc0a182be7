/*
 * Stores and reads rows of the attachments table through the shared static helpers of
 * MiscellaneousDAOImpl. write runs each insert, update or delete in its own transaction with no
 * counter, and query maps each row with EntityMapper.mapAttachment. An attachment is tied to its
 * owner by entity type and id, and optionally to a lawsuit and a stage. All list reads put the
 * newest upload first.
 */
package com.example.demo.dao.impl;

import com.example.demo.dao.AttachmentDAO;
import com.example.demo.dao.mapper.EntityMapper;
import com.example.demo.model.Attachment;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.example.demo.dao.impl.MiscellaneousDAOImpl.first;
import static com.example.demo.dao.impl.MiscellaneousDAOImpl.millis;
import static com.example.demo.dao.impl.MiscellaneousDAOImpl.nullIfZero;
import static com.example.demo.dao.impl.MiscellaneousDAOImpl.query;
import static com.example.demo.dao.impl.MiscellaneousDAOImpl.write;

/**
 * Rows of the central attachments table. Copying and deleting the files themselves is left to
 * the caller (AttachmentService).
 */
public class AttachmentDAOImpl implements AttachmentDAO {

    private static final Logger logger = LoggerFactory.getLogger(AttachmentDAOImpl.class);

    @Override
    public int addAttachment(Attachment attachment) throws SQLException {
        String sql = "INSERT INTO attachments (file_name, file_path, file_size, upload_date, entity_type, entity_id, "
                + "entity_name, lawsuit_id, stage_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // upload_date is epoch millis, read back by EntityMapper with the system zone; a missing
        // lawsuit or stage id (or 0) is stored as NULL, so the foreign key is not violated.
        int generatedId = write(sql, true, null, 0, attachment.getFileName(), attachment.getFilePath(),
                attachment.getFileSize(), attachment.getUploadDate() != null ? millis(attachment.getUploadDate())
                        : System.currentTimeMillis(), attachment.getEntityType(), attachment.getEntityId(),
                attachment.getEntityName(), nullIfZero(attachment.getLawsuitId()), nullIfZero(attachment.getStageId()));
        // The generated key is written back onto the passed object, so the caller can use it
        // afterwards; write yields 0 if the driver returns no key row.
        attachment.setId(generatedId);
        logger.info("Attachment added with ID: {}", generatedId);
        return generatedId;
    }

    @Override
    public void updateAttachment(Attachment attachment) throws SQLException {
        // upload_date keeps the value written on insert.
        String sql = "UPDATE attachments SET file_name = ?, file_path = ?, file_size = ?, entity_type = ?, entity_id = ?, "
                + "entity_name = ?, lawsuit_id = ?, stage_id = ? WHERE id = ?";
        // Unlike the COALESCE updates in MiscellaneousDAOImpl, a lawsuit or stage id of 0 or null
        // here sets the column to NULL. An edit therefore clears those links unless the object
        // still carries them.
        write(sql, false, null, 0, attachment.getFileName(), attachment.getFilePath(), attachment.getFileSize(),
                attachment.getEntityType(), attachment.getEntityId(), attachment.getEntityName(),
                nullIfZero(attachment.getLawsuitId()), nullIfZero(attachment.getStageId()), attachment.getId());
    }

    @Override
    public void deleteAttachment(int id) throws SQLException {
        // No row count is checked: deleting an id that does not exist raises no error and is still
        // logged.
        write("DELETE FROM attachments WHERE id = ?", false, null, 0, id);
        logger.info("Attachment deleted: {}", id);
    }

    @Override
    public Attachment getAttachmentById(int id) throws SQLException {
        // Returns null when no row has this id.
        return first(query("SELECT * FROM attachments WHERE id = ?", EntityMapper::mapAttachment, id));
    }

    @Override
    public List<Attachment> getAttachmentsByEntity(String entityType, int entityId) throws SQLException {
        // upload_date holds epoch millis, so descending numeric order puts the most recent upload
        // first.
        return query("SELECT * FROM attachments WHERE entity_type = ? AND entity_id = ? ORDER BY upload_date DESC",
                EntityMapper::mapAttachment, entityType, entityId);
    }

    @Override
    public List<Attachment> getAttachmentsByLawsuitId(int lawsuitId) throws SQLException {
        // Covers every attachment whose lawsuit_id matches, whatever entity type it belongs to.
        return query("SELECT * FROM attachments WHERE lawsuit_id = ? ORDER BY upload_date DESC", EntityMapper::mapAttachment, lawsuitId);
    }

    @Override
    public List<Attachment> getAttachmentsByStageId(int stageId) throws SQLException {
        return query("SELECT * FROM attachments WHERE stage_id = ? ORDER BY upload_date DESC", EntityMapper::mapAttachment, stageId);
    }

    @Override
    public List<Attachment> getAllAttachments() throws SQLException {
        return query("SELECT * FROM attachments ORDER BY upload_date DESC", EntityMapper::mapAttachment);
    }
}
