/*
 * Computes appeal and cassation filing deadlines, decides whether a judgment type can be
 * challenged, and moves a lawsuit from one litigation stage to the next inside one database
 * transaction. calculateAppealDeadline reads the current jurisdiction's country, asks
 * getStatutoryDays for the allowed period, and packages the result with a ready-made status text.
 * promoteToNextDegree reads the source stage and refuses a second in-progress stage of the target
 * type. It then inserts the new stage, closes the old one with a link to the new id, copies the
 * case number onto the lawsuit, and writes history and audit rows before committing. The static
 * helpers keep no state; the promotion method obtains its connection from DatabaseManager and
 * closes it on exit.
 */
package com.example.demo.service;

import com.example.demo.dao.mapper.EntityMapper;
import com.example.demo.jurisdiction.ArabCountry;
import com.example.demo.jurisdiction.JurisdictionManager;
import com.example.demo.model.Judgment;
import com.example.demo.model.LitigationStage;
import com.example.demo.model.StageType;
import com.example.demo.utilities.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * خدمة ترقية الدعاوى عبر درجات التقاضي (Promotion of Litigation Stages).
 * مسؤولة عن ترقية الدعوى من درجة إلى الدرجة التالية (مثل الاستئناف أو النقض)،
 * وحساب مواعيد الطعن وقابلية الأحكام للطعن.
 * ويقوم بإدراج سجل في `lawsuit_status_history` لإثبات الترقية، والتحقق من أن الدرجة السابقة ليست محذوفة.
 */
public class CasePromotionService {
    private static final Logger logger = LoggerFactory.getLogger(CasePromotionService.class);

    /**
     * DTO لتمثيل نتائج حساب موعد الطعن بالاستئناف أو النقض.
     */
    public static class AppealDeadlineResult {
        private final LocalDate startDate;
        private final LocalDate deadlineDate;
        /**
         * Number of days returned by getStatutoryDays, which is exactly the gap between startDate
         * and deadlineDate.
         */
        private final int totalDays;
        /**
         * Signed day count from today to the deadline; it turns negative once the deadline has
         * passed, and expired is true exactly when it is below zero.
         */
        private final long daysRemaining;
        private final boolean expired;
        /**
         * Arabic status message built by calculateAppealDeadline, chosen from the expired,
         * last-day and remaining branches.
         */
        private final String displayText;

        public AppealDeadlineResult(LocalDate startDate, LocalDate deadlineDate, int totalDays, long daysRemaining, boolean expired, String displayText) {
            this.startDate = startDate;
            this.deadlineDate = deadlineDate;
            this.totalDays = totalDays;
            this.daysRemaining = daysRemaining;
            this.expired = expired;
            this.displayText = displayText;
        }

        public LocalDate getStartDate() { return startDate; }
        public LocalDate getDeadlineDate() { return deadlineDate; }
        public int getTotalDays() { return totalDays; }
        public long getDaysRemaining() { return daysRemaining; }
        public boolean isExpired() { return expired; }
        public String getDisplayText() { return displayText; }
    }

