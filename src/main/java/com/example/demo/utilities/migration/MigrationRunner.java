package com.example.demo.utilities.migration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * محرك الهجرات — يطبّق أي تعديلات معلّقة على المخطط.
 *
 * <p><b>التصميم:</b>
 * <ul>
 *   <li>يستخدم جدول {@code schema_migrations} لتتبع الهجرات المُطبَّقة</li>
 *   <li>كل هجرة في transaction مستقلة — فشلها يوقف التنفيذ فوراً</li>
 *   <li>الهجرات المُدرَجة يدوياً في {@link #discoverMigrations()}</li>
 * </ul>
 *
 * <p><b>إضافة هجرة جديدة:</b>
 * <ol>
 *   <li>أنشئ ملفاً: {@code com.example.demo.utilities.migration.VN__اسم_ما.java}</li>
 *   <li>نفّذ {@link Migration}</li>
 *   <li>أضفها إلى {@link #discoverMigrations()}</li>
 * </ol>
 *
 * <p><b>ملاحظة تشغيلية:</b> إذا فشلت إحدى الهجرات، تُرمى SQLException
 * ولا تُطبَّق الهجرات التالية.
 */
public final class MigrationRunner {

    private static final Logger logger = LoggerFactory.getLogger(MigrationRunner.class);
    private static final String MIGRATIONS_TABLE = "schema_migrations";

    private MigrationRunner() {
        // utility — لا تُنشأ
    }

    /**
     * ينفذ جميع الهجرات المعلقة على الاتصال المُمرَّر.
     *
     * @throws SQLException إذا فشل إنشاء جدول التتبع أو فشلت إحدى الهجرات
     */
    public static void run(Connection conn) throws SQLException {
        // The tracking table must exist before it is read. Otherwise the read below would fail and
        // every migration would be treated as pending.
        ensureMigrationsTable(conn);
        Set<String> applied = getAppliedVersions(conn);

        List<Migration> available = discoverMigrations();
        // Pending is decided only by whether the version string is present. Recorded versions that
        // are no longer in the list are ignored.
        int pending = (int) available.stream()
                .filter(m -> !applied.contains(m.getVersion()))
                .count();

        if (pending == 0) {
            // On this branch the count equals available.size(), because pending is zero.
            logger.debug("DB migrations: لا توجد هجرات جديدة ({} مُطبَّقة).", available.size() - pending);
            return;
        }

        logger.info("DB migrations: {} هجرة معلّقة من أصل {} متاحة.", pending, available.size());

        int succeeded = 0;
        // Migrations run in list order, not in sorted version order. The first failure throws and
        // stops the loop, so later migrations stay pending.
        for (Migration m : available) {
            if (applied.contains(m.getVersion())) continue;
            applyMigration(conn, m);
            succeeded++;
        }
        logger.info("DB migrations: اكتمل بنجاح ({} هجرة جديدة).", succeeded);
    }

    // ── جدول التتبع ────────────────────────────────────────────

    private static void ensureMigrationsTable(Connection conn) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            stmt.executeUpdate(
                "CREATE TABLE IF NOT EXISTS " + MIGRATIONS_TABLE + " (" +
                "version TEXT PRIMARY KEY NOT NULL, " +
                "description TEXT, " +
                "applied_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP" +
                ")"
            );
        }
    }

    private static Set<String> getAppliedVersions(Connection conn) throws SQLException {
        Set<String> applied = new HashSet<>();
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT version FROM " + MIGRATIONS_TABLE)) {
            while (rs.next()) {
                applied.add(rs.getString("version"));
            }
        } catch (SQLException e) {
            // تعذّرت القراءة — يُعامَل كأن لا هجرات مُطبَّقة
            logger.debug("لا يمكن قراءة جدول الهجرات (سيُنشأ الآن): {}", e.getMessage());
        }
        return applied;
    }

    // ── تطبيق هجرة واحدة ──────────────────────────────────────

    private static void applyMigration(Connection conn, Migration migration) throws SQLException {
        // The caller's auto-commit mode is captured so that finally can restore it whether the
        // migration succeeds or fails.
        boolean wasAutoCommit = conn.getAutoCommit();
        logger.info("→ تطبيق الهجرة {} : {}", migration.getVersion(), migration.getDescription());
        try {
            conn.setAutoCommit(false);
            migration.up(conn);
            // The version row is inserted in the same transaction as the migration body. A failed
            // body therefore leaves no record, and it is retried on the next run.
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO " + MIGRATIONS_TABLE + " (version, description) VALUES (?, ?)")) {
                ps.setString(1, migration.getVersion());
                ps.setString(2, migration.getDescription());
                ps.executeUpdate();
            }
            conn.commit();
            logger.info("✓ الهجرة {} ناجحة.", migration.getVersion());
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (SQLException rollbackErr) {
                logger.error("فشل rollback بعد خطأ في الهجرة {}", migration.getVersion(), rollbackErr);
            }
            logger.error("✗ الهجرة {} فشلت: {}", migration.getVersion(), e.getMessage(), e);
            throw new SQLException("فشل الهجرة " + migration.getVersion() + " ("
                    + migration.getDescription() + "): " + e.getMessage(), e);
        } finally {
            try {
                conn.setAutoCommit(wasAutoCommit);
            } catch (SQLException ignored) {
                // يُتجاهل فشل استعادة وضع autoCommit
            }
        }
    }

    // ── مكتشف الهجرات ─────────────────────────────────────────

    /**
     * يُعيد جميع الهجرات المتوفرة بترتيب تنفيذ منطقي (حسب version).
     *
     * <p><b>إضافة هجرة جديدة:</b> أضف سطراً مثل:
     * <pre>{@code
     * list.add(new SecondMigration());
     * }</pre>
     *
     * <b>سياسة التسمية:</b> {@code VN__وصف_قصير.java}
     */
    private static List<Migration> discoverMigrations() {
        // The insertion order here is the execution order. Each version must be unique, because it
        // is the tracking table's primary key and a duplicate insert would fail that migration.
        List<Migration> list = new ArrayList<>();
        list.add(new V1__Baseline());
        list.add(new V2__TaskTemplates());
        list.add(new V3__LinkTaskExpensesToLedger());
        list.add(new V4__BackfillLegacyAttachments());
        list.add(new V5__UnifyLegacyAttachments());
        list.add(new V6__AddVatRateToLawsuitFeeItems());
        list.add(new V7__CreateAuditLog());
        list.add(new V8__LawsuitLifecycle());
        list.add(new V9__StartupIndexes());
        return list;
    }
}
