/*
 * Builds reminder lists for lawsuits by walking each non-deleted litigation stage and running five
 * date checkers over its judgments, sessions, administrative tasks, experts and prosecution
 * investigations. Each checker counts whole days from today to a target date with
 * ChronoUnit.DAYS.between, so future dates give positive counts and past dates negative ones. It
 * appends a LawsuitAlert only when that count falls inside the checker's own window. The checkers
 * share only the alert list they append to and one today value. Results are sorted by priority
 * ordinal, then by days remaining, per lawsuit and again for a combined list.
 */
package com.example.demo.service;

import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Expert;
import com.example.demo.model.Judgment;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LawsuitAlert;
import com.example.demo.model.LawsuitAlert.AlertPriority;
import com.example.demo.model.LawsuitAlert.AlertType;
import com.example.demo.model.LitigationStage;
import com.example.demo.model.ProsecutionInvestigation;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * خدمة مركزية لتجميع التنبيهات من جميع مراحل القضية.
 * يجمع بين التنبيهات الجوهرية (مواعيد نهائية عالية الأولوية)
 * والتذكيرية (جلسات، مهام، خبراء).
 */
public class AlertService {

    // === Alert Thresholds (أيام للتنبيه) ===
    private static final int APPEAL_CRITICAL_DAYS = 3;       // 3 أيام = حرج
    /**
     * A session dated from today up to this many days ahead, inclusive, raises an alert; past
     * sessions raise none.
     */
    private static final int SESSION_ALERT_DAYS = 3;          // 3 أيام = تنبيه
    /**
     * Expert report alerts fire from 30 days overdue up to this many days ahead, a longer lead
     * than the 3-day windows used elsewhere.
     */
    private static final int EXPERT_ALERT_DAYS = 5;           // 5 أيام قبل موعد تسليم التقرير
    /**
     * Read only by checkProsecutionAlerts; expert meetings and task due dates compare against a
     * literal 3.
     */
    private static final int HEARING_ALERT_DAYS = 3;          // 3 أيام قبل جلسة تحقيق

    /**
     * يجمع كل التنبيهات لقضية واحدة.
     */
    public List<LawsuitAlert> collectAlertsForLawsuit(Lawsuit lawsuit) {
        List<LawsuitAlert> alerts = new ArrayList<>();
        // Captured once and passed to every checker, so all comparisons for this lawsuit use the
        // same date even if the call spans midnight.
        LocalDate today = LocalDate.now();
        // The lawsuit's toString is computed once and copied into every alert as its description.
        String lawsuitDesc = lawsuit.toString();

        // A lawsuit without a stage list yields an empty, still mutable list rather than null.
        if (lawsuit.getStages() == null) return alerts;

        for (LitigationStage stage : lawsuit.getStages()) {
            // Soft-deleted stages contribute no alerts at all.
            if (stage.isDeleted()) continue;
            String stageName = stage.getStageTypeName();

            // 1. تنبيهات الأحكام (مواعيد الاستئناف)
            checkJudgmentAlerts(alerts, stage, lawsuit.getId(), lawsuitDesc, stageName, today);

            // 2. تنبيهات الجلسات
            checkSessionAlerts(alerts, stage, lawsuit.getId(), lawsuitDesc, stageName, today);

            // 3. تنبيهات المهام الإدارية
            checkTaskAlerts(alerts, stage, lawsuit.getId(), lawsuitDesc, stageName, today);

            // 4. تنبيهات الخبراء (مواعيد تسليم التقارير)
            checkExpertAlerts(alerts, stage, lawsuit.getId(), lawsuitDesc, stageName, today);

            // 5. تنبيهات التحقيقات (الجنائي)
            checkProsecutionAlerts(alerts, stage, lawsuit.getId(), lawsuitDesc, stageName, today);
        }

        // ترتيب حسب الأولوية (الأعلى أولاً) ثم حسب الأيام المتبقية
        alerts.sort(Comparator
                .comparing((LawsuitAlert a) -> a.getPriority().ordinal())
                .thenComparing(LawsuitAlert::getDaysRemaining));

        // Alerts are now ordered by ascending AlertPriority ordinal, so the constant declared
        // first in that enum leads, with ties broken by ascending getDaysRemaining.
        return alerts;
    }

    /**
     * يجمع التنبيهات لقائمة من القضايا.
     */
    public List<LawsuitAlert> collectAlertsForLawsuits(List<Lawsuit> lawsuits) {
        List<LawsuitAlert> allAlerts = new ArrayList<>();
        for (Lawsuit lawsuit : lawsuits) {
            allAlerts.addAll(collectAlertsForLawsuit(lawsuit));
        }
        // Each per-lawsuit list is already sorted, but concatenating them keeps lawsuits in
        // blocks, so the combined list is sorted again with the same key to order alerts across
        // lawsuits.
        allAlerts.sort(Comparator
                .comparing((LawsuitAlert a) -> a.getPriority().ordinal())
                .thenComparing(LawsuitAlert::getDaysRemaining));
        return allAlerts;
    }

