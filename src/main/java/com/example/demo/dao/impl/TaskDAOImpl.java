/*
 * Stores and reads administrative tasks, their file attachments and task categories through JDBC.
 * Statements run through the static query and write helpers, and EntityMapper turns rows into
 * objects. Every task read goes through tasks(), which also fills the assigned lawyer column that
 * EntityMapper skips, and every count goes through count(). Task inserts and deletes pass the
 * administrative task counter adjuster to write with +1 or -1; updates pass none. After an add or
 * update, a task with the completed status is handed to TaskExpenseService, and the overdue, today
 * and week filters share one open-task clause so lists and filtered counts select the same rows.
 */
package com.example.demo.dao.impl;

import com.example.demo.dao.TaskDAO;
import com.example.demo.dao.mapper.EntityMapper;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.TaskAttachment;
import com.example.demo.model.TaskCategory;
import com.example.demo.services.TaskExpenseService;
import com.example.demo.utilities.CounterService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;

import static com.example.demo.dao.impl.MiscellaneousDAOImpl.first;
import static com.example.demo.dao.impl.MiscellaneousDAOImpl.millis;
import static com.example.demo.dao.impl.MiscellaneousDAOImpl.nullIfZero;
import static com.example.demo.dao.impl.MiscellaneousDAOImpl.query;
import static com.example.demo.dao.impl.MiscellaneousDAOImpl.text;
import static com.example.demo.dao.impl.MiscellaneousDAOImpl.write;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * تنفيذ TaskDAO باستخدام JDBC (الأعمال الإدارية ومرفقاتها وتصنيفاتها)
 */
public class TaskDAOImpl implements TaskDAO {
    private static final Logger logger = LoggerFactory.getLogger(TaskDAOImpl.class);

    /** Open tasks: completed and cancelled ones are never overdue or due (as in AdministrativeTask). */
    private static final String OPEN = "due_date IS NOT NULL AND status NOT IN ('مكتمل', 'ملغي') AND ";
    /**
     * Each date filter ends in one placeholder bound to an ISO date from text(). OVERDUE and
     * DUE_TODAY take today, and DUE_THIS_WEEK takes today plus one week, so with today as day D
     * the week filter keeps open tasks due on or before D+7.
     */
    private static final String OVERDUE = OPEN + "due_date < ?";
    private static final String DUE_TODAY = OPEN + "due_date = ?";
    private static final String DUE_THIS_WEEK = OPEN + "due_date <= ?";
    /**
     * Eight LIKE placeholders, one per column; callers bind the same wrapped keyword to all eight,
     * and the paged form appends limit and offset after them.
     */
    private static final String SEARCH = "(title LIKE ? OR description LIKE ? OR task_type LIKE ? OR task_category LIKE ? "
            + "OR status LIKE ? OR assigned_to LIKE ? OR responsible_person LIKE ? OR notes LIKE ?)";

    public TaskDAOImpl() {
    }

    @Override
    public int addAdministrativeTask(AdministrativeTask task) throws SQLException {
        // Nineteen placeholders in column order; the argument list given to write below must
        // follow exactly this order.
        String sql = "INSERT INTO administrative_tasks (lawsuit_id, client_id, stage_id, title, task_type, task_category, "
                + "priority, status, assigned_to, responsible_person, due_date, completion_date, description, notes, "
                + "expenses, expense_notes, assigned_lawyer_id, created_date, updated_date) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // One timestamp feeds both created_date and updated_date, so a new row starts with the two
        // equal. Insert calls here pass true and take write's result as the new row id, and the +1
        // given with the counter adjuster mirrors the -1 passed on delete. Client and stage ids of
        // 0 become NULL through nullIfZero.
        long now = System.currentTimeMillis();
        // lawsuit_id is NOT NULL without a foreign key, so a general task keeps 0 there.
        int id = write(sql, true, CounterService::adjustAdministrativeTaskCount, 1,
                task.getLawsuitId(), nullIfZero(task.getClientId()), nullIfZero(task.getStageId()), task.getTitle(),
                task.getTaskType(), task.getTaskCategory(), task.getPriority(), task.getStatus(), task.getAssignedTo(),
                task.getResponsiblePerson(), text(task.getDueDate()), text(task.getCompletionDate()),
                task.getDescription(), task.getNotes(), task.getExpenses(), task.getExpenseNotes(),
                task.getAssignedLawyerId(), now, now);
        // The id is stored on the caller's object before the expense step, so the service receives
        // a task that already carries its row id.
        task.setId(id);
        logger.info("Administrative task added with ID: {}", id);
        // Reached only after write returned; if the insert throws, no expense is posted.
        transferExpenseIfCompleted(task);
        return id;
    }

