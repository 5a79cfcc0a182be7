package com.example.demo.utilities.migration;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * واجهة تمثيل الهجرة الواحدة.
 *
 * <p>يُسجَّل المخطط القاعدي (أي ما قبل نظام الهجرة) كهجرة V1،
 * والهجرات اللاحقة (V2, V3, …) تُضاف عند تعديل المخطط.
 *
 * <p>رقم النسخة (version) هو معرف كتابي يُميز الهجرة. يجب أن يكون
 * <b>فريداً</b> ويُفضَّل أن يكون قابلاً للترتيب معجمياً.
 */
public interface Migration {

    /** رقم النسخة كـ String (مثل: "V1", "V2") */
    String getVersion();

    /** وصف موجز يشرح ماذا تفعل هذه الهجرة */
    String getDescription();

    /**
     * ينفَّذ الهجرة باستخدام اتصال مشترك موجود.
     * يجب أن تكون العملية <b>idempotent</b> قدر الإمكان (CREATE TABLE IF NOT EXISTS).
     */
    void up(Connection conn) throws SQLException;
}
