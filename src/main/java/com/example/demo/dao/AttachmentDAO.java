/*
 * Declares create, update, delete and lookup operations on attachment records. Reads go by id, by
 * an entity type and id pair, by lawsuit, by stage, or return all records, and every method can
 * throw SQLException.
 */
package com.example.demo.dao;

import com.example.demo.model.Attachment;

import java.sql.SQLException;
import java.util.List;

/**
 * Data access for the central attachments table. Files on disk are handled by the caller.
 */
public interface AttachmentDAO {
    int addAttachment(Attachment attachment) throws SQLException;
    void updateAttachment(Attachment attachment) throws SQLException;
    void deleteAttachment(int id) throws SQLException;
    Attachment getAttachmentById(int id) throws SQLException;
    List<Attachment> getAttachmentsByEntity(String entityType, int entityId) throws SQLException;
    List<Attachment> getAttachmentsByLawsuitId(int lawsuitId) throws SQLException;
    List<Attachment> getAttachmentsByStageId(int stageId) throws SQLException;
    List<Attachment> getAllAttachments() throws SQLException;
}