    // ==================== Alert Checkers ====================

    private void checkJudgmentAlerts(List<LawsuitAlert> alerts, LitigationStage stage,
                                      int lawsuitId, String lawsuitDesc, String stageName, LocalDate today) {
        if (stage.getJudgments() == null) return;

        for (Judgment judgment : stage.getJudgments()) {
            if (judgment.getAppealDeadline() == null) continue;

            // Positive when the deadline lies ahead; a deadline two days after today gives 2, one
            // three days before today gives -3.
            long days = ChronoUnit.DAYS.between(today, judgment.getAppealDeadline());

            // تنبيه إذا: اقترب الموعد (خلال 3 أيام) أو فات الموعد (حتى 30 يوم بعد)
            if (days <= APPEAL_CRITICAL_DAYS && days >= -30) {
                // Window is -30 to 3 days inclusive; 1 day or less, overdue included, is CRITICAL,
                // while 2 or 3 days is HIGH. A deadline 2 days away therefore becomes HIGH and
                // takes the third message form.
                AlertPriority priority;
                if (days < 0) priority = AlertPriority.CRITICAL;
                else if (days <= 1) priority = AlertPriority.CRITICAL;
                else priority = AlertPriority.HIGH;

                String msg = "مهلة الاستئناف";
                if (days < 0) msg += " انتهت منذ " + Math.abs(days) + " يوم!";
                else if (days == 0) msg += " تنتهي اليوم!";
                else msg += " تنتهي بعد " + days + " يوم";

                // A judgment without a type falls back to a fixed label after the separator.
                msg += " | " + (judgment.getType() != null ? judgment.getType() : "حكم");

                alerts.add(new LawsuitAlert(lawsuitId, lawsuitDesc,
                        AlertType.APPEAL_DEADLINE, priority, msg,
                        judgment.getAppealDeadline(), "حكم", judgment.getId(), stageName));
            }
        }
    }

    private void checkSessionAlerts(List<LawsuitAlert> alerts, LitigationStage stage,
                                     int lawsuitId, String lawsuitDesc, String stageName, LocalDate today) {
        if (stage.getSessions() == null) return;

        for (JudicialSession session : stage.getSessions()) {
            LocalDate sessionDate = session.getNextSessionDate();
            // The next session date takes precedence; the session's own date is used only when no
            // next date is set, and a session with neither is skipped.
            if (sessionDate == null) sessionDate = session.getDate();
            if (sessionDate == null) continue;

            long days = ChronoUnit.DAYS.between(today, sessionDate);

            // تنبيه إذا: الجلسة خلال 3 أيام
            if (days >= 0 && days <= SESSION_ALERT_DAYS) {
                // Only a session today is HIGH; one to three days ahead is MEDIUM.
                AlertPriority priority = (days == 0) ? AlertPriority.HIGH : AlertPriority.MEDIUM;

                String msg = "جلسة قضائية";
                if (days == 0) msg += " اليوم!";
                else if (days == 1) msg += " غداً";
                else msg += " بعد " + days + " يوم";

                msg += " | دور: " + (session.getRoleNumber() != null ? session.getRoleNumber() : "-");

                alerts.add(new LawsuitAlert(lawsuitId, lawsuitDesc,
                        AlertType.SESSION_UPCOMING, priority, msg,
                        sessionDate, "جلسة", session.getId(), stageName));
            }
        }
    }

    private void checkTaskAlerts(List<LawsuitAlert> alerts, LitigationStage stage,
                                  int lawsuitId, String lawsuitDesc, String stageName, LocalDate today) {
        if (stage.getAdministrativeTasks() == null) return;

        for (AdministrativeTask task : stage.getAdministrativeTasks()) {
            if (task.getDueDate() == null) continue;
            // Tasks whose status equals either of the two listed values never raise an alert,
            // whatever their due date.
            if ("مكتمل".equals(task.getStatus()) || "ملغي".equals(task.getStatus())) continue;

            long days = ChronoUnit.DAYS.between(today, task.getDueDate());

            // Overdue tasks have no lower bound, unlike appeal and expert alerts, which stop after
            // 30 days. A task 100 days late still yields a HIGH alert.
            if (days < 0) {
                // متأخرة
                String msg = "مهمة متأخرة: " + (task.getTitle() != null ? task.getTitle() : "-");
                msg += " | متأخرة بـ " + Math.abs(days) + " يوم";

                alerts.add(new LawsuitAlert(lawsuitId, lawsuitDesc,
                        AlertType.TASK_OVERDUE, AlertPriority.HIGH, msg,
                        task.getDueDate(), "مهمة", task.getId(), stageName));
            } else if (days <= 3) {
                // تقترب
                String msg = "مهمة مستحقة: " + (task.getTitle() != null ? task.getTitle() : "-");
                if (days == 0) msg += " | اليوم!";
                else msg += " | بعد " + days + " يوم";

                // Upcoming tasks, 0 to 3 days ahead, also use AlertType.TASK_OVERDUE and differ
                // from overdue ones only by MEDIUM priority and message text.
                alerts.add(new LawsuitAlert(lawsuitId, lawsuitDesc,
                        AlertType.TASK_OVERDUE, AlertPriority.MEDIUM, msg,
                        task.getDueDate(), "مهمة", task.getId(), stageName));
            }
        }
    }