    @Override
    public void updateAdministrativeTask(AdministrativeTask task) throws SQLException {
        // Links given as 0 are left as stored: edit forms may build the task without them.
        String sql = "UPDATE administrative_tasks SET lawsuit_id = COALESCE(?, lawsuit_id), client_id = COALESCE(?, client_id), "
                + "stage_id = COALESCE(?, stage_id), title = ?, task_type = ?, "
                + "task_category = ?, priority = ?, status = ?, assigned_to = ?, responsible_person = ?, due_date = ?, "
                + "completion_date = ?, description = ?, notes = ?, expenses = ?, expense_notes = ?, "
                + "assigned_lawyer_id = ?, updated_date = ? WHERE id = ?";
        // Lawsuit, client and stage ids of 0 become NULL, so COALESCE keeps the stored link. Every
        // other column is overwritten with whatever the task holds, and no counter adjuster is
        // passed because the row count does not change.
        write(sql, false, null, 0,
                nullIfZero(task.getLawsuitId()), nullIfZero(task.getClientId()), nullIfZero(task.getStageId()), task.getTitle(),
                task.getTaskType(), task.getTaskCategory(), task.getPriority(), task.getStatus(), task.getAssignedTo(),
                task.getResponsiblePerson(), text(task.getDueDate()), text(task.getCompletionDate()),
                task.getDescription(), task.getNotes(), task.getExpenses(), task.getExpenseNotes(),
                task.getAssignedLawyerId(), System.currentTimeMillis(), task.getId());
        logger.info("Administrative task updated: {}", task.getId());
        // Runs on every update, so each save of a completed task reaches the expense service
        // again.
        transferExpenseIfCompleted(task);
    }

    /**
     * A completed task posts its expenses to the lawsuit's expense ledger once
     * (TaskExpenseService skips tasks already posted).
     */
    private void transferExpenseIfCompleted(AdministrativeTask task) {
        // Compares against the same completed status that OPEN excludes; any other status, or
        // null, does nothing.
        if ("مكتمل".equals(task.getStatus())) {
            new TaskExpenseService().transferExpenseOnCompletion(task);
        }
    }

    /**
     * Passes -1 to the counter adjuster, balancing the +1 passed on insert.
     */
    @Override
    public void deleteAdministrativeTask(int id) throws SQLException {
        // task_attachments rows go with the task (ON DELETE CASCADE).
        write("DELETE FROM administrative_tasks WHERE id = ?", false,
                CounterService::adjustAdministrativeTaskCount, -1, id);
        logger.info("Administrative task deleted: {}", id);
    }

    @Override
    public AdministrativeTask getAdministrativeTaskById(int id) throws SQLException {
        // first() picks the result out of the list that tasks() returns.
        return first(tasks("SELECT * FROM administrative_tasks WHERE id = ?", id));
    }

    @Override
    public List<AdministrativeTask> getAdministrativeTasksByClientId(int clientId) throws SQLException {
        // Earliest due date first; tasks with the same due date show the newest id first.
        return tasks("SELECT * FROM administrative_tasks WHERE client_id = ? ORDER BY due_date ASC, id DESC", clientId);
    }

    @Override
    public List<AdministrativeTask> getAdministrativeTasksByLawsuitId(int lawsuitId) throws SQLException {
        return tasks("SELECT * FROM administrative_tasks WHERE lawsuit_id = ? ORDER BY due_date ASC, id DESC", lawsuitId);
    }

    @Override
    public List<AdministrativeTask> getAllAdministrativeTasks() throws SQLException {
        // Newest tasks first, the same order used by the paged and search queries.
        return tasks("SELECT * FROM administrative_tasks ORDER BY id DESC");
    }

