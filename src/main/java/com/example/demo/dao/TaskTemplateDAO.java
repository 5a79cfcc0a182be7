/*
 * Declares storage for task templates: callers can list all of them or only those for one
 * StageType, and can add, update or delete them by id.
 */
package com.example.demo.dao;

import com.example.demo.model.StageType;
import com.example.demo.model.TaskTemplate;

import java.sql.SQLException;
import java.util.List;

public interface TaskTemplateDAO {
    List<TaskTemplate> getTemplatesByStageType(StageType stageType) throws SQLException;
    List<TaskTemplate> getAllTemplates() throws SQLException;
    int addTemplate(TaskTemplate template) throws SQLException;
    void updateTemplate(TaskTemplate template) throws SQLException;
    void deleteTemplate(int id) throws SQLException;
}
