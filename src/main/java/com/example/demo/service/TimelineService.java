/*
 * Turns a lawsuit and its litigation stages into a flat list of dated timeline events, one event
 * per non-null date found on the lawsuit or on a stage's sessions, judgments, tasks, experts,
 * police reports, investigations and execution procedures. The single static method walks the
 * lawsuit first, then each non-deleted stage in the order its collection returns them, and within
 * a stage visits the child collections in a fixed order. Each event carries the date, a short type
 * label, the stage name, a title, a multi-line description built from the source record, an icon
 * and a color string, plus the stage id and a kind string with the source record's id. The list is
 * returned in collection order and is not sorted by date here.
 */
package com.example.demo.service;

import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.Expert;
import com.example.demo.model.Judgment;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LitigationStage;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.model.TimelineEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state, so the one static method can be called from anywhere without setup, and repeated
 * calls on the same lawsuit produce a fresh, independent list each time.
 */
public class TimelineService {

    /**
     * Builds the list by appending in visiting order, so the lawsuit's registration event, if
     * present, is always first, followed by each stage's events grouped by category. One source
     * record can produce several events that share its id and kind string.
     */
    public static List<TimelineEvent> collectTimelineEvents(Lawsuit lawsuit) {
        List<TimelineEvent> events = new ArrayList<>();
        // A null lawsuit yields an empty mutable list rather than null, so callers can iterate or
        // add to the result without checking.
        if (lawsuit == null) return events;

        // 1. حدث قيد الدعوى الأولي
        if (lawsuit.getCaseRegistrationDate() != null) {
            // The lawsuit-level event passes null where stage events pass the stage id, since it
            // belongs to no stage. The kind string "lawsuit" and the lawsuit id identify the
            // source. Missing subject, type or code become empty text, so the description always
            // has its three labelled lines.
            events.add(new TimelineEvent(
                lawsuit.getCaseRegistrationDate(),
                "قيد الدعوى",
                "الملف الرئيسي",
                "تم تسجيل القضية بالمكتب",
                "الموضوع: " + (lawsuit.getCaseSubject() != null ? lawsuit.getCaseSubject() : "") +
                "\nالنوع: " + (lawsuit.getCaseType() != null ? lawsuit.getCaseType() : "") +
                "\nرقم الملف: " + (lawsuit.getCaseCode() != null ? lawsuit.getCaseCode() : ""),
                "📁",
                "#34495e",
                null,
                "lawsuit",
                lawsuit.getId()
            ));
        }

        // A null stage collection skips all stage processing; the method then returns at most the
        // single lawsuit event.
        if (lawsuit.getStages() != null) {
            for (LitigationStage stage : lawsuit.getStages()) {
                // Only stages are filtered on the deleted flag; a deleted stage contributes no
                // events at all, including none from its children.
                if (stage.isDeleted()) continue;
                String stageName = stage.getStageTypeName();
                // The stage id is read once and passed with every event from this stage, both as
                // the stage reference and, for the registration event below, also as the source id
                // with kind "stage".
                int stageId = stage.getId();

                // 2. حدث قيد درجة التقاضي
                if (stage.getCaseRegistrationDate() != null) {
                    // A stage without a registration date still contributes its child events; only
                    // this one event depends on the date.
                    events.add(new TimelineEvent(
                        stage.getCaseRegistrationDate(),
                        "قيد الدرجة",
                        stageName,
                        "قيد درجة تقاضي جديدة: " + stageName,
                        "رقم القضية: " + (stage.getCaseNumber() != null ? stage.getCaseNumber() : "") +
                        "\nالمحكمة: " + (stage.getCourtName() != null ? stage.getCourtName() : "") +
                        "\nالدائرة: " + (stage.getCircuitName() != null ? stage.getCircuitName() : ""),
                        "⚖️",
                        "#2980b9",
                        stageId,
                        "stage",
                        stageId
                    ));
                }

                // 3. الجلسات
                if (stage.getSessions() != null) {
                    // One session can yield two events: its own hearing and the adjourned date.
                    // Both share the session id and kind "session", so consumers cannot tell them
                    // apart by id alone.
                    for (JudicialSession session : stage.getSessions()) {
                        if (session.getDate() != null) {
                            // Missing values become placeholders: the role number shows "-", a
                            // missing decision shows pending-decision text, and the judge line is
                            // dropped entirely when no judge is set. For example, a session with
                            // role number 12, no decision and judge set gives three lines, while
                            // the same session with no judge gives two.
                            String desc = "رقم الدور: " + (session.getRoleNumber() != null ? session.getRoleNumber() : "-") +
                                          "\nالقرار: " + (session.getDecision() != null ? session.getDecision() : "في انتظار القرار") +
                                          (session.getJudge() != null ? "\nالقاضي: " + session.getJudge() : "");
                            events.add(new TimelineEvent(
                                session.getDate(),
                                "جلسة",
                                stageName,
                                "جلسة قضائية" + (session.getType() != null ? " (" + session.getType() + ")" : ""),
                                desc,
                                "📅",
                                "#2ecc71",
                                stageId,
                                "session",
                                session.getId()
                            ));
                        }
                        // The next-session event is added independently of the session's own date,
                        // so a session with only a next date still appears once, on that next
                        // date, with its decision text (or empty text) in the description.
                        if (session.getNextSessionDate() != null) {
                            events.add(new TimelineEvent(
                                session.getNextSessionDate(),
                                "جلسة قادمة",
                                stageName,
                                "جلسة قضائية مؤجلة",
                                "تأجيل الجلسة السابقة لقرار: " + (session.getDecision() != null ? session.getDecision() : ""),
                                "⏳",
                                "#e67e22",
                                stageId,
                                "session",
                                session.getId()
                            ));
                        }
                    }
                }

                // 4. إجراءات الصدور وتاريخ الاستلام والاستئناف
                if (stage.getJudgments() != null) {
                    // Each judgment can produce up to three events, for issue, reception and
                    // appeal deadline, all tagged "judgment" with the same id. Each date is
                    // checked on its own, so any subset may appear.
                    for (Judgment judgment : stage.getJudgments()) {
                        if (judgment.getJudgmentDate() != null) {
                            // The type falls back to "-" and the verdict text to empty text, so
                            // the description always has both labelled lines.
                            String desc = "نوع الحكم: " + (judgment.getType() != null ? judgment.getType() : "-") +
                                          "\nمنطوق الحكم: " + (judgment.getVerdictText() != null ? judgment.getVerdictText() : "");
                            events.add(new TimelineEvent(
                                judgment.getJudgmentDate(),
                                "حكم",
                                stageName,
                                "صدور حكم قضائي",
                                desc,
                                "📜",
                                "#9b59b6",
                                stageId,
                                "judgment",
                                judgment.getId()
                            ));
                        }
                        // The appeal-duration line is appended only when a duration is set. A
                        // duration of 30, for instance, adds one line with the number 30 after the
                        // fixed reception text, while a null duration leaves the description as
                        // that fixed text alone.
                        if (judgment.getReceptionDate() != null) {
                            events.add(new TimelineEvent(
                                judgment.getReceptionDate(),
                                "استلام حكم",
                                stageName,
                                "تاريخ استلام الحكم",
                                "تاريخ استلام الحكم (بداية حساب مهلة الاستئناف)" + (judgment.getAppealDuration() != null ? "\nمدة الاستئناف: " + judgment.getAppealDuration() + " يوم" : ""),
                                "📩",
                                "#8e44ad",
                                stageId,
                                "judgment",
                                judgment.getId()
                            ));
                        }
                        // The deadline date comes straight from the judgment and is not computed
                        // here from the reception date and duration. The description quotes the
                        // judgment date via toString(), or empty text when that date is null.
                        if (judgment.getAppealDeadline() != null) {
                            events.add(new TimelineEvent(
                                judgment.getAppealDeadline(),
                                "مهلة استئناف",
                                stageName,
                                "⚠️ الموعد النهائي للاستئناف",
                                "آخر موعد للطعن بالاستئناف على الحكم الصادر بتاريخ: " + (judgment.getJudgmentDate() != null ? judgment.getJudgmentDate().toString() : ""),
                                "⏰",
                                "#e74c3c",
                                stageId,
                                "judgment",
                                judgment.getId()
                            ));
                        }
                    }
                }

                // 5. المهام الإدارية
                if (stage.getAdministrativeTasks() != null) {
                    // Only tasks with a due date appear; a task that has a completion date but no
                    // due date produces no event.
                    for (AdministrativeTask task : stage.getAdministrativeTasks()) {
                        if (task.getDueDate() != null) {
                            // The completion line is added only when a completion date exists, so
                            // an open task's description ends at its status line.
                            String desc = "المكلف: " + (task.getAssignedTo() != null ? task.getAssignedTo() : "-") +
                                          "\nالتفاصيل: " + (task.getDescription() != null ? task.getDescription() : "") +
                                          "\nالحالة: " + (task.getStatus() != null ? task.getStatus() : "") +
                                          (task.getCompletionDate() != null ? "\nتم الإنجاز بتاريخ: " + task.getCompletionDate().toString() : "");
                            events.add(new TimelineEvent(
                                task.getDueDate(),
                                "مهمة إدارية",
                                stageName,
                                "مهمة إدارية: " + (task.getTitle() != null ? task.getTitle() : ""),
                                desc,
                                "📋",
                                "#3498db",
                                stageId,
                                "task",
                                task.getId()
                            ));
                        }
                    }
                }

                // 6. الخبراء (ندب، تقرير، واستلام مهمة، سداد أمانة)
                if (stage.getExperts() != null) {
                    // Each expert is checked for up to six independent dates, so one expert can
                    // produce between zero and six events, all tagged "expert" with the expert's
                    // id.
                    for (Expert expert : stage.getExperts()) {
                        if (expert.getAppointmentDate() != null) {
                            // The appointment description lists name, specialization and mission,
                            // with "-" for a missing name and empty text for the other two.
                            String desc = "اسم الخبير: " + (expert.getName() != null ? expert.getName() : "-") +
                                          "\nالتخصص: " + (expert.getSpecialization() != null ? expert.getSpecialization() : "") +
                                          "\nالمأمورية: " + (expert.getAssignedTaskDescription() != null ? expert.getAssignedTaskDescription() : "");
                            events.add(new TimelineEvent(
                                expert.getAppointmentDate(),
                                "خبير",
                                stageName,
                                "ندب خبير قضائي",
                                desc,
                                "👨‍🔬",
                                "#f1c40f",
                                stageId,
                                "expert",
                                expert.getId()
                            ));
                        }
                        // The submission event is separate from the due-date event below, so a
                        // report filed on time and its deadline both appear on the timeline.
                        if (expert.getReportSubmissionDate() != null) {
                            events.add(new TimelineEvent(
                                expert.getReportSubmissionDate(),
                                "تقرير الخبير",
                                stageName,
                                "إيداع تقرير الخبير",
                                "تم إيداع التقرير الفعلي من الخبير: " + (expert.getName() != null ? expert.getName() : ""),
                                "📝",
                                "#1abc9c",
                                stageId,
                                "expert",
                                expert.getId()
                            ));
                        }
                        // The due-date event is added whether or not a report has been submitted;
                        // the report status line shows the current state, or empty text when none
                        // is set.
                        if (expert.getReportDueDate() != null) {
                            events.add(new TimelineEvent(
                                expert.getReportDueDate(),
                                "أجل تقرير خبير",
                                stageName,
                                "⚠️ أجل إيداع تقرير الخبير",
                                "الخبير: " + (expert.getName() != null ? expert.getName() : "-") + 
                                "\nالتخصص: " + (expert.getSpecialization() != null ? expert.getSpecialization() : "") +
                                "\nالحالة: " + (expert.getReportStatus() != null ? expert.getReportStatus() : ""),
                                "⏰",
                                "#e74c3c",
                                stageId,
                                "expert",
                                expert.getId()
                            ));
                        }
                        // Only the expert's name, or "-", goes into the first-meeting description.
                        if (expert.getFirstMeetingDate() != null) {
                            events.add(new TimelineEvent(
                                expert.getFirstMeetingDate(),
                                "اجتماع خبير",
                                stageName,
                                "أول اجتماع مع الخبير",
                                "الخبير: " + (expert.getName() != null ? expert.getName() : "-"),
                                "🤝",
                                "#16a085",
                                stageId,
                                "expert",
                                expert.getId()
                            ));
                        }
                        // The task-receipt description reuses the mission text shown on
                        // appointment, so both events describe the same assignment.
                        if (expert.getTaskReceiptDate() != null) {
                            events.add(new TimelineEvent(
                                expert.getTaskReceiptDate(),
                                "استلام مهمة خبير",
                                stageName,
                                "استلام الخبير للمهمة",
                                "الخبير: " + (expert.getName() != null ? expert.getName() : "-") + 
                                "\nالمأمورية: " + (expert.getAssignedTaskDescription() != null ? expert.getAssignedTaskDescription() : ""),
                                "📨",
                                "#2980b9",
                                stageId,
                                "expert",
                                expert.getId()
                            ));
                        }
                        // The paid amount is concatenated directly, with no placeholder applied,
                        // while a missing receipt number falls back to "-".
                        if (expert.getPaymentDate() != null) {
                            events.add(new TimelineEvent(
                                expert.getPaymentDate(),
                                "سداد أمانة خبير",
                                stageName,
                                "سداد أمانة الخبير",
                                "الخبير: " + (expert.getName() != null ? expert.getName() : "-") + 
                                "\nالمبلغ المسدد: " + expert.getPaidFees() + 
                                "\nرقم الإيصال: " + (expert.getPaymentReceiptNumber() != null ? expert.getPaymentReceiptNumber() : "-"),
                                "💰",
                                "#27ae60",
                                stageId,
                                "expert",
                                expert.getId()
                            ));
                        }
                    }
                }

                // 7. محاضر الشرطة
                if (stage.getPoliceReports() != null) {
                    // Each police report yields at most one event, keyed on its report date with
                    // kind "police_report".
                    for (PoliceReport report : stage.getPoliceReports()) {
                        if (report.getReportDate() != null) {
                            // The number falls back to "-", the station and incident text to empty
                            // text, so the description always has three lines.
                            String desc = "رقم المحضر: " + (report.getReportNumber() != null ? report.getReportNumber() : "-") +
                                          "\nالقسم: " + (report.getPoliceStation() != null ? report.getPoliceStation() : "") +
                                          "\nالواقعة: " + (report.getIncidentDescription() != null ? report.getIncidentDescription() : "");
                            events.add(new TimelineEvent(
                                report.getReportDate(),
                                "محضر شرطة",
                                stageName,
                                "تحرير محضر شرطة",
                                desc,
                                "👮",
                                "#e74c3c",
                                stageId,
                                "police_report",
                                report.getId()
                            ));
                        }
                    }
                }

                // 8. تحقيقات النيابة
                if (stage.getProsecutionInvestigations() != null) {
                    // An investigation can produce two events, for its own date and its next
                    // hearing, both tagged "investigation" with the same id.
                    for (ProsecutionInvestigation inv : stage.getProsecutionInvestigations()) {
                        if (inv.getInvestigationDate() != null) {
                            String desc = "رقم التحقيق: " + (inv.getProsecutionLocalNumber() != null ? inv.getProsecutionLocalNumber() : "-") +
                                          "\nوكيل النيابة: " + (inv.getProsecutorName() != null ? inv.getProsecutorName() : "") +
                                          "\nالتهمة: " + (inv.getCharges() != null ? inv.getCharges() : "");
                            events.add(new TimelineEvent(
                                inv.getInvestigationDate(),
                                "تحقيق نيابة",
                                stageName,
                                "تحقيق نيابة عامة",
                                desc,
                                "🔍",
                                "#d35400",
                                stageId,
                                "investigation",
                                inv.getId()
                            ));
                        }
                        // The hearing event is added even when the investigation date is null, and
                        // its description repeats the prosecutor name (or "-") and the charges.
                        if (inv.getNextHearingDate() != null) {
                            events.add(new TimelineEvent(
                                inv.getNextHearingDate(),
                                "جلسة استماع نيابة",
                                stageName,
                                "جلسة استماع قادمة بالنيابة",
                                "وكيل النيابة: " + (inv.getProsecutorName() != null ? inv.getProsecutorName() : "-") +
                                "\nالتهمة: " + (inv.getCharges() != null ? inv.getCharges() : ""),
                                "🏛️",
                                "#c0392b",
                                stageId,
                                "investigation",
                                inv.getId()
                            ));
                        }
                    }
                }

                // 9. إجراءات التنفيذ
                if (stage.getExecutionProcedures() != null) {
                    // Each execution procedure can yield a request event and a decision event,
                    // both tagged "execution" with the procedure's id and added independently.
                    for (ExecutionProcedure proc : stage.getExecutionProcedures()) {
                        if (proc.getRequestDate() != null) {
                            String desc = "نوع الطلب: " + (proc.getProcedureType() != null ? proc.getProcedureType() : "-") +
                                          "\nالحالة: " + (proc.getStatus() != null ? proc.getStatus() : "") +
                                          "\nالنتيجة: " + (proc.getResultSummary() != null ? proc.getResultSummary() : "");
                            events.add(new TimelineEvent(
                                proc.getRequestDate(),
                                "إجراء تنفيذ",
                                stageName,
                                "تقديم طلب تنفيذ",
                                desc,
                                "📄",
                                "#f39c12",
                                stageId,
                                "execution",
                                proc.getId()
                            ));
                        }
                        // The decision description repeats the type and status from the request
                        // event and adds the ruling text, or empty text when none is set.
                        if (proc.getDecisionDate() != null) {
                            events.add(new TimelineEvent(
                                proc.getDecisionDate(),
                                "قرار تنفيذ",
                                stageName,
                                "صدور قرار التنفيذ",
                                "نوع الطلب: " + (proc.getProcedureType() != null ? proc.getProcedureType() : "-") + 
                                "\nالحالة: " + (proc.getStatus() != null ? proc.getStatus() : "") +
                                "\nنص القرار: " + (proc.getRulingText() != null ? proc.getRulingText() : ""),
                                "⚖️",
                                "#e67e22",
                                stageId,
                                "execution",
                                proc.getId()
                            ));
                        }
                    }
                }
            }
        }

        // Events come back in the order they were appended: the lawsuit event first, then stages
        // in collection order. Within a stage the order is registration, sessions, judgments,
        // tasks, experts, police reports, investigations, then execution procedures. Any
        // chronological ordering must be applied to the returned list.
        return events;
    }
}
