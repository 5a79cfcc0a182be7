/*
 * Reads and writes task template rows in the task_templates table through JDBC, one shared
 * instance with no per-call state. Each public method opens its own connection from
 * DatabaseManager and closes the connection, statement and result set through try-with-resources,
 * so no connection is held between calls. The two read methods turn each row into a TaskTemplate
 * through mapTemplate. The write methods store the stage as its enum name and the active flag as 1
 * or 0, which is the form the reads expect.
 */
package com.example.demo.dao.impl;

import com.example.demo.dao.TaskTemplateDAO;
import com.example.demo.model.StageType;
import com.example.demo.model.TaskTemplate;
import com.example.demo.utilities.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskTemplateDAOImpl implements TaskTemplateDAO {

    private static final Logger logger = LoggerFactory.getLogger(TaskTemplateDAOImpl.class);

    /**
     * Set lazily by getInstance; the class holds no other mutable state, so callers share this one
     * instance.
     */
    private static TaskTemplateDAOImpl instance;

    private TaskTemplateDAOImpl() {}

    /**
     * Synchronized so that concurrent first calls cannot each create an instance.
     */
    public static synchronized TaskTemplateDAOImpl getInstance() {
        if (instance == null) {
            instance = new TaskTemplateDAOImpl();
        }
        return instance;
    }

    @Override
    public List<TaskTemplate> getTemplatesByStageType(StageType stageType) throws SQLException {
        List<TaskTemplate> list = new ArrayList<>();
        // Inactive templates are left out here, unlike getAllTemplates, and rows come back in
        // ascending sort_order within the one stage.
        String sql = "SELECT * FROM task_templates WHERE stage_type = ? AND is_active = 1 ORDER BY sort_order ASC";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            // The stage is matched by its enum constant name, as written by addTemplate and
            // updateTemplate; a null stageType throws NullPointerException before any query runs.
            ps.setString(1, stageType.name());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) list.add(mapTemplate(rs));
            }
        }
        return list;
    }

    @Override
    public List<TaskTemplate> getAllTemplates() throws SQLException {
        List<TaskTemplate> list = new ArrayList<>();
        // Returns inactive templates too, grouped by stage_type and then by sort_order inside each
        // group.
        String sql = "SELECT * FROM task_templates ORDER BY stage_type, sort_order ASC";
        try (Connection conn = DatabaseManager.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) list.add(mapTemplate(rs));
        }
        return list;
    }

    @Override
    public int addTemplate(TaskTemplate t) throws SQLException {
        // created_date is not taken from the template; it is set below to the insert time.
        String sql = "INSERT INTO task_templates (stage_type, title, task_type, task_category, priority, description, is_active, sort_order, created_date) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, t.getStageType().name());
            ps.setString(2, t.getTitle());
            ps.setString(3, t.getTaskType());
            ps.setString(4, t.getTaskCategory());
            ps.setString(5, t.getPriority());
            ps.setString(6, t.getDescription());
            ps.setInt(7, t.isActive() ? 1 : 0);
            ps.setInt(8, t.getSortOrder());
            // Insert time in epoch milliseconds, later read back with getLong in mapTemplate.
            ps.setLong(9, System.currentTimeMillis());
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // Returns the database-generated id; the passed template's own id field is not
                // updated.
                if (keys.next()) return keys.getInt(1);
            }
        }
        // Reached only when the driver returns no generated key.
        return -1;
    }

    @Override
    public void updateTemplate(TaskTemplate t) throws SQLException {
        // created_date is not in the SET list, so an update keeps the original insert time; an id
        // that matches no row changes nothing and raises no error.
        String sql = "UPDATE task_templates SET stage_type = ?, title = ?, task_type = ?, task_category = ?, priority = ?, description = ?, is_active = ?, sort_order = ? WHERE id = ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, t.getStageType().name());
            ps.setString(2, t.getTitle());
            ps.setString(3, t.getTaskType());
            ps.setString(4, t.getTaskCategory());
            ps.setString(5, t.getPriority());
            ps.setString(6, t.getDescription());
            ps.setInt(7, t.isActive() ? 1 : 0);
            ps.setInt(8, t.getSortOrder());
            ps.setInt(9, t.getId());
            ps.executeUpdate();
        }
    }

    @Override
    public void deleteTemplate(int id) throws SQLException {
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement("DELETE FROM task_templates WHERE id = ?")) {
            ps.setInt(1, id);
            // The affected-row count is ignored, so deleting an id that does not exist is silent.
            ps.executeUpdate();
        }
    }

    private TaskTemplate mapTemplate(ResultSet rs) throws SQLException {
        TaskTemplate t = new TaskTemplate();
        t.setId(rs.getInt("id"));
        t.setStageType(StageType.fromString(rs.getString("stage_type")));
        t.setTitle(rs.getString("title"));
        t.setTaskType(rs.getString("task_type"));
        t.setTaskCategory(rs.getString("task_category"));
        t.setPriority(rs.getString("priority"));
        t.setDescription(rs.getString("description"));
        // Only the stored value 1 counts as active; any other value, including a NULL read as 0 by
        // getInt, maps to false.
        t.setActive(rs.getInt("is_active") == 1);
        t.setSortOrder(rs.getInt("sort_order"));
        t.setCreatedDate(rs.getLong("created_date"));
        return t;
    }
}