    /**
     * Both ends are inclusive; due_date is ISO text, so BETWEEN compares it correctly.
     */
    @Override
    public List<AdministrativeTask> getAdministrativeTasksInPeriod(LocalDate startDate, LocalDate endDate) throws SQLException {
        // For start S and end E, tasks due on S or on E are both included; tasks without a due
        // date are excluded explicitly.
        return tasks("SELECT * FROM administrative_tasks WHERE due_date IS NOT NULL AND due_date BETWEEN ? AND ? "
                + "ORDER BY due_date ASC", text(startDate), text(endDate));
    }

    @Override
    public List<AdministrativeTask> getTasksByStatus(String status) throws SQLException {
        return tasks("SELECT * FROM administrative_tasks WHERE status = ? ORDER BY due_date ASC, id DESC", status);
    }

    @Override
    public List<AdministrativeTask> getTasksByPriority(String priority) throws SQLException {
        return tasks("SELECT * FROM administrative_tasks WHERE priority = ? ORDER BY due_date ASC, id DESC", priority);
    }

    @Override
    public List<AdministrativeTask> getOverdueTasks() throws SQLException {
        // Strictly before today, so a task due today is listed by getTasksDueToday and not here.
        return tasks("SELECT * FROM administrative_tasks WHERE " + OVERDUE + " ORDER BY due_date ASC", text(LocalDate.now()));
    }

    @Override
    public List<AdministrativeTask> getTasksDueToday() throws SQLException {
        return tasks("SELECT * FROM administrative_tasks WHERE " + DUE_TODAY + " ORDER BY id DESC", text(LocalDate.now()));
    }

    /**
     * Same rule as AdministrativeTask.isDueThisWeek: every open task due within the next seven
     * days, overdue ones included.
     */
    @Override
    public List<AdministrativeTask> getTasksDueThisWeek() throws SQLException {
        // There is no lower bound, which is why overdue tasks appear here as well.
        return tasks("SELECT * FROM administrative_tasks WHERE " + DUE_THIS_WEEK + " ORDER BY due_date ASC",
                text(LocalDate.now().plusWeeks(1)));
    }

    @Override
    public int getTotalTaskCount() throws SQLException {
        return count("SELECT COUNT(*) FROM administrative_tasks");
    }

    @Override
    public List<AdministrativeTask> getTasksPage(int offset, int limit) throws SQLException {
        // LIMIT comes before OFFSET in the SQL, so limit is bound first; offset 20 with limit 10
        // returns the 21st to 30th newest tasks.
        return tasks("SELECT * FROM administrative_tasks ORDER BY id DESC LIMIT ? OFFSET ?", limit, offset);
    }

    @Override
    public List<AdministrativeTask> searchTasks(String keyword, int offset, int limit) throws SQLException {
        // A null or blank keyword returns the plain page, matching the "search" branch of
        // getFilteredTaskCount, which then counts all tasks.
        if (keyword == null || keyword.trim().isEmpty()) {
            return getTasksPage(offset, limit);
        }
        // A keyword of " fee " trims to "fee" and becomes "%fee%", matching it anywhere in any of
        // the eight columns.
        String p = "%" + keyword.trim() + "%";
        return tasks("SELECT * FROM administrative_tasks WHERE " + SEARCH + " ORDER BY id DESC LIMIT ? OFFSET ?",
                p, p, p, p, p, p, p, p, limit, offset);
    }

    /**
     * Like SessionDAOImpl.getFilteredSessionCount, the first argument is the filter type
     * ("overdue", "today", "week", "search", "all") and the second the search term.
     */
    @Override
    public int getFilteredTaskCount(String filterType, String searchTerm) throws SQLException {
        String sql = "SELECT COUNT(*) FROM administrative_tasks WHERE ";
        // A null filter type is treated as "all", and any unrecognised type falls to the default
        // branch and counts every task.
        switch (filterType == null ? "all" : filterType) {
            case "overdue":
                // Uses the same clause and the same bound date as the matching list method, so
                // this count equals the length of that unpaged list.
                return count(sql + OVERDUE, text(LocalDate.now()));
            case "today":
                return count(sql + DUE_TODAY, text(LocalDate.now()));
            case "week":
                return count(sql + DUE_THIS_WEEK, text(LocalDate.now().plusWeeks(1)));
            case "search":
                if (searchTerm != null && !searchTerm.trim().isEmpty()) {
                    String p = "%" + searchTerm.trim() + "%";
                    // Same eight bindings as searchTasks but without limit and offset, giving the
                    // total that a paged search spans.
                    return count(sql + SEARCH, p, p, p, p, p, p, p, p);
                }
                return getTotalTaskCount();
            case "all":
            default:
                return getTotalTaskCount();
        }
    }

