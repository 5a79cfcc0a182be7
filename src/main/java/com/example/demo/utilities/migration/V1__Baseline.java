package com.example.demo.utilities.migration;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * الهجرة الأساسية V1 — تمثيل الحالة الحالية لمخطط قاعدة البيانات.
 *
 * <p>هذه الهجرة لا تنفذ أي SQL — هي فقط <em>علامة</em> تسجل
 * أن قاعدة البيانات قد وصلت إلى المخطط الحالي قبل تفعيل نظام
 * {@link MigrationRunner}. أي تعديل لاحق على المخطط يجب أن يُضاف كـ
 * V2, V3, … إلى قائمة {@link MigrationRunner#discoverMigrations()}.
 *
 * <p><b>مهم:</b> هذه الهجرة <em>لا تعدّل أي شيء</em> في المخطط.
 */
public class V1__Baseline implements Migration {

    @Override
    public String getVersion() {
        return "V1";
    }

    @Override
    public String getDescription() {
        return "خط الأساس — تسجيل الحالة الحالية للمخطط قبل تفعيل نظام الهجرات";
    }

    @Override
    public void up(Connection conn) throws SQLException {
        // Intentionally empty — only records the baseline version.
    }
}
