package com.example.demo.utilities;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * دعم البحث الفوري (Live Search).
 * <p>
 * يقوم بتحليل نص البحث وتمييز نوع التطابق (رقم الملف، رقم القضية، اسم الموكل،
 * المحكمة، الموضوع) مع الأيقونة والتسمية المناسبة لكل نوع.
 */
public final class LiveSearchSupport {

    private LiveSearchSupport() {}

    /** نوع التطابق المُحدَّد. يحدد الأيقونة والتسمية الظاهرة للمستخدم. */
    public enum MatchType {
        FILE_NUMBER("رقم الملف", "🗂️"),
        CASE_NUMBER("رقم القضية", "⚖️"),
        CLIENT_NAME("الموكل", "👤"),
        COURT("المحكمة", "🏛️"),
        SUBJECT("الموضوع", "📝");

        public final String displayName;
        public final String icon;

        MatchType(String displayName, String icon) {
            this.displayName = displayName;
            this.icon = icon;
        }
    }

    /** يحتوي على الحقول اللازمة للبحث عن قضية. */
    public record SearchableLawsuit(
            int id,
            String caseCode,
            String caseNumber,
            List<String> clientNames,
            String courtName,
            String subject
    ) {}

    /** نتيجة التصنيف: يحدد نوع التطابق، النص المُطابَق، وهل كانت بداية تطابق. */
    public record Classification(MatchType type, String matchedValue, boolean prefixMatch) {}

    /** يُطبّع النص للمقارنة: يُوحّد الهمزات والتاء المربوطة ويحوّل للأحرف الصغيرة. */
    public static String normalize(String input) {
        // A null input normalizes to "", which classify treats as no query.
        if (input == null) return "";
        // Locale.ROOT keeps lower-casing independent of the user's default locale.
        String s = input.toLowerCase(Locale.ROOT).trim();
        // إزالة التشكيل
        s = s.replaceAll("\\p{Mn}+", "");
        // توحيد الألف
        s = s.replace('أ', 'ا').replace('إ', 'ا').replace('آ', 'ا');
        // توحيد الياء
        s = s.replace('ى', 'ي');
        // توحيد التاء المربوطة
        s = s.replace('ة', 'ه');
        return s;
    }

    /**
     * يُحدّد نوع التطابق للدعوى في ضوء نص البحث.
     * يُعطي الأولوية: رقم الملف > رقم القضية > الموكل > المحكمة > الموضوع.
     */
    public static Optional<Classification> classify(String rawQuery, SearchableLawsuit lawsuit) {
        String q = normalize(rawQuery);
        // An empty query or a null lawsuit never matches.
        if (q.isEmpty() || lawsuit == null) return Optional.empty();

        // The first field that matches wins, and later fields are not examined, which is how the
        // priority order is enforced.
        if (containsNormalized(lawsuit.caseCode(), q)) {
            return Optional.of(new Classification(
                    MatchType.FILE_NUMBER, lawsuit.caseCode(),
                    startsWithNormalized(lawsuit.caseCode(), q)));
        }
        if (containsNormalized(lawsuit.caseNumber(), q)) {
            return Optional.of(new Classification(
                    MatchType.CASE_NUMBER, lawsuit.caseNumber(),
                    startsWithNormalized(lawsuit.caseNumber(), q)));
        }
        if (lawsuit.clientNames() != null) {
            // Only the first matching client name is reported.
            for (String name : lawsuit.clientNames()) {
                if (containsNormalized(name, q)) {
                    return Optional.of(new Classification(
                            MatchType.CLIENT_NAME, name,
                            startsWithNormalized(name, q)));
                }
            }
        }
        if (containsNormalized(lawsuit.courtName(), q)) {
            return Optional.of(new Classification(
                    MatchType.COURT, lawsuit.courtName(),
                    startsWithNormalized(lawsuit.courtName(), q)));
        }
        if (containsNormalized(lawsuit.subject(), q)) {
            return Optional.of(new Classification(
                    MatchType.SUBJECT, lawsuit.subject(),
                    startsWithNormalized(lawsuit.subject(), q)));
        }
        return Optional.empty();
    }

    /** يُعيد قيمة رقمية تُحدد ترتيب الأهمية عند الموازنة بين نتيجتين (الأقل أقرب). */
    public static int relevance(Classification c) {
        int base = switch (c.type()) {
            case FILE_NUMBER -> 0;
            case CASE_NUMBER -> 1;
            case CLIENT_NAME -> 2;
            case COURT -> 3;
            case SUBJECT -> 4;
        };
        // التطابقات من البداية تحصل على أولوية أعلى داخل نفس النوع
        return base * 10 + (c.prefixMatch() ? 0 : 5);
    }

    static boolean containsNormalized(String field, String normQuery) {
        // Null or blank fields never match, even against an empty query.
        if (field == null || field.isBlank()) return false;
        // The query must already be normalized; only the field is normalized here.
        return normalize(field).contains(normQuery);
    }

    static boolean startsWithNormalized(String field, String normQuery) {
        if (field == null || field.isBlank()) return false;
        return normalize(field).startsWith(normQuery);
    }
}