    @Override
    public void addTaskAttachment(TaskAttachment attachment) throws SQLException {
        String sql = "INSERT INTO task_attachments (task_id, file_name, file_path, file_size, upload_date) VALUES (?, ?, ?, ?, ?)";
        // An upload date set on the attachment is converted with millis; when it is missing, the
        // current time is stored instead.
        long uploaded = attachment.getUploadDate() != null ? millis(attachment.getUploadDate()) : System.currentTimeMillis();
        int id = write(sql, true, null, 0, attachment.getTaskId(), attachment.getFileName(),
                attachment.getFilePath(), attachment.getFileSize(), uploaded);
        // The generated id is copied back so the caller can later delete this attachment by id.
        attachment.setId(id);
    }

    @Override
    public void deleteTaskAttachment(int id) throws SQLException {
        // Only the database row is deleted; this method does nothing with the file at file_path.
        write("DELETE FROM task_attachments WHERE id = ?", false, null, 0, id);
    }

    @Override
    public List<TaskAttachment> getTaskAttachments(int taskId) throws SQLException {
        return query("SELECT * FROM task_attachments WHERE task_id = ? ORDER BY upload_date DESC",
                EntityMapper::mapTaskAttachment, taskId);
    }

    @Override
    public void deleteTaskAttachmentsByTaskId(int taskId) throws SQLException {
        // Removes every attachment row of one task, the same rows that deleteAdministrativeTask
        // removes through the cascade.
        write("DELETE FROM task_attachments WHERE task_id = ?", false, null, 0, taskId);
    }

    @Override
    public void addTaskCategory(TaskCategory category) throws SQLException {
        int id = write("INSERT INTO task_categories (name, description, created_date) VALUES (?, ?, ?)", true, null, 0,
                category.getName(), category.getDescription(), System.currentTimeMillis());
        category.setId(id);
    }

    @Override
    public void updateTaskCategory(TaskCategory category) throws SQLException {
        write("UPDATE task_categories SET name = ?, description = ? WHERE id = ?", false, null, 0,
                category.getName(), category.getDescription(), category.getId());
    }

    @Override
    public void deleteTaskCategory(int id) throws SQLException {
        write("DELETE FROM task_categories WHERE id = ?", false, null, 0, id);
    }

    @Override
    public TaskCategory getTaskCategoryById(int id) throws SQLException {
        return first(query("SELECT * FROM task_categories WHERE id = ?", EntityMapper::mapTaskCategory, id));
    }

    @Override
    public List<TaskCategory> getAllTaskCategories() throws SQLException {
        // Categories come back sorted by name.
        return query("SELECT * FROM task_categories ORDER BY name", EntityMapper::mapTaskCategory);
    }

    @Override
    public TaskCategory getTaskCategoryByName(String name) throws SQLException {
        return first(query("SELECT * FROM task_categories WHERE name = ?", EntityMapper::mapTaskCategory, name));
    }

    // ---- helpers (query, write, nullIfZero, text and millis are MiscellaneousDAOImpl's) ----

    /** EntityMapper does not read assigned_lawyer_id, so it is read here. */
    private static AdministrativeTask mapTask(ResultSet rs) throws SQLException {
        AdministrativeTask task = EntityMapper.mapAdministrativeTask(rs);
        // getInt returns 0 for SQL NULL, so wasNull tells a missing lawyer apart from id 0 and
        // stores null in that case.
        int lawyerId = rs.getInt("assigned_lawyer_id");
        task.setAssignedLawyerId(rs.wasNull() ? null : lawyerId);
        return task;
    }

    private static List<AdministrativeTask> tasks(String sql, Object... params) throws SQLException {
        // All task queries pass through here, so each returned task has assigned_lawyer_id read.
        return query(sql, TaskDAOImpl::mapTask, params);
    }

    private static int count(String sql, Object... params) throws SQLException {
        // COUNT(*) without GROUP BY yields exactly one row, so first() receives its single
        // integer.
        return first(query(sql, rs -> rs.getInt(1), params));
    }
}