    /**
     * يحسب الموعد الحاكم للطعن بالاستئناف أو النقض بناءً على تاريخ التبليغ أو النطق بالحكم،
     * ونوع الدرجة المستهدفة، ونوع الدعوى (جنائية، مستعجلة، مدنية)، طبقاً للدولة المختصة الحالية.
     */
    public static AppealDeadlineResult calculateAppealDeadline(LocalDate servedDate, StageType targetStage, String caseType) {
        // A missing served date yields null rather than a result, so callers must null-check
        // before reading any field.
        if (servedDate == null) {
            return null;
        }

        // The country is taken from the current jurisdiction at call time, so identical inputs can
        // produce different deadlines under another jurisdiction.
        ArabCountry country = JurisdictionManager.current().getCountry();
        int daysAllowed = getStatutoryDays(country, targetStage, caseType);

        // The deadline is the served date plus the allowed days. For example, an Egyptian civil
        // appeal gets 40 days; if today is 45 days after service, daysRemaining is -5 and the
        // result is expired.
        LocalDate deadline = servedDate.plusDays(daysAllowed);
        LocalDate today = LocalDate.now();
        long daysRemaining = ChronoUnit.DAYS.between(today, deadline);
        boolean expired = daysRemaining < 0;

        String displayText;
        // An expired deadline shows the absolute overdue count, so -5 is displayed as 5 days along
        // with the deadline date; exactly zero remaining gets the separate last-day message.
        if (expired) {
            displayText = "منقضٍ منذ " + Math.abs(daysRemaining) + " يوماً (انتهى في " + deadline + ")";
        } else if (daysRemaining == 0) {
            displayText = "اليوم الأخير للطعن! (ينتهي اليوم)";
        } else {
            displayText = "متبقٍ " + daysRemaining + " يوماً (ينتهي في " + deadline + ")";
        }

        return new AppealDeadlineResult(servedDate, deadline, daysAllowed, daysRemaining, expired, displayText);
    }

    /**
     * يحدد عدد الأيام النظامية للطعن بحسب الدولة والدرجة المستهدفة ونوع الدعوى.
     */
    public static int getStatutoryDays(ArabCountry country, StageType targetStage, String caseType) {
        // Classification is substring matching on the free-text case type, and a null type is
        // neither urgent nor criminal, so it falls to the civil or general periods.
        boolean isUrgent = caseType != null && (caseType.contains("مستعجل") || caseType.contains("أمر وقتي") || caseType.contains("أوامر أداء"));
        boolean isCriminal = caseType != null && (caseType.contains("جنح") || caseType.contains("جنائ") || caseType.contains("مخالف"));

        // A null country is handled exactly like Egypt. Inside this branch criminal is tested
        // before urgent, so a type matching both markers gets 10 days, not 15. A target stage that
        // is neither appeal nor cassation leaves the branch without returning and reaches the
        // general rule's 30.
        if (country == null || country == ArabCountry.EGYPT) {
            // مصر (وهي الافتراضية عند عدم تحديد الدولة)
            if (targetStage == StageType.APPEAL) {
                if (isCriminal) return 10; // الدعاوى الجنائية: 10 أيام
                if (isUrgent) return 15;
                return 40; // 40 يوماً للدعاوى المدنية
            } else if (targetStage == StageType.CASSATION) {
                return 60; // 60 يوماً للطعن بالنقض
            }
        } else if (country == ArabCountry.SAUDI_ARABIA) {
            // السعودية: 30 يوماً في الحالات العامة
            if (targetStage == StageType.APPEAL) {
                // For Saudi Arabia the criminal flag is never consulted; only urgency shortens an
                // appeal to 10 days, and every other combination returns 30.
                if (isUrgent) return 10; // الدعاوى المستعجلة: 10 أيام
                return 30;
            } else if (targetStage == StageType.CASSATION) {
                return 30;
            }
            return 30;
        }

        // القاعدة العامة لباقي الدول
        if (targetStage == StageType.APPEAL) {
            // Remaining countries give urgent appeals 15 days, and other appeals, cassation and
            // any other stage 30.
            return isUrgent ? 15 : 30;
        } else if (targetStage == StageType.CASSATION) {
            return 30;
        }
        return 30;
    }

    /**
     * يفحص مدى قابلية الحكم للطعن بالاستئناف أو النقض بناءً على نوع الحكم.
     */
    public static boolean isJudgmentAppealable(Judgment judgment) {
        // A null judgment or a blank type counts as appealable, so only a recognised interlocutory
        // marker in the type text blocks a challenge.
        if (judgment == null) return true;
        String type = judgment.getType();
        if (type == null || type.trim().isEmpty()) return true;
        
        String cleanType = type.trim();
        // الحكم التمهيدي، أحكام الخبير، التحقيق، الاستجواب، الوقف التعليقي للدعوى، أو الإجراء
        if (cleanType.contains("تمهيد") || cleanType.contains("خبير") || cleanType.contains("تحقيق")
            || cleanType.contains("استجواب") || cleanType.contains("وقف تعليق") || cleanType.contains("إجراء")) {
            // Any one of the listed substrings in the trimmed type is enough to mark the judgment
            // non-appealable.
            return false;
        }
        return true;
    }

