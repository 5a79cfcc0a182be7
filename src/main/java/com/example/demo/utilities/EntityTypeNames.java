/*
 * Holds the Arabic display labels for entity kinds as package-private string constants; the
 * private constructor prevents instances, so classes in the same package read them statically.
 */
package com.example.demo.utilities;

/**
 * أسماء أنواع الكيانات المعروضة في الواجهة العربية.
 */
final class EntityTypeNames {

    static final String LAWSUIT = "قضية";
    static final String CLIENT = "موكل";
    static final String TASK = "مهمة";
    static final String EXPERT = "خبير";
    static final String SESSION = "جلسة";
    static final String INVESTIGATION = "تحقيق";
    static final String EXECUTION = "تنفيذ";
    static final String JUDGMENT = "حكم";
    static final String POLICE_REPORT = "محضر شرطة";
    static final String COMPANY = "شركة";
    static final String LITIGANT = "خصم";
    static final String OPPOSING_COUNSEL = "محامي الخصم";
    static final String POWER_OF_ATTORNEY = "توكيل";

    private EntityTypeNames() {
    }
}
