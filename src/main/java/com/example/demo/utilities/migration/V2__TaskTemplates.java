/*
 * Adds a task_templates table of default administrative tasks keyed by stage type, then fills it
 * with starter rows. up creates the table only if it is absent and then calls seedDefaults, which
 * writes nothing when the table already holds a row. seedDefaults reuses one prepared statement
 * and calls seed once per template, giving 22 rows across five StageType values. Each stage
 * numbers its own sort_order from 0, and all rows share one creation time.
 */
package com.example.demo.utilities.migration;

import com.example.demo.model.StageType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * الإصدار 2: جدول قوالب المهام الإدارية حسب نوع الدرجة القضائية (StageType).
 */
public class V2__TaskTemplates implements Migration {

    /**
     * The version text matches the V2 prefix of the class name.
     */
    @Override
    public String getVersion() { return "V2"; }

    @Override
    public String getDescription() {
        return "إنشاء جدول قوالب المهام الإدارية + بذور افتراضية لكل نوع درجة تقاضي";
    }

    /**
     * Table creation and seeding both run on the given connection, and this method issues no
     * commit or rollback of its own.
     */
    @Override
    public void up(Connection conn) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            // IF NOT EXISTS lets this statement pass when the table is already there. Columns left
            // out of the seed insert take these defaults, so is_active becomes 1 and AUTOINCREMENT
            // assigns the id.
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS task_templates (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "stage_type TEXT NOT NULL, " +
                "title TEXT NOT NULL, " +
                "task_type TEXT, " +
                "task_category TEXT, " +
                "priority TEXT DEFAULT 'عادي', " +
                "description TEXT, " +
                "is_active INTEGER DEFAULT 1, " +
                "sort_order INTEGER DEFAULT 0, " +
                "created_date INTEGER)");
        }

        // بذر قوالب افتراضية لكل نوع درجة تقاضي
        seedDefaults(conn);
    }

    /**
     * Runs only after the table is known to exist. It writes nothing when the table is non-empty,
     * so it never duplicates or overwrites existing templates.
     */
    private void seedDefaults(Connection conn) throws SQLException {
        // لا تزرع إن وُجدت قوالب مسبقاً
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM task_templates")) {
            // COUNT(*) yields one row, and any value above 0, even a single template, ends seeding
            // early.
            if (rs.next() && rs.getInt(1) > 0) return;
        }

        // id and is_active are not listed, so the database fills them. The eight placeholders
        // match, in order, the eight setters in seed.
        String sql = "INSERT OR IGNORE INTO task_templates " +
            "(stage_type, title, task_type, task_category, priority, description, sort_order, created_date) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        // Taken once, so every seeded row gets the same created_date in milliseconds since the
        // epoch.
        long now = System.currentTimeMillis();
        // The post-increment passes the current value to seed and then advances it, so a stage's
        // first row gets 0, its second 1, and so on.
        int order = 0;

        // One statement is reused for every row and closed when seeding ends. An SQLException on
        // any row stops the remaining inserts.
        try (PreparedStatement ps = conn.prepareStatement(sql)) {

            // ── مرحلة التنفيذ ──────────────────────────────────────────
            seed(ps, StageType.EXECUTION, "استخراج الصيغة التنفيذية", "متابعة إجراءات", "متابعة محكمة", "عاجل",
                "استخراج الصيغة التنفيذية من المحكمة المختصة", order++, now);
            seed(ps, StageType.EXECUTION, "إعلان السند التنفيذي", "متابعة إعلان", "متابعة محكمة", "عاجل",
                "إعلان السند التنفيذي عبر قلم المحضرين", order++, now);
            seed(ps, StageType.EXECUTION, "تقديم طلب التنفيذ", "متابعة إجراءات", "متابعة محكمة", "عاجل",
                "تقديم طلب التنفيذ إلى جهة التنفيذ المختصة", order++, now);
            seed(ps, StageType.EXECUTION, "متابعة قلم التنفيذ", "متابعة إجراءات", "متابعة محكمة", "متوسط",
                "متابعة إجراءات التنفيذ دورياً", order++, now);
            seed(ps, StageType.EXECUTION, "استلام محضر التنفيذ", "استخراج مستندات", "متابعة محكمة", "عادي",
                "استلام محضر إثبات حالة التنفيذ", order++, now);

            // ── مرحلة الاستئناف ────────────────────────────────────────
            order = 0;
            // order was reset to 0 just above, so sort_order restarts for each stage: the five
            // APPEAL rows get 0 to 4, as the EXECUTION rows did.
            seed(ps, StageType.APPEAL, "إعداد تقرير الاستئناف", "إعداد مذكرة", "بحث قانوني", "عاجل",
                "إعداد تقرير الاستئناف وشروطه القانونية", order++, now);
            seed(ps, StageType.APPEAL, "تقديم صحيفة الاستئناف", "متابعة إجراءات", "متابعة محكمة", "عاجل",
                "إعداد وتقديم صحيفة الاستئناف خلال المدة القانونية", order++, now);
            seed(ps, StageType.APPEAL, "تحضير مذكرة الاستئناف", "إعداد مذكرة", "بحث قانوني", "عاجل",
                "إعداد مذكرة الاستئناف بأسبابه ومستنداته", order++, now);
            seed(ps, StageType.APPEAL, "سداد رسوم الاستئناف", "إجراء بنكي", "متابعة محكمة", "عاجل",
                "سداد الرسوم القضائية للاستئناف", order++, now);
            seed(ps, StageType.APPEAL, "متابعة جلسات الاستئناف", "متابعة إجراءات", "متابعة محكمة", "متوسط",
                "متابعة الجلسات ومواعيدها", order++, now);

            // ── مرحلة النقض ────────────────────────────────────────────
            order = 0;
            seed(ps, StageType.CASSATION, "إعداد مذكرة الطعن", "إعداد مذكرة", "بحث قانوني", "عاجل",
                "إعداد مذكرة الطعن بأسبابه القانونية", order++, now);
            seed(ps, StageType.CASSATION, "تقديم صحيفة الطعن", "متابعة إجراءات", "متابعة محكمة", "عاجل",
                "تقديم صحيفة الطعن خلال مدة الطعن", order++, now);
            seed(ps, StageType.CASSATION, "سداد رسوم الطعن", "إجراء بنكي", "متابعة محكمة", "عاجل",
                "سداد الرسوم القضائية للطعن", order++, now);
            seed(ps, StageType.CASSATION, "متابعة النشر والإعلان", "متابعة إعلان", "متابعة محكمة", "متوسط",
                "متابعة إجراءات النشر والإعلان القانوني", order++, now);
            seed(ps, StageType.CASSATION, "تحضير المرافعة", "إعداد مذكرة", "بحث قانوني", "متوسط",
                "تحضير مرافعة شفوية أمام الدائرة", order++, now);

            // ── مرحلة ابتدائي ──────────────────────────────────────────
            order = 0;
            // PRIMARY has four templates, so its sort_order runs from 0 to 3.
            seed(ps, StageType.PRIMARY, "تحضير مذكرة الدعوى", "إعداد مذكرة", "بحث قانوني", "عاجل",
                "إعداد مذكرة الدعوى بمستنداتها", order++, now);
            seed(ps, StageType.PRIMARY, "إعداد المستندات", "مراجعة وثائق", "مراجعة وثائق", "عاجل",
                "جمع وترتيب المستندات المؤيدة للدعوى", order++, now);
            seed(ps, StageType.PRIMARY, "تقديم صحيفة الدعوى", "متابعة إجراءات", "متابعة محكمة", "عاجل",
                "إعداد وتقديم صحيفة افتتاح الدعوى", order++, now);
            seed(ps, StageType.PRIMARY, "متابعة قيد الدعوى", "متابعة إجراءات", "متابعة محكمة", "متوسط",
                "متابعة قيد الدعوى وتحديد رقم الجلسة", order++, now);

            // ── مرحلة النزاع ───────────────────────────────────────────
            order = 0;
            // DISPUTE is the last block, with three rows numbered 0 to 2. order is not read after
            // its final increment.
            seed(ps, StageType.DISPUTE, "استلام أوراق القضية", "مراجعة وثائق", "مراجعة وثائق", "عاجل",
                "استلام ومراجعة جميع أوراق القضية", order++, now);
            seed(ps, StageType.DISPUTE, "مراجعة المستندات", "مراجعة وثائق", "مراجعة وثائق", "متوسط",
                "مراجعة المستندات وتقييمها قانونياً", order++, now);
            seed(ps, StageType.DISPUTE, "استشارة قانونية", "استشارة قانونية", "استشارة قانونية", "عادي",
                "تقديم استشارة قانونية أولية للعميل", order++, now);
        }
    }

    /**
     * Writes one template row. Each call sets all eight parameters, so no value from the previous
     * row carries over on the shared statement.
     */
    private void seed(PreparedStatement ps, StageType stageType, String title,
                      String taskType, String category, String priority,
                      String description, int sortOrder, long createdDate) throws SQLException {
        // Stores the enum constant name, such as EXECUTION, not a display label. A null stageType
        // throws NullPointerException here.
        ps.setString(1, stageType.name());
        ps.setString(2, title);
        ps.setString(3, taskType);
        ps.setString(4, category);
        ps.setString(5, priority);
        ps.setString(6, description);
        ps.setInt(7, sortOrder);
        ps.setLong(8, createdDate);
        // Runs at once for each row rather than in a batch, so the 22 seeded rows mean 22 separate
        // inserts.
        ps.executeUpdate();
    }
}