    /**
     * Promotes a lawsuit to a higher litigation degree.
     * Creates a new active stage from the given stage data, sets the old stage to 'محفوظة'
     * (closed), and updates the main lawsuit record.
     */
    public int promoteToNextDegree(int lawsuitId, int fromStageId, StageType toStageType, LitigationStage newStageData, String actor) throws SQLException {
        // All steps share this one connection with auto-commit off, so the stage insert, the
        // old-stage close, the lawsuit update and the history row either commit together or are
        // rolled back together by the SQLException handler.
        try (Connection conn = DatabaseManager.getConnection()) {
            conn.setAutoCommit(false);
            try {
                // 1. Fetch original stage details
                String checkStageSql = "SELECT * FROM litigation_stages WHERE id = ? AND lawsuit_id = ? AND is_deleted = 0";
                LitigationStage currentStage = null;
                // The lookup filters by both stage id and lawsuit id and skips soft-deleted rows,
                // so a stage belonging to another lawsuit is rejected the same way as a missing
                // one.
                try (PreparedStatement chkStmt = conn.prepareStatement(checkStageSql)) {
                    chkStmt.setInt(1, fromStageId);
                    chkStmt.setInt(2, lawsuitId);
                    try (ResultSet rs = chkStmt.executeQuery()) {
                        if (rs.next()) {
                            currentStage = EntityMapper.mapLitigationStage(rs);
                        }
                    }
                }
                if (currentStage == null) {
                    throw new SQLException("الدرجة السابقة غير موجودة أو محذوفة.");
                }

                // 2. Validate no active duplicate stage exists at the target degree level
                String checkTargetSql = "SELECT COUNT(*) FROM litigation_stages WHERE lawsuit_id = ? AND stage_type = ? AND is_deleted = 0 AND status = 'جارية'";
                // Only non-deleted stages of the target type that are still in the in-progress
                // status are counted, compared by enum name as stored on insert; closed or deleted
                // stages of the same type do not block promotion.
                try (PreparedStatement chkTargetStmt = conn.prepareStatement(checkTargetSql)) {
                    chkTargetStmt.setInt(1, lawsuitId);
                    chkTargetStmt.setString(2, toStageType.name());
                    try (ResultSet rs = chkTargetStmt.executeQuery()) {
                        if (rs.next() && rs.getInt(1) > 0) {
                            throw new SQLException("توجد درجة " + toStageType.getDisplayName() + " جارية بالفعل لهذه القضية.");
                        }
                    }
                }

                // 3. Insert new active stage record
                String insertStageSql = "INSERT INTO litigation_stages (lawsuit_id, stage_type, case_number, case_year, court_name, status, case_registration_date, "
                        + "circuit_number, circuit_name, judge_name, case_file_number, office_number, classification, authority, authority_name, "
                        + "lawyer_name, automatic_case_number, previous_circuit, power_of_attorney_id, client_role, opponent_role, notes, "
                        + "is_deleted, created_date, updated_date) "
                        + "VALUES (?, ?, ?, ?, ?, 'جارية', ?, "
                        + "?, ?, ?, ?, ?, ?, ?, ?, "
                        + "?, ?, ?, ?, ?, ?, ?, "
                        + "0, ?, ?)";

                // The -1 sentinel survives if no row was inserted or no generated key came back,
                // and the check after the insert turns either case into an exception.
                int newStageId = -1;
                // One epoch-millisecond timestamp feeds created and updated on the new row,
                // updated on the old row and the audit ts, so all rows of one promotion carry the
                // same value.
                long now = System.currentTimeMillis();
                try (PreparedStatement insertStmt = conn.prepareStatement(insertStageSql, Statement.RETURN_GENERATED_KEYS)) {
                    insertStmt.setInt(1, lawsuitId);
                    insertStmt.setString(2, toStageType.name());
                    insertStmt.setString(3, newStageData.getCaseNumber());
                    // Nullable Integer fields are bound with setNull, so a missing year or
                    // power-of-attorney id is stored as SQL NULL instead of failing on unboxing.
                    if (newStageData.getCaseYear() != null) {
                        insertStmt.setInt(4, newStageData.getCaseYear());
                    } else {
                        insertStmt.setNull(4, Types.INTEGER);
                    }
                    insertStmt.setString(5, newStageData.getCourtName());
                    // The registration date is stored in its toString text form, or NULL when
                    // absent.
                    insertStmt.setString(6, newStageData.getCaseRegistrationDate() != null ? newStageData.getCaseRegistrationDate().toString() : null);
                    insertStmt.setString(7, newStageData.getCircuitNumber());
                    insertStmt.setString(8, newStageData.getCircuitName());
                    insertStmt.setString(9, newStageData.getJudgeName());
                    insertStmt.setString(10, newStageData.getCaseFileNumber());
                    insertStmt.setString(11, newStageData.getOfficeNumber());
                    insertStmt.setString(12, newStageData.getClassification());
                    insertStmt.setString(13, newStageData.getAuthority());
                    insertStmt.setString(14, newStageData.getAuthorityName());
                    insertStmt.setString(15, newStageData.getLawyerName());
                    insertStmt.setString(16, newStageData.getAutomaticCaseNumber());
                    insertStmt.setString(17, newStageData.getPreviousCircuit());
                    if (newStageData.getPowerOfAttorneyId() != null) {
                        insertStmt.setInt(18, newStageData.getPowerOfAttorneyId());
                    } else {
                        insertStmt.setNull(18, Types.INTEGER);
                    }
                    // Missing party roles are stored as the unspecified-role literal rather than
                    // NULL.
                    insertStmt.setString(19, newStageData.getClientRole() != null ? newStageData.getClientRole() : "غير محدد");
                    insertStmt.setString(20, newStageData.getOpponentRole() != null ? newStageData.getOpponentRole() : "غير محدد");
                    insertStmt.setString(21, newStageData.getNotes());
                    insertStmt.setLong(22, now);
                    insertStmt.setLong(23, now);

                    int affected = insertStmt.executeUpdate();
                    if (affected > 0) {
                        try (ResultSet rs = insertStmt.getGeneratedKeys()) {
                            if (rs.next()) {
                                newStageId = rs.getInt(1);
                                // The generated id is written back into the caller's newStageData,
                                // so the object passed in is modified.
                                newStageData.setId(newStageId);
                            }
                        }
                    }
                }

                if (newStageId <= 0) {
                    throw new SQLException("فشل إنشاء صف الدرجة الجديدة.");
                }

                // 4. Close old stage and set promoted pointer
                String closeOldSql = "UPDATE litigation_stages SET status = 'محفوظة', closed_date = date('now','localtime'), closed_reason = 'PROMOTED', "
                        + "promoted_to_stage_id = ?, updated_date = ? WHERE id = ?";
                // The old stage is set to the archived status, stamped with the database's local
                // date instead of the Java timestamp, given the PROMOTED reason and linked to the
                // new row through promoted_to_stage_id. It is matched by id only, because step 1
                // already confirmed it belongs to this lawsuit within the same transaction.
                try (PreparedStatement closeStmt = conn.prepareStatement(closeOldSql)) {
                    closeStmt.setInt(1, newStageId);
                    closeStmt.setLong(2, now);
                    closeStmt.setInt(3, fromStageId);
                    closeStmt.executeUpdate();
                }

                // 5. Update main lawsuits record appeal number / cassation number
                if (toStageType == StageType.APPEAL && newStageData.getCaseNumber() != null) {
                    String upLawsuit = "UPDATE lawsuits SET appeal_number = ? WHERE id = ?";
                    try (PreparedStatement upStmt = conn.prepareStatement(upLawsuit)) {
                        upStmt.setString(1, newStageData.getCaseNumber());
                        upStmt.setInt(2, lawsuitId);
                        upStmt.executeUpdate();
                    }
                } else if (toStageType == StageType.CASSATION && newStageData.getCaseNumber() != null) {
                    String upLawsuit = "UPDATE lawsuits SET cassation_number = ? WHERE id = ?";
                    try (PreparedStatement upStmt = conn.prepareStatement(upLawsuit)) {
                        upStmt.setString(1, newStageData.getCaseNumber());
                        upStmt.setInt(2, lawsuitId);
                        upStmt.executeUpdate();
                    }
                }

                // 6. Write to status history
                String histSql = "INSERT INTO lawsuit_status_history (lawsuit_id, from_status, to_status, reason, notes, actor) VALUES (?, 'ACTIVE', 'ACTIVE', ?, ?, ?)";
                try (PreparedStatement histStmt = conn.prepareStatement(histSql)) {
                    histStmt.setInt(1, lawsuitId);
                    // From and to status are both ACTIVE because a promotion changes the stage,
                    // not the lawsuit's overall status; the reason and notes carry the display
                    // names of the stages involved.
                    histStmt.setString(2, "ترقية القضية لدرجة " + toStageType.getDisplayName());
                    histStmt.setString(3, "تم قيد درجة جديدة برقم: " + (newStageData.getCaseNumber() != null ? newStageData.getCaseNumber() : "بدون رقم") 
                                            + " وإغلاق درجة " + currentStage.getStageType().getDisplayName());
                    // A null actor is recorded as system, both here and in the audit row.
                    histStmt.setString(4, actor != null ? actor : "system");
                    histStmt.executeUpdate();
                }

                // 7. Append audit trail
                try {
                    String auditSql = "INSERT INTO audit_log (ts, actor, action, entity_type, entity_id, details) VALUES (?, ?, ?, ?, ?, ?)";
                    try (PreparedStatement auditStmt = conn.prepareStatement(auditSql)) {
                        auditStmt.setLong(1, now);
                        auditStmt.setString(2, actor != null ? actor : "system");
                        auditStmt.setString(3, "LAWSUIT_STAGE_PROMOTE");
                        auditStmt.setString(4, "LAWSUIT");
                        auditStmt.setInt(5, lawsuitId);
                        // Audit details use the raw enum names and the new stage id, while the
                        // history row uses display names.
                        auditStmt.setString(6, "ترقية من " + currentStage.getStageType().name() + " إلى " + toStageType.name() + " (معرف الدرجة: " + newStageId + ")");
                        auditStmt.executeUpdate();
                    }
                } catch (Exception e) {
                    // Audit logging is best-effort; failures are ignored
                }

                // Commit happens only after every required step succeeded; a swallowed audit
                // failure does not prevent it.
                conn.commit();
                logger.info("تمت ترقية القضية {} بنجاح من الدرجة {} إلى الدرجة {}", lawsuitId, fromStageId, newStageId);
                return newStageId;

            } catch (SQLException ex) {
                // Roll back first and then rethrow the original exception, so the caller still
                // sees the specific message such as the duplicate in-progress stage error.
                conn.rollback();
                logger.error("فشلت ترقية القضية {}: {}", lawsuitId, ex.getMessage(), ex);
                throw ex;
            } finally {
                // Auto-commit is restored on both success and failure, before try-with-resources
                // closes the connection.
                conn.setAutoCommit(true);
            }
        }
    }
}
