/*
 * Builds a closure-readiness report for one lawsuit by running five checks in a fixed order
 * through a LegalDAO: upcoming sessions, running appeal deadlines, open execution files, unpaid
 * fees and pending administrative tasks. Each check adds one ChecklistItem, marked OK or WARNING,
 * to a ClosureReport. The report records whether any warning was added and can render its items as
 * a JSON array. A failed fee lookup is handled inside its own check, but any other exception stops
 * the remaining checks and appends a single system-check warning, so the report may hold fewer
 * than five regular items.
 */
package com.example.demo.service;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.ExecutionFile;
import com.example.demo.model.ExecutionFileStatus;
import com.example.demo.model.Judgment;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.StageType;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * مساعد إقفال الدعوى ذكياً Legal Case Closure Readiness Checker & Report Generator
 */
public class ClosureChecklistHelper {

    /**
     * Used for the fee-lookup warning and for the error logged when the whole check sequence
     * aborts.
     */
    private static final Logger logger = LoggerFactory.getLogger(ClosureChecklistHelper.class);

    /**
     * The label is display text only; toJsonString writes the constant name, such as "WARNING",
     * not the label.
     */
    public enum CheckStatus {
        OK("✔ سليم ومكتمل"),
        WARNING("⚠️ يحتاج مراجعة أو تأكيد");

        private final String label;

        CheckStatus(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * One row of the report, holding a title, a status and a free-text details message.
     */
    public static class ChecklistItem {
        private String title;
        private CheckStatus status;
        private String details;

        public ChecklistItem(String title, CheckStatus status, String details) {
            this.title = title;
            this.status = status;
            this.details = details;
        }

        public String getTitle() {
            return title;
        }

        public CheckStatus getStatus() {
            return status;
        }

        public String getDetails() {
            return details;
        }

        /**
         * A null status is not treated as a warning.
         */
        public boolean isWarning() {
            return status == CheckStatus.WARNING;
        }
    }

    /**
     * Keeps items in insertion order; hasWarnings only ever changes from false to true and is
     * updated only inside addItem.
     */
    public static class ClosureReport {
        private final List<ChecklistItem> items = new ArrayList<>();
        private boolean hasWarnings = false;

        public void addItem(ChecklistItem item) {
            items.add(item);
            // Passing a null item throws here, after the null has already been added to the list.
            if (item.isWarning()) {
                hasWarnings = true;
            }
        }

        public List<ChecklistItem> getItems() {
            return items;
        }

        public boolean hasWarnings() {
            return hasWarnings;
        }

        /**
         * Builds the JSON by hand. Two items give "[\n  {...},\n  {...}\n]", and an empty report
         * gives "[\n]".
         */
        public String toJsonString() {
            StringBuilder sb = new StringBuilder();
            sb.append("[\n");
            for (int i = 0; i < items.size(); i++) {
                ChecklistItem item = items.get(i);
                sb.append("  {\n");
                sb.append("    \"title\": \"").append(escapeJson(item.getTitle())).append("\",\n");
                sb.append("    \"status\": \"").append(item.getStatus().name()).append("\",\n");
                sb.append("    \"details\": \"").append(escapeJson(item.getDetails())).append("\"\n");
                sb.append("  }");
                // The comma goes after every item except the last. With three items, indexes 0 and
                // 1 get a comma and index 2 does not.
                if (i < items.size() - 1) {
                    sb.append(",");
                }
                sb.append("\n");
            }
            sb.append("]");
            return sb.toString();
        }

        /**
         * A null input becomes an empty string. Backslashes are replaced first so the backslashes
         * added for quotes are not doubled again. For example, a"b becomes a\"b, a carriage return
         * is dropped, and other control characters are left as they are.
         */
        private static String escapeJson(String s) {
            if (s == null)
                return "";
            return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "");
        }
    }

