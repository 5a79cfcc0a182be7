/*
 * Declares storage for administrative tasks linked to clients or lawsuits, together with their
 * file attachments and categories. Task queries cover status, priority, date windows and due-date
 * groupings. Paging uses offset and limit, backed by separate total and filtered counts.
 * Attachments are addressed by task id, and categories can be found by id or by name.
 */
package com.example.demo.dao;

import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.TaskAttachment;
import com.example.demo.model.TaskCategory;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;

public interface TaskDAO {
    /**
     * Returns an int, unlike addTaskAttachment and addTaskCategory, which are void.
     */
    int addAdministrativeTask(AdministrativeTask task) throws SQLException;
    void updateAdministrativeTask(AdministrativeTask task) throws SQLException;
    void deleteAdministrativeTask(int id) throws SQLException;
    AdministrativeTask getAdministrativeTaskById(int id) throws SQLException;
    List<AdministrativeTask> getAdministrativeTasksByClientId(int clientId) throws SQLException;
    List<AdministrativeTask> getAdministrativeTasksByLawsuitId(int lawsuitId) throws SQLException;
    List<AdministrativeTask> getAllAdministrativeTasks() throws SQLException;
    List<AdministrativeTask> getAdministrativeTasksInPeriod(LocalDate startDate, LocalDate endDate) throws SQLException;
    List<AdministrativeTask> getTasksByStatus(String status) throws SQLException;
    List<AdministrativeTask> getTasksByPriority(String priority) throws SQLException;
    /**
     * The overdue, due-today and due-this-week queries take no date, so the reference day is
     * chosen by the implementation rather than the caller.
     */
    List<AdministrativeTask> getOverdueTasks() throws SQLException;
    List<AdministrativeTask> getTasksDueToday() throws SQLException;
    List<AdministrativeTask> getTasksDueThisWeek() throws SQLException;
    int getTotalTaskCount() throws SQLException;
    List<AdministrativeTask> getTasksPage(int offset, int limit) throws SQLException;
    List<AdministrativeTask> searchTasks(String keyword, int offset, int limit) throws SQLException;
    /**
     * Gives the total behind a filtered search for sizing pages; for example, 45 matches at limit
     * 10 span five pages.
     */
    int getFilteredTaskCount(String filterType, String searchTerm) throws SQLException;

    /**
     * Each attachment can be deleted by its own id, or all of a task's attachments can be cleared
     * at once through deleteTaskAttachmentsByTaskId.
     */
    void addTaskAttachment(TaskAttachment attachment) throws SQLException;
    void deleteTaskAttachment(int id) throws SQLException;
    List<TaskAttachment> getTaskAttachments(int taskId) throws SQLException;
    void deleteTaskAttachmentsByTaskId(int taskId) throws SQLException;

    void addTaskCategory(TaskCategory category) throws SQLException;
    void updateTaskCategory(TaskCategory category) throws SQLException;
    void deleteTaskCategory(int id) throws SQLException;
    TaskCategory getTaskCategoryById(int id) throws SQLException;
    List<TaskCategory> getAllTaskCategories() throws SQLException;
    /**
     * Returns one category for a name, so a name lookup yields at most one result.
     */
    TaskCategory getTaskCategoryByName(String name) throws SQLException;
}
