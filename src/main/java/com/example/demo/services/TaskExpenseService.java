package com.example.demo.services;

import com.example.demo.model.AdministrativeTask;
import com.example.demo.utilities.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * خدمة تحويل مصروفات المهام إلى سجل مصروفات القضية.
 *
 * <h2>الوظيفة الوحيدة</h2>
 * عند إكمال مهمة إدارية موجّهة لقضية، تُرحَّل قيمة مصروفاتها (task.expenses)
 * تلقائيًّا إلى جدول lawsuit_expenses مع الربط بأصل المهمة (task_id).
 *
 * <h2>منع الازدواجية (Idempotency)</h2>
 * قبل الإدراج يتحقق من عدم وجود سجل سابق بنفس task_id. إذا وُجد، يعيد false
 * دون إدراج، فلا تكرّر النداءات المتعددة المصروف.
 *
 * <h2>حقل الفئة</h2>
 * في قاعدة البيانات: expense_category (وليس category). الفئة الافتراضية: "قضائي".
 *
 * <h2>حقل المصدر</h2>
 * expense_source = "TASK_AUTO" يميّز السجلات المؤتمتة عن اليدوية.
 */
public class TaskExpenseService {

    private static final Logger logger =
            LoggerFactory.getLogger(TaskExpenseService.class);

    /**
     * يُرحّل مصروفات المهمة المكتملة إلى جدول مصروفات القضية.
     * يُتحقق من عدم الازدواجية قبل الإدراج.
     *
     * @param task المهمة بعد اكتمالها (يجب أن تحمل id و lawsuit_id و expenses)
     * @return true إذا تم الترحيل بنجاح، false عند الفشل أو الازدواجية
     */
    public boolean transferExpenseOnCompletion(AdministrativeTask task) {
        // Each guard returns false with nothing logged, so callers cannot tell a skipped task from
        // a failed insert or a duplicate.
        if (task == null)                    return false;
        if (task.getExpenses() <= 0)         return false;
        // A lawsuit id of zero or below marks a general task with no lawsuit, so there is no
        // expense record to attach it to.
        if (task.getLawsuitId() <= 0)        return false; // مهمة عامة

        // ── 1. منع الازدواجية ──
        if (isExpenseAlreadyTransferred(task.getId())) {
            logger.debug("المصروف للمهمة {} سبق ترحيله — تخطي.",
                    task.getId());
            // A repeat call for an already transferred task returns false, the same value as a
            // database error, so false alone does not mean failure.
            return false;
        }

        // ── 2. بناء السجل ──
        String sql = "INSERT INTO lawsuit_expenses "
                   + "(lawsuit_id, description, amount, expense_date, "
                   + "expense_category, task_id, expense_source) "
                   + "VALUES (?, ?, ?, ?, ?, ?, ?)";

        // This insert runs on a fresh connection, separate from the duplicate check, so two
        // simultaneous calls for one task can both pass the check and insert twice.
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {

            String description = buildDescription(task);
            String category    = "قضائي"; // الفئة الافتراضية المعتمدة في النظام
            // The date is stored as ISO text such as 2024-03-05, taken from the completion date
            // and falling back to today when that date is null.
            String dateStr     = task.getCompletionDate() != null
                               ? task.getCompletionDate().toString()
                               : LocalDate.now().toString();

            ps.setInt   (1, task.getLawsuitId());
            ps.setString(2, description);
            ps.setDouble(3, task.getExpenses());
            ps.setString(4, dateStr);
            ps.setString(5, category);
            ps.setInt   (6, task.getId());
            ps.setString(7, "TASK_AUTO");

            // The affected row count is ignored, so true means only that the statement ran without
            // an SQLException.
            ps.executeUpdate();
            logger.info("تم ترحيل مصروف {} من المهمة '{}' للقضية {}.",
                    task.getExpenses(), task.getTitle(), task.getLawsuitId());
            return true;

        } catch (SQLException e) {
            logger.error("خطأ في ترحيل مصروف المهمة {}", task.getId(), e);
            return false;
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    //  مساعدات داخلية
    // ══════════════════════════════════════════════════════════════════════

    /**
     * يتحقق إن كانت المهمة قد رُحّلت بالفعل.
     * يستخدم عمود task_id الموجود في جدول lawsuit_expenses.
     */
    private boolean isExpenseAlreadyTransferred(int taskId) {
        String sql = "SELECT COUNT(*) FROM lawsuit_expenses WHERE task_id = ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, taskId);
            try (ResultSet rs = ps.executeQuery()) {
                // COUNT(*) always returns one row, so rs.next() guards only against an unexpected
                // empty result.
                return rs.next() && rs.getInt(1) > 0;
            }
        } catch (SQLException e) {
            // إذا تعذّر الاستعلام (مثلًا العمود غير موجود بعد)، اعتبر أنه جديد
            logger.warn("تعذّر التحقق من ترحيل سابق للمهمة {} — قد يكون task_id غير موجود بعد.",
                    taskId);
            // Any query error, including a missing task_id column, is treated as not yet
            // transferred, so the insert is still attempted and may then fail or duplicate.
            return false;
        }
    }

    private String buildDescription(AdministrativeTask task) {
        StringBuilder sb = new StringBuilder();
        sb.append("مصروفات مهمة: ")
          .append(task.getTitle() != null ? task.getTitle() : "بدون عنوان");
        // Notes that are empty or only whitespace are left out, but non-blank notes are appended
        // untrimmed.
        if (task.getExpenseNotes() != null && !task.getExpenseNotes().trim().isEmpty()) {
            sb.append(" — ").append(task.getExpenseNotes());
        }
        return sb.toString();
    }
}