    private void checkExpertAlerts(List<LawsuitAlert> alerts, LitigationStage stage,
                                    int lawsuitId, String lawsuitDesc, String stageName, LocalDate today) {
        if (stage.getExperts() == null) return;

        for (Expert expert : stage.getExperts()) {
            LocalDate reportDueDate = expert.getReportDueDate();
            // Status is checked before any date, so an expert whose report has the listed status
            // is skipped entirely, meeting reminder included.
            if ("تم الإيداع".equals(expert.getReportStatus())) continue;

            // A missing due date maps to Long.MAX_VALUE, which fails the window test below and
            // suppresses only the report alert; the meeting check still runs.
            long days = reportDueDate == null ? Long.MAX_VALUE : ChronoUnit.DAYS.between(today, reportDueDate);

            if (days <= EXPERT_ALERT_DAYS && days >= -30) {
                // Window is -30 to 5 days; overdue or within 2 days is HIGH, and 3 to 5 days is
                // MEDIUM. For example, a report due in 4 days gives MEDIUM.
                AlertPriority priority;
                if (days < 0) priority = AlertPriority.HIGH;
                else if (days <= 2) priority = AlertPriority.HIGH;
                else priority = AlertPriority.MEDIUM;

                String msg = "أجل تقرير الخبير: " + (expert.getName() != null ? expert.getName() : "-");
                if (days < 0) msg += " | تجاوز الأجل بـ " + Math.abs(days) + " يوم";
                else if (days == 0) msg += " | ينتهي اليوم!";
                else msg += " | بعد " + days + " يوم";

                alerts.add(new LawsuitAlert(lawsuitId, lawsuitDesc,
                        AlertType.EXPERT_REPORT_DUE, priority, msg,
                        expert.getReportDueDate(), "خبير", expert.getId(), stageName));
            }

            // تنبيه إذا: اجتماع قريب مع الخبير
            if (expert.getFirstMeetingDate() != null) {
                // Independent of the report check, so one expert can yield both a report alert and
                // a meeting alert. Only meetings from today up to 3 days ahead count, always at
                // MEDIUM.
                long meetingDays = ChronoUnit.DAYS.between(today, expert.getFirstMeetingDate());
                if (meetingDays >= 0 && meetingDays <= 3) {
                    String msg = "اجتماع مع الخبير: " + (expert.getName() != null ? expert.getName() : "-");
                    if (meetingDays == 0) msg += " | اليوم!";
                    else msg += " | بعد " + meetingDays + " يوم";

                    alerts.add(new LawsuitAlert(lawsuitId, lawsuitDesc,
                            AlertType.EXPERT_MEETING, AlertPriority.MEDIUM, msg,
                            expert.getFirstMeetingDate(), "خبير", expert.getId(), stageName));
                }
            }
        }
    }

    private void checkProsecutionAlerts(List<LawsuitAlert> alerts, LitigationStage stage,
                                         int lawsuitId, String lawsuitDesc, String stageName, LocalDate today) {
        if (stage.getProsecutionInvestigations() == null) return;

        for (ProsecutionInvestigation inv : stage.getProsecutionInvestigations()) {
            if (inv.getNextHearingDate() == null) continue;

            long days = ChronoUnit.DAYS.between(today, inv.getNextHearingDate());

            if (days >= 0 && days <= HEARING_ALERT_DAYS) {
                // Same window and priority rule as court sessions: today is HIGH, one to three
                // days ahead is MEDIUM, and past hearings are ignored.
                AlertPriority priority = (days == 0) ? AlertPriority.HIGH : AlertPriority.MEDIUM;

                String msg = "جلسة استماع نيابة";
                if (days == 0) msg += " اليوم!";
                else if (days == 1) msg += " غداً";
                else msg += " بعد " + days + " يوم";

                msg += " | " + (inv.getProsecutorName() != null ? inv.getProsecutorName() : "-");

                alerts.add(new LawsuitAlert(lawsuitId, lawsuitDesc,
                        AlertType.PROSECUTION_HEARING, priority, msg,
                        inv.getNextHearingDate(), "تحقيق", inv.getId(), stageName));
            }
        }
    }
}