    /**
     * يقوم بإجراء فحص الجاهزية للإقفال للقضية، وإرجاع تقرير إقفال مفصّل.
     * 
     * @param lawsuitId معرف الدعوى
     * @param legalDAO  كائن LegalDAO (يمكن تمريره كـ null ليتم إنشاؤه تلقائيًا)
     * @return تقرير الإقفال ClosureReport
     */
    public static ClosureReport generateReport(int lawsuitId, LegalDAO legalDAO) {
        // A null DAO is replaced by a new LegalDAOImpl, so callers may omit it.
        if (legalDAO == null) {
            legalDAO = new LegalDAOImpl();
        }
        ClosureReport report = new ClosureReport();

        // Every DAO call below runs inside this try block, except the fee lookup, which has its
        // own handler.
        try {
            // ==========================================
            // 1. الجلسات القضائية (Sessions)
            // ==========================================
            List<JudicialSession> sessions = legalDAO.getSessionsByLawsuitId(lawsuitId);
            // Today's date is read once and used as the cutoff for every session.
            LocalDate today = LocalDate.now();
            List<JudicialSession> upcomingSessions = new ArrayList<>();
            if (sessions != null) {
                for (JudicialSession s : sessions) {
                    // A session dated today still counts as upcoming, because the test is "not
                    // before" today. Sessions with a null date are ignored.
                    if (s.getDate() != null && !s.getDate().isBefore(today)) {
                        upcomingSessions.add(s);
                    }
                }
            }

            // The date shown belongs to the first upcoming session in the order the DAO returned
            // the sessions.
            if (!upcomingSessions.isEmpty()) {
                report.addItem(new ChecklistItem(
                        "الجلسات القضائية",
                        CheckStatus.WARNING,
                        "توجد " + upcomingSessions.size() + " جلسة مستقبلية قادمة (أقربها بتاريخ: "
                                + upcomingSessions.get(0).getDate() + ")"));
            } else {
                report.addItem(new ChecklistItem(
                        "الجلسات القضائية",
                        CheckStatus.OK,
                        "لا توجد أي جلسات قادمة مسجلة"));
            }

            // ==========================================
            // 2. مواعيد الطعن في الأحكام (Appeal Deadlines)
            // ==========================================
            List<Judgment> judgments = legalDAO.getJudgmentsByLawsuitId(lawsuitId);
            boolean hasPendingAppeal = false;
            if (judgments != null && !judgments.isEmpty()) {
                for (Judgment j : judgments) {
                    // Judgments that CasePromotionService does not consider appealable are skipped
                    // entirely.
                    if (CasePromotionService.isJudgmentAppealable(j)) {
                        // The reception date takes priority, and the judgment date is the
                        // fallback. If both are null, the judgment is skipped.
                        LocalDate served = (j.getReceptionDate() != null) ? j.getReceptionDate() : j.getJudgmentDate();
                        if (served != null) {
                            // The deadline is always computed for StageType.APPEAL with a null
                            // third argument, whatever stage the judgment belongs to.
                            CasePromotionService.AppealDeadlineResult d = CasePromotionService.calculateAppealDeadline(
                                    served,
                                    StageType.APPEAL,
                                    null);

                            // The first judgment with a non-expired deadline adds the only appeal
                            // warning, and the loop stops, so at most one appeal item is ever
                            // added.
                            if (d != null && !d.isExpired()) {
                                hasPendingAppeal = true;
                                report.addItem(new ChecklistItem(
                                        "مواعيد الطعن في الحكم",
                                        CheckStatus.WARNING,
                                        "يوجد ميعاد طعن جارٍ على حكم صادر: " + d.getDisplayText()));
                                break;
                            }
                        }
                    }
                }
            }
            if (!hasPendingAppeal) {
                report.addItem(new ChecklistItem(
                        "مواعيد الطعن في الحكم",
                        CheckStatus.OK,
                        "لا توجد مواعيد طعن جارية أو تم فوات المواعيد المقررة"));
            }

            // ==========================================
            // 3. قضايا وملفات التنفيذ (Execution Files)
            // ==========================================
            List<ExecutionFile> execFiles = legalDAO.getExecutionFilesByLawsuitId(lawsuitId);
            List<ExecutionFile> openFiles = new ArrayList<>();
            if (execFiles != null) {
                for (ExecutionFile ef : execFiles) {
                    // Any status other than CLOSED counts as open, including a null status.
                    if (ef.getStatus() != ExecutionFileStatus.CLOSED) {
                        openFiles.add(ef);
                    }
                }
            }
            if (!openFiles.isEmpty()) {
                // Only the first open file's numbers appear in the message. %.2f gives two
                // decimals, so 1234.5 becomes 1234.50, using the default locale's formatting.
                ExecutionFile first = openFiles.get(0);
                report.addItem(new ChecklistItem(
                        "قضايا وملفات التنفيذ",
                        CheckStatus.WARNING,
                        "يوجد " + openFiles.size() + " ملف تنفيذ جاري (الملف: " + first.getFileNumber() +
                                " - المحصل: " + String.format("%.2f", first.getCollectedAmount()) + " من " +
                                String.format("%.2f", first.getClaimedAmount()) + ")"));
            } else {
                report.addItem(new ChecklistItem(
                        "قضايا وملفات التنفيذ",
                        CheckStatus.OK,
                        "كافة ملفات التنفيذ مقفلة ومسددة أو لا توجد ملفات تنفيذ مفتوحة"));
            }

            // ==========================================
            // 4. مراكز الحسابات والأتعاب (Financial & Collections)
            // ==========================================
            double remainingFees = 0;
            // This flag separates a failed lookup from a genuine zero balance. Without it, a
            // failure would show as fully paid.
            boolean feesUnknown = false;
            // The fees lookup is isolated so its failure does not abort the other checks. On
            // failure the balance is unknown and the item is reported as a warning.
            try {
                remainingFees = legalDAO.getRemainingFeesForLawsuit(lawsuitId);
            } catch (Exception ex) {
                feesUnknown = true;
                logger.warn("Could not check remaining fees for lawsuit {}", lawsuitId, ex);
            }

            if (feesUnknown) {
                report.addItem(new ChecklistItem(
                        "الحسابات والأتعاب",
                        CheckStatus.WARNING,
                        "تعذر التحقق من رصيد الأتعاب المتبقي"));
            } else if (remainingFees > 0.01) {
                report.addItem(new ChecklistItem(
                        "الحسابات والأتعاب",
                        CheckStatus.WARNING,
                        "يوجد رصيد أتعاب غير محصل في ذمة الموكل بقيمة: " + String.format("%.2f", remainingFees)));
            } else {
                report.addItem(new ChecklistItem(
                        "الحسابات والأتعاب",
                        CheckStatus.OK,
                        "الحسابات المالية والأتعاب مسددة بالكامل"));
            }

            // ==========================================
            // 5. الأعمال والمهام الإدارية (Administrative Tasks)
            // ==========================================
            List<AdministrativeTask> tasks = legalDAO.getAdministrativeTasksByLawsuitId(lawsuitId);
            List<AdministrativeTask> pendingTasks = new ArrayList<>();
            if (tasks != null) {
                for (AdministrativeTask t : tasks) {
                    // Statuses are compared as exact strings, so any other value, including null
                    // or different spelling, counts as pending.
                    if (!"مكتمل".equals(t.getStatus()) && !"منجز".equals(t.getStatus())
                            && !"ملغي".equals(t.getStatus())) {
                        pendingTasks.add(t);
                    }
                }
            }
            if (!pendingTasks.isEmpty()) {
                report.addItem(new ChecklistItem(
                        "الأعمال والمهام الإدارية",
                        CheckStatus.WARNING,
                        "توجد " + pendingTasks.size() + " مهمة إدارية معلقة لم تكتمل بعد"));
            } else {
                report.addItem(new ChecklistItem(
                        "الأعمال والمهام الإدارية",
                        CheckStatus.OK,
                        "كافة الأعمال والمهام الإدارية منجزة"));
            }

        } catch (Exception e) {
            // Items from the checks that finished before the failure stay in the report, and the
            // later checks are skipped. A null exception message is appended as the text "null".
            logger.error("Error generating closure report for lawsuit {}", lawsuitId, e);
            report.addItem(new ChecklistItem(
                    "فحص النظام",
                    CheckStatus.WARNING,
                    "تعذر استكمال الفحص الآلي: " + e.getMessage()));
        }

        // A report object is always returned, even when the checks failed.
        return report;
    }
}
