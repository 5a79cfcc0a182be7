package com.example.demo.dao.impl;

import com.example.demo.dao.AttachmentDAO;
import com.example.demo.dao.mapper.EntityMapper;
import com.example.demo.model.Attachment;
import com.example.demo.utilities.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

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
        int generatedId = -1;
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            pstmt.setString(1, attachment.getFileName());
            pstmt.setString(2, attachment.getFilePath());
            pstmt.setLong(3, attachment.getFileSize());
            // upload_date is epoch millis, read back by EntityMapper with the system zone.
            pstmt.setLong(4, attachment.getUploadDate() != null
                    ? attachment.getUploadDate().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                    : System.currentTimeMillis());
            pstmt.setString(5, attachment.getEntityType());
            pstmt.setInt(6, attachment.getEntityId());
            pstmt.setString(7, attachment.getEntityName());
            setNullableId(pstmt, 8, attachment.getLawsuitId());
            setNullableId(pstmt, 9, attachment.getStageId());
            pstmt.executeUpdate();
            try (ResultSet rs = pstmt.getGeneratedKeys()) {
                if (rs.next()) {
                    generatedId = rs.getInt(1);
                    attachment.setId(generatedId);
                }
            }
        }
        logger.info("Attachment added with ID: {}", generatedId);
        return generatedId;
    }

    @Override
    public void updateAttachment(Attachment attachment) throws SQLException {
        // upload_date keeps the value written on insert.
        String sql = "UPDATE attachments SET file_name = ?, file_path = ?, file_size = ?, entity_type = ?, entity_id = ?, "
                + "entity_name = ?, lawsuit_id = ?, stage_id = ? WHERE id = ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, attachment.getFileName());
            pstmt.setString(2, attachment.getFilePath());
            pstmt.setLong(3, attachment.getFileSize());
            pstmt.setString(4, attachment.getEntityType());
            pstmt.setInt(5, attachment.getEntityId());
            pstmt.setString(6, attachment.getEntityName());
            setNullableId(pstmt, 7, attachment.getLawsuitId());
            setNullableId(pstmt, 8, attachment.getStageId());
            pstmt.setInt(9, attachment.getId());
            pstmt.executeUpdate();
        }
    }

    @Override
    public void deleteAttachment(int id) throws SQLException {
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement("DELETE FROM attachments WHERE id = ?")) {
            pstmt.setInt(1, id);
            pstmt.executeUpdate();
        }
        logger.info("Attachment deleted: {}", id);
    }

    @Override
    public Attachment getAttachmentById(int id) throws SQLException {
        List<Attachment> list = query("SELECT * FROM attachments WHERE id = ?", id);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public List<Attachment> getAttachmentsByEntity(String entityType, int entityId) throws SQLException {
        List<Attachment> list = new ArrayList<>();
        String sql = "SELECT * FROM attachments WHERE entity_type = ? AND entity_id = ? ORDER BY upload_date DESC";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, entityType);
            pstmt.setInt(2, entityId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    list.add(EntityMapper.mapAttachment(rs));
                }
            }
        }
        return list;
    }

    @Override
    public List<Attachment> getAttachmentsByLawsuitId(int lawsuitId) throws SQLException {
        return query("SELECT * FROM attachments WHERE lawsuit_id = ? ORDER BY upload_date DESC", lawsuitId);
    }

    @Override
    public List<Attachment> getAttachmentsByStageId(int stageId) throws SQLException {
        return query("SELECT * FROM attachments WHERE stage_id = ? ORDER BY upload_date DESC", stageId);
    }

    @Override
    public List<Attachment> getAllAttachments() throws SQLException {
        List<Attachment> list = new ArrayList<>();
        try (Connection conn = DatabaseManager.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT * FROM attachments ORDER BY upload_date DESC")) {
            while (rs.next()) {
                list.add(EntityMapper.mapAttachment(rs));
            }
        }
        return list;
    }

    private List<Attachment> query(String sql, int id) throws SQLException {
        List<Attachment> list = new ArrayList<>();
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, id);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    list.add(EntityMapper.mapAttachment(rs));
                }
            }
        }
        return list;
    }

    /** A missing id or an id of 0 is stored as NULL, so the foreign key is not violated. */
    private static void setNullableId(PreparedStatement pstmt, int index, Integer id) throws SQLException {
        if (id != null && id > 0) {
            pstmt.setInt(index, id);
        } else {
            pstmt.setNull(index, Types.INTEGER);
        }
    }
}
