/*
 * Builds unsaved administrative tasks for one lawsuit and stage from the templates of a stage
 * type, then saves a caller-edited list of such tasks. getSuggestedTasks reads templates through
 * the template DAO and copies their fields into new tasks. createTasks writes each task through
 * the legal DAO. The expected order is to fetch suggestions, let the caller adjust them, then pass
 * the list to createTasks.
 */
package com.example.demo.services;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.dao.impl.TaskTemplateDAOImpl;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.StageType;
import com.example.demo.model.TaskTemplate;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * خدمة قوالب المهام — تُعيد قائمة المهام المقترحة بناءً على نوع الدرجة الحالية.
 */
public class TaskTemplateService {

    private static final Logger logger = LoggerFactory.getLogger(TaskTemplateService.class);

    private final TaskTemplateDAOImpl templateDAO = TaskTemplateDAOImpl.getInstance();
    private final LegalDAO legalDAO = new LegalDAOImpl();

    /**
     * يُعيد المهام المقترحة لنوع الدرجة الحالية (غير مُحفوظة في DB).
     * المهام تأخذ تواريخها الافتراضية ولكن يمكن تعديلها في واجهة الاستدعاء.
     */
    public List<AdministrativeTask> getSuggestedTasks(StageType stageType,
                                                       int lawsuitId,
                                                       int stageId) {
        List<AdministrativeTask> tasks = new ArrayList<>();
        try {
            // If this query throws, no task has been built yet, so the error is logged and an
            // empty list is returned.
            List<TaskTemplate> templates = templateDAO.getTemplatesByStageType(stageType);
            for (TaskTemplate tpl : templates) {
                AdministrativeTask task = new AdministrativeTask();
                task.setLawsuitId(lawsuitId);
                task.setStageId(stageId);
                task.setTitle(tpl.getTitle());
                task.setTaskType(tpl.getTaskType());
                task.setTaskCategory(tpl.getTaskCategory());
                task.setPriority(tpl.getPriority());
                task.setDescription(tpl.getDescription());
                task.setStatus("جديد");
                // موعد افتراضي: بعد 14 يوم من اليوم
                task.setDueDate(LocalDate.now().plusDays(14));
                tasks.add(task);
            }
        } catch (SQLException e) {
            logger.error("خطأ في جلب قوالب المهام لنوع الدرجة: {}", stageType, e);
        }
        return tasks;
    }

    /**
     * يحفظ قائمة المهام المقترحة بعد تعديلها من المستخدم.
     * يُعيد عدد المهام المحفوظة.
     */
    public int createTasks(List<AdministrativeTask> tasks) {
        int saved = 0;
        // Each task is saved on its own. A failure is logged and skipped, and earlier saves stay
        // in place, so with 5 tasks and one failure the method returns 4.
        for (AdministrativeTask task : tasks) {
            try {
                legalDAO.addAdministrativeTask(task);
                saved++;
            } catch (SQLException e) {
                logger.error("خطأ في حفظ المهمة: {}", task.getTitle(), e);
            }
        }
        logger.info("تم إنشاء {} مهمة من القوالب.", saved);
        return saved;
    }
}
