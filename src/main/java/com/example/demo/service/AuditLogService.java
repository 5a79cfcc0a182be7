/*
 * Writes and reads rows of the audit_log table through one shared instance. record inserts a row
 * stamped with the current epoch milliseconds, taking the actor from the logged-in lawyer when
 * none is given and falling back to "system"; listRecent reads the newest rows back as AuditEntry
 * records. Both methods catch SQLException and only log it, so callers never see a database
 * failure: record writes nothing, and listRecent returns whatever entries it read before the
 * error, possibly none.
 */
package com.example.demo.service;

import com.example.demo.model.Lawyer;
import com.example.demo.utilities.AuthService;
import com.example.demo.utilities.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * سجلّ التدقيق (Audit Trail) — يكتب صفوفاً في جدول `audit_log`.
 *
 * الصفوف لا تُعدَّل ولا تُحذف من خلال هذا السجلّ.
 */
public final class AuditLogService {

    private static final Logger logger = LoggerFactory.getLogger(AuditLogService.class);
    /**
     * Eager singleton; the private constructor leaves getInstance as the only way to obtain it.
     */
    private static final AuditLogService INSTANCE = new AuditLogService();

    public static AuditLogService getInstance() { return INSTANCE; }
    private AuditLogService() { }

    /** صف واحد من سجلّ التدقيق. */
    public record AuditEntry(long ts, String actor, String action,
                             String entityType, Integer entityId, String details) {}

    /**
     * يُسجِّل حدثاً. الفاعل يُحسب تلقائياً من المحامي الحالي، وإلا "system".
     * لا يُلقي استثناءات — فشل التسجيل يُسجَّل في السجلّ فقط.
     */
    public void record(String action, String entityType, Integer entityId, String details) {
        // Resolves the actor first and then delegates, so the explicit-actor overload holds all
        // the SQL.
        record(action, entityType, entityId, details, currentActor());
    }

    /**
     * Callers that already know who acted pass the actor here; a null actor is stored as "system".
     */
    public void record(String action, String entityType, Integer entityId,
                       String details, String actor) {
        String sql = "INSERT INTO audit_log(ts, actor, action, entity_type, entity_id, details) VALUES(?,?,?,?,?,?)";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setLong(1, System.currentTimeMillis());
            pstmt.setString(2, actor != null ? actor : "system");
            pstmt.setString(3, action);
            pstmt.setString(4, entityType);
            // An absent entity id is written as SQL NULL rather than 0, which lets listRecent hand
            // back null for it.
            if (entityId != null) {
                pstmt.setInt(5, entityId);
            } else {
                pstmt.setNull(5, java.sql.Types.INTEGER);
            }
            pstmt.setString(6, details);
            pstmt.executeUpdate();
            logger.debug("Audit: {} على {}#{} بواسطة {}", action, entityType, entityId, actor);
        } catch (SQLException e) {
            // لا نُفشل العملية الأصلية بسبب سجلّ التدقيق — نسجّل فقط.
            logger.error("فشل تسجيل حدث التدقيق: {}", action, e);
        }
    }

    /** يُرجع آخر {@code limit} حدثاً، الأحدث أولاً. */
    public List<AuditEntry> listRecent(int limit) {
        List<AuditEntry> entries = new ArrayList<>();
        // Rows with the same millisecond are ordered by id descending, so the later insert still
        // comes first; for example, limit 3 over rows with ts 5, 7, 7 and 9 returns 9, then the
        // two 7 rows in id-descending order.
        String sql = "SELECT ts, actor, action, entity_type, entity_id, details FROM audit_log "
                + "ORDER BY ts DESC, id DESC LIMIT ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, limit);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    long ts = rs.getLong("ts");
                    String actor = rs.getString("actor");
                    String action = rs.getString("action");
                    String entityType = rs.getString("entity_type");
                    int entityId = rs.getInt("entity_id");
                    // getInt yields 0 for a NULL column, so wasNull must be checked right after it
                    // to tell a missing id from a real 0.
                    boolean entityIdNull = rs.wasNull();
                    String details = rs.getString("details");
                    entries.add(new AuditEntry(ts, actor, action, entityType,
                            entityIdNull ? null : entityId, details));
                }
            }
        } catch (SQLException e) {
            logger.error("فشل قراءة سجل التدقيق", e);
        }
        return entries;
    }

    /** يأخذ اسم المحامي الحالي كفاعل — إن تعذّر يُرجع "system". */
    private String currentActor() {
        try {
            Lawyer lawyer = AuthService.getCurrentLawyer();
            // A missing lawyer, a lawyer with no name, or any exception from the lookup all
            // produce "system", so record never fails while resolving the actor.
            return lawyer != null && lawyer.getName() != null ? lawyer.getName() : "system";
        } catch (Exception e) {
            return "system";
        }
    }
}
