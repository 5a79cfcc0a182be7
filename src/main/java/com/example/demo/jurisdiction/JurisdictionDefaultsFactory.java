/*
 * Holds a fixed table of default jurisdiction profiles, one per country, filled once during class
 * initialisation and only read afterwards. A static block calls one build method per country, and
 * each one fills a JurisdictionProfile builder with courts, case types, stage labels, litigant
 * roles, notarial bodies, a confidence tier and a VAT rate. The stages, roles and mergeTypes
 * helpers give those values a common map and list shape. Lookups go through get, by enum constant
 * or by Arabic display name, and fall back to Egypt's profile when the country is null or has no
 * entry. supportedCountryNames and isSupported answer from the ArabCountry enum itself rather than
 * from the table.
 */
package com.example.demo.jurisdiction;

import com.example.demo.jurisdiction.JurisdictionProfile.DataConfidence;
import com.example.demo.model.StageType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * <strong>مصنع الاعتماديات للولايات القضائية</strong> — يوفّر ملفات افتراضية ثابتة (defaults)
 * لكل بلد عربي مدعوم.
 */
public final class JurisdictionDefaultsFactory {

    /**
     * An EnumMap keyed by country, so lookups index by enum ordinal. It is written only by the
     * build methods during static initialisation and read by get afterwards. The field must stay
     * declared above the static block: static initialisers run in textual order, so the build
     * calls would otherwise put into a null map and class initialisation would fail.
     */
    private static final Map<ArabCountry, JurisdictionProfile> PROFILES =
            new EnumMap<>(ArabCountry.class);

    static {
        // Registers twenty-two countries, with Egypt first. Otherwise the order carries no
        // meaning, because each method writes its own key. Registering the same country twice
        // would silently keep only the later profile, since each build method ends in a plain put.
        buildEgypt();
        buildSaudiArabia();
        buildUae();
        buildKuwait();
        buildQatar();
        buildBahrain();
        buildOman();
        buildMorocco();
        buildAlgeria();
        buildTunisia();
        buildLibya();
        buildSudan();
        buildJordan();
        buildIraq();
        buildLebanon();
        buildSyria();
        buildPalestine();
        buildYemen();
        buildMauritania();
        buildSomalia();
        buildDjibouti();
        buildComoros();
    }

    /**
     * Private constructor, so the class is used only through its static lookups over the shared
     * table.
     */
    private JurisdictionDefaultsFactory() {}

    /** يرجع ملف الاعتماديات لبلد معين، أو ملف مصر كبديل آمن إن لم يُحدَّد بلد. */
    public static JurisdictionProfile get(ArabCountry country) {
        // A null country goes straight to Egypt's profile without consulting the map for the null
        // key.
        if (country == null) return PROFILES.get(ArabCountry.EGYPT);
        // A country with no entry in PROFILES also receives Egypt's profile. Both branches depend
        // on buildEgypt having run; without it, they would return null.
        return PROFILES.getOrDefault(country, PROFILES.get(ArabCountry.EGYPT));
    }

    /** يرجع ملف الاعتماديات لبلد بالاسم العربي، مع بديل مصر عند عدم التعرف. */
    public static JurisdictionProfile get(String countryName) {
        // Whatever fromDisplayName returns is handed to the enum overload, including null for a
        // name it does not recognise. The null branch there then yields Egypt's profile, so this
        // method has the same fallback as the enum lookup.
        return get(ArabCountry.fromDisplayName(countryName));
    }

    /** أسماء العرض للدول المدعومة بالإعتماديات. */
    public static Set<String> supportedCountryNames() {
        // Builds a fresh set on every call from every ArabCountry constant's display name, not
        // from the keys of PROFILES. Collectors.toSet gives no ordering, so callers that list
        // these names must sort them themselves.
        return java.util.Arrays.stream(ArabCountry.values())
                .map(ArabCountry::getDisplayName)
                .collect(Collectors.toSet());
    }

    /**
     * Returns true exactly when fromDisplayName maps the name to a constant. An unrecognised name
     * gets false here, even though get(String) still returns Egypt's profile for it.
     */
    public static boolean isSupported(String countryName) {
        return ArabCountry.fromDisplayName(countryName) != null;
    }

    // ── مصانع مساعدة لبناء الخرائط ─────────────────────────────────────────────

    private static Map<StageType, String> stages(String primary, String appeal,
                                                 String execution, String cassation) {
        // Turns four per-country labels into a stage map. The parameter order is primary, appeal,
        // execution, cassation, so in the UAE call the third argument labels EXECUTION and the
        // fourth labels CASSATION. EnumMap iterates in StageType declaration order whatever the
        // put order, so consumers see stages in enum order.
        Map<StageType, String> m = new EnumMap<>(StageType.class);
        // DISPUTE receives the same fixed label for every country, so no build method can change
        // it through this helper.
        m.put(StageType.DISPUTE, "النزاع");
        m.put(StageType.PRIMARY, primary);
        m.put(StageType.APPEAL, appeal);
        m.put(StageType.EXECUTION, execution);
        m.put(StageType.CASSATION, cassation);
        return m;
    }

    private static Map<StageType, List<String>> roles(List<String> primary,
                                                     List<String> appeal,
                                                     List<String> cassation) {
        // Only PRIMARY, APPEAL and CASSATION receive role lists. DISPUTE and EXECUTION get no key
        // at all, so looking up either stage in this map yields null rather than an empty list.
        // The lists are stored by reference, exactly as the caller passed them.
        Map<StageType, List<String>> m = new EnumMap<>(StageType.class);
        m.put(StageType.PRIMARY, primary);
        m.put(StageType.APPEAL, appeal);
        m.put(StageType.CASSATION, cassation);
        return m;
    }

    /** يضيف عناصر إضافية إلى قائمة أنواع الدعاوى مع تلافي التكرار. */
    private static List<String> mergeTypes(List<String> existing, String... additions) {
        // Copies the base list into a new ArrayList. The callers pass fixed-size Arrays.asList
        // lists, whose add method throws UnsupportedOperationException, so the copy is needed
        // before anything can be appended.
        List<String> merged = new ArrayList<>(existing);
        // Each addition is checked against the growing list. A value already in the base, or
        // repeated among the additions, therefore appears once, at its first position, while
        // duplicates already inside the base list are kept. For the UAE call, 8 base types plus 6
        // distinct additions give 14 entries.
        for (String a : additions) {
            if (!merged.contains(a)) merged.add(a);
        }
        // With no additions, as in the Bahrain and Oman calls, the result is only a resizable copy
        // with the same entries as the base.
        return merged;
    }

    /**
     * UAE defaults: the case types are the common eight-entry base extended through mergeTypes
     * with six local additions, giving 14. The primary-stage role list has nine entries, more than
     * any other builder except Egypt's ten. This builder sets legislative references but never
     * calls cassationRoleByDefault, so that setting is left at whatever the builder holds by
     * default.
     */
    private static void buildUae() {
        PROFILES.put(ArabCountry.UAE, JurisdictionProfile.builder(ArabCountry.UAE)
            .confidence(DataConfidence.VERIFIED)
            .vatRate(0.05)
            .courts(Arrays.asList(
                "محكمة أول درجة (ابتدائي كلي/جزئي، تجاري، عمالي، أحوال شخصية وتركات، عقاري، جزائي)",
                "محكمة الاستئناف",
                "محكمة التمييز (دبي/أبوظبي/رأس الخيمة)",
                "المحكمة الاتحادية العليا (الشارقة/عجمان/أم القيوين/الفجيرة)",
                "مراكز تسوية المنازعات الإيجارية ولجان التوفيق",
                "محاكم المناطق المالية الحرة (DIFC / ADGM)"))
            .caseTypes(mergeTypes(
                Arrays.asList("دعوى مدنية", "دعوى تجارية", "دعوى جزائية", "دعوى أحوال شخصية",
                              "دعوى إدارية", "دعوى عمالية", "دعوى استئناف", "دعوى نقض"),
                "منازعة إيجارية", "دعوى تعويض", "شيك بدون رصيد", "دعوى إفلاس",
                "منازعة تنفيذ", "طعن بالتمييز"))
            .stageNames(stages("أول درجة", "الاستئناف", "التنفيذ", "التمييز"))
            .litigantRoles(roles(
                Arrays.asList("مدعي", "مدعى عليه", "شاكي", "مشكو في حقه", "متهم",
                              "منفذ", "منفذ ضده", "طالب أمر", "معروض ضده"),
                Arrays.asList("مستأنف", "مستأنف ضده"),
                Arrays.asList("طاعن", "مطعون ضده")))
            .notarialBodies(Arrays.asList(
                "كاتب العدل (عام/خاص)",
                "النيابة العامة",
                "مراكز الشرطة",
                "دائرة القضاء / محاكم دبي / وزارة العدل"))
            .legislativeReferences(Arrays.asList(
                "قانون المعاملات المدنية",
                "قانون الإجراءات المدنية",
                "قانون المعاملات التجارية",
                "قانون العمل",
                "قانون العقوبات",
                "قانون الشيكات"))
            .build());
    }

    /**
     * Saudi defaults at the 0.15 rate: ten courts, and case types merged from eight base entries
     * plus three additions, giving 11. The cassation list holds three roles, the third pairing
     * with the petition-for-review case type added through mergeTypes. Seven legislative
     * references are set, and cassationRoleByDefault is not called.
     */
    private static void buildSaudiArabia() {
        PROFILES.put(ArabCountry.SAUDI_ARABIA, JurisdictionProfile.builder(ArabCountry.SAUDI_ARABIA)
            .confidence(DataConfidence.VERIFIED)
            .vatRate(0.15)
            .courts(Arrays.asList(
                "المحاكم العامة (حقوقية، عقارية)",
                "المحاكم التجارية",
                "المحاكم العمالية",
                "محاكم الأحوال الشخصية",
                "المحاكم الجزائية",
                "محاكم التنفيذ",
                "محاكم الاستئناف",
                "المحكمة العليا",
                "محاكم ديوان المظالم (الإدارية)",
                "اللجان شبه القضائية (بنكية، تأمين، جمارك، أوراق مالية)"))
            .caseTypes(mergeTypes(
                Arrays.asList("دعوى حقوقية", "دعوى تجارية", "دعوى جزائية", "دعوى أحوال شخصية",
                              "دعوى إدارية", "دعوى عمالية", "دعوى استئناف", "دعوى نقض"),
                "طلب تنفيذ", "التماس إعادة نظر", "منازعة إفلاس"))
            .stageNames(stages("الابتدائية", "الاستئناف", "محكمة التنفيذ", "العليا"))
            .litigantRoles(roles(
                Arrays.asList("مدعي", "مدعى عليه", "مدعي بالحق الخاص", "متهم",
                              "طالب تنفيذ", "منفذ ضده"),
                Arrays.asList("مستأنف", "مستأنف ضده"),
                Arrays.asList("طاعن", "مطعون ضده", "طالب التماس")))
            .notarialBodies(Arrays.asList(
                "منصة ناجز",
                "بوابة قضاء",
                "كتابة العدل",
                "منصة توثيق",
                "النيابة العامة"))
            .legislativeReferences(Arrays.asList(
                "نظام المعاملات المدنية",
                "نظام المرافعات الشرعية",
                "نظام الإثبات",
                "نظام المحاكم التجارية",
                "نظام العمل",
                "نظام التنفيذ",
                "نظام ديوان المظالم"))
            .build());
    }

    /**
     * Kuwait defaults, marked ESTABLISHED with a 0.0 VAT rate. The cassation stage has four roles,
     * two pairs of alternative terms for appellant and respondent, and
     * cassationRoleByDefault(true) is set. No legislative references are passed, so the profile
     * carries whatever the builder defaults to for that field.
     */
    private static void buildKuwait() {
        PROFILES.put(ArabCountry.KUWAIT, JurisdictionProfile.builder(ArabCountry.KUWAIT)
            .confidence(DataConfidence.ESTABLISHED)
            .vatRate(0.0)
            .courts(Arrays.asList(
                "المحكمة الكلية (دوائر: تجاري، مدني، عمالي، أحوال شخصية، إداري، إيجارات، جنح)",
                "محكمة الاستئناف العليا",
                "محكمة التمييز",
                "المحكمة الدستورية"))
            .caseTypes(mergeTypes(
                Arrays.asList("دعوى مدنية", "دعوى تجارية", "دعوى جزائية", "دعوى أحوال شخصية",
                              "دعوى إدارية", "دعوى دستورية", "دعوى استئناف", "دعوى تمييز"),
                "أمر أداء", "إشكال تنفيذ", "منازعة إيجارية"))
            .stageNames(stages("أول درجة", "الاستئناف", "التنفيذ", "التمييز"))
            .litigantRoles(roles(
                Arrays.asList("مدعي", "مدعى عليه", "شاكي", "مشكو في حقه", "متهم",
                              "طالب تنفيذ", "منفذ ضده"),
                Arrays.asList("مستأنف", "مستأنف ضده"),
                Arrays.asList("طاعن", "مطعون ضده", "مميز", "مميز ضده")))
            .notarialBodies(Arrays.asList(
                "إدارة كتاب العدل",
                "قصر العدل",
                "النيابة العامة",
                "الإدارة العامة للتحقيقات",
                "إدارة التنفيذ"))
            .cassationRoleByDefault(true)
            .build());
    }

    /**
     * Qatar defaults follow the same pattern as Kuwait's: a 0.0 rate, case types merged to 11,
     * four cassation roles made of two term pairs, and cassationRoleByDefault(true). Its base list
     * uses a family-case entry in place of the personal-status entry seen in most other builders.
     */
    private static void buildQatar() {
        PROFILES.put(ArabCountry.QATAR, JurisdictionProfile.builder(ArabCountry.QATAR)
            .confidence(DataConfidence.ESTABLISHED)
            .vatRate(0.0)
            .courts(Arrays.asList(
                "المحكمة الابتدائية (دوائر: مدنية، تجارية، عمالية، جنائية، أسرة وتركات، استثمار)",
                "محكمة الاستئناف",
                "محكمة التمييز",
                "لجان فض المنازعات العمالية",
                "لجان تسوية المنازعات الإيجارية",
                "محكمة قطر الدولية (QICDRC)"))
            .caseTypes(mergeTypes(
                Arrays.asList("دعوى مدنية", "دعوى تجارية", "دعوى جزائية", "دعوى أسرة",
                              "دعوى إدارية", "دعوى عمالية", "دعوى استئناف", "دعوى نقض"),
                "دعوى استثمار وتجارة", "دعوى إيجارية", "طعن بالتمييز"))
            .stageNames(stages("أول درجة", "الاستئناف", "التنفيذ", "التمييز"))
            .litigantRoles(roles(
                Arrays.asList("مدعي", "مدعى عليه", "شاكي", "مشكو في حقه", "متهم",
                              "طالب تنفيذ", "منفذ ضده"),
                Arrays.asList("مستأنف", "مستأنف ضده"),
                Arrays.asList("مميز", "مميز ضده", "طاعن", "مطعون ضده")))
            .notarialBodies(Arrays.asList(
                "المحاكم القطرية (البوابة الإلكترونية)",
                "إدارة التوثيق بوزارة العدل",
                "النيابة العامة"))
            .cassationRoleByDefault(true)
            .build());
    }

    /**
     * Bahrain defaults at the 0.10 rate. mergeTypes is called with no additions, so the case types
     * are a resizable copy of the eight-entry base. The cassation stage has a single two-role
     * pair, and cassationRoleByDefault(true) is set without any legislative references.
     */
    private static void buildBahrain() {
        PROFILES.put(ArabCountry.BAHRAIN, JurisdictionProfile.builder(ArabCountry.BAHRAIN)
            .confidence(DataConfidence.VERIFIED)
            .vatRate(0.10)
            .courts(Arrays.asList(
                "المحاكم الصغرى (مدنية، جنائية، شرعية)",
                "المحاكم الكبرى (مدنية، تجارية، عمالية، جنائية)",
                "محكمة الاستئناف العليا",
                "محكمة التمييز",
                "المحكمة الدستورية",
                "غرفة البحرين لتسوية المنازعات (BCDR)"))
            .caseTypes(mergeTypes(
                Arrays.asList("دعوى مدنية", "دعوى تجارية", "دعوى جزائية", "دعوى شرعية",
                              "دعوى إدارية", "دعوى دستورية", "دعوى استئناف", "دعوى تمييز")))
            .stageNames(stages("أول درجة", "الاستئناف", "التنفيذ", "التمييز"))
            .litigantRoles(roles(
                Arrays.asList("مدعي", "مدعى عليه", "متهم", "طالب تنفيذ", "منفذ ضده"),
                Arrays.asList("مستأنف", "مستأنف ضده"),
                Arrays.asList("مميز", "مميز ضده")))
            .notarialBodies(Arrays.asList(
                "محاكم البحرين",
                "دائرة التوثيق",
                "النيابة العامة"))
            .cassationRoleByDefault(true)
            .build());
    }

    /**
     * Oman defaults at the 0.05 rate. As with Bahrain, mergeTypes only copies the eight-entry
     * base. Unlike Bahrain, this builder does not call cassationRoleByDefault, and its stage
     * labels use a supreme-court name for the cassation stage.
     */
    private static void buildOman() {
        PROFILES.put(ArabCountry.OMAN, JurisdictionProfile.builder(ArabCountry.OMAN)
            .confidence(DataConfidence.VERIFIED)
            .vatRate(0.05)
            .courts(Arrays.asList(
                "المحاكم الابتدائية (دوائر: مدنية، تجارية، عمالية، شرعية، جزائية)",
                "محاكم الاستئناف",
                "المحكمة العليا",
                "محكمة القضاء الإداري",
                "لجان التوفيق والمصالحة"))
            .caseTypes(mergeTypes(
                Arrays.asList("دعوى مدنية", "دعوى تجارية", "دعوى جزائية", "دعوى أحوال شخصية",
                              "دعوى إدارية", "دعوى عمالية", "دعوى استئناف", "دعوى نقض")))
            .stageNames(stages("الابتدائية", "الاستئناف", "التنفيذ", "العليا"))
            .litigantRoles(roles(
                Arrays.asList("مدعي", "مدعى عليه", "متهم", "طالب تنفيذ", "منفذ ضده"),
                Arrays.asList("مستأنف", "مستأنف ضده"),
                Arrays.asList("طاعن", "مطعون ضده")))
            .notarialBodies(Arrays.asList(
                "وزارة العدل والأوقاف",
                "دائرة التوثيق",
                "النيابة العامة"))
            .build());
    }

    /**
     * Egypt defaults, also the profile that get returns for null or unregistered countries, so
     * every value here reaches those lookups too. The 15 case types are split by court level and
     * subject rather than drawn from the generic base. They are passed as a fixed-size
     * Arrays.asList list, not through mergeTypes. The primary stage has ten roles, the most of any
     * builder, including enforcement-objection roles.
     */
    private static void buildEgypt() {
        PROFILES.put(ArabCountry.EGYPT, JurisdictionProfile.builder(ArabCountry.EGYPT)
            .confidence(DataConfidence.VERIFIED)
            .vatRate(0.14)
            .courts(Arrays.asList(
                "المحاكم الجزئية",
                "المحاكم الابتدائية",
                "محاكم الاستئناف",
                "محكمة النقض",
                "مجلس الدولة (القضاء الإداري)",
                "المحاكم الاقتصادية",
                "المحكمة الدستورية العليا"))
            .caseTypes(Arrays.asList(
                "مدني جزئي", "مدني كلي", "استئناف مدني", "نقض مدني",
                "جنح جزئي", "جنح مستأنف", "نقض جنائي",
                "جنايات أول درجة", "جنايات مستأنف",
                "قضاء إداري (مجلس الدولة)",
                "محكمة اقتصادية",
                "صحة توقيع",
                "أسرة (أول درجة)",
                "أسرة (استئناف)",
                "دعوى تنفيذ"))
            .stageNames(stages("الابتدائي", "الاستئناف", "التنفيذ", "النقض"))
            .litigantRoles(roles(
                Arrays.asList("مدعي", "مدعى عليه", "شاكي", "مشكو في حقه", "متهم",
                              "مدعي بالحق المدني", "مستشكل", "مستشكل ضده", "طالب تنفيذ", "منفذ عليه"),
                Arrays.asList("مستأنف", "مستأنف ضده"),
                Arrays.asList("طاعن", "مطعون ضده")))
            .notarialBodies(Arrays.asList(
                "الشهر العقاري والتوثيق",
                "قلم المحضرين",
                "مكاتب الخبراء",
                "النيابة العامة",
                "أقسام ومراكز الشرطة"))
            .legislativeReferences(Arrays.asList(
                "القانون المدني",
                "قانون المرافعات المدنية والتجارية",
                "قانون الإثبات",
                "قانون العقوبات",
                "قانون الإجراءات الجنائية",
                "قانون مجلس الدولة"))
            .build());
    }

    /**
     * Morocco defaults, with the highest VAT rate in this table at 0.20. The 11 case types are
     * listed directly and name local procedures such as payment orders and land registration. Role
     * labels carry the definite article, and the cassation pair is phrased as petitioner and party
     * sought in cassation.
     */
    private static void buildMorocco() {
        PROFILES.put(ArabCountry.MOROCCO, JurisdictionProfile.builder(ArabCountry.MOROCCO)
            .confidence(DataConfidence.ESTABLISHED)
            .vatRate(0.20)
            .courts(Arrays.asList(
                "قضاء القرب",
                "المحاكم الابتدائية (غرف: مدنية، عقارية، اجتماعية، أسرة، زجرية)",
                "المحاكم التجارية",
                "المحاكم الإدارية",
                "محاكم الاستئناف (عادي، تجاري، إداري)",
                "محكمة النقض"))
            .caseTypes(Arrays.asList(
                "قضاء القرب", "قضية مدنية (ابتدائية)", "قضية تجارية (ابتدائية)",
                "قضية إدارية (ابتدائية)", "قضية اجتماعية (عمالية)", "قضية الأسرة",
                "قضية زجرية (جنح/مخالفات)", "أمر بالأداء", "قضية التحفيظ العقاري",
                "استئناف", "طعن بالنقض"))
            .stageNames(stages("الابتدائية", "الاستئناف", "التنفيذ", "النقض"))
            .litigantRoles(roles(
                Arrays.asList("المدعي", "المدعى عليه", "المشتكي", "المشتكى به", "الظنين", "المتهم"),
                Arrays.asList("المستأنف", "المستأنف عليه"),
                Arrays.asList("الطاعن بالنقض", "المطلوب في النقض")))
            .notarialBodies(Arrays.asList(
                "كتابة الضبط",
                "النيابة العامة",
                "المحافظة العقارية",
                "المفوض القضائي"))
            .legislativeReferences(Arrays.asList(
                "قانون الالتزامات والعقود",
                "قانون المسطرة المدنية",
                "المدونة التجارية",
                "مدونة الأسرة",
                "قانون المسطرة الجنائية"))
            .build());
    }

    /**
     * Algeria defaults at the 0.19 rate, with ten case types that mostly name court sections
     * rather than subjects. The cassation stage is labelled with the supreme court's name. Three
     * legislative references are set, the fewest among the builders that set any.
     */
    private static void buildAlgeria() {
        PROFILES.put(ArabCountry.ALGERIA, JurisdictionProfile.builder(ArabCountry.ALGERIA)
            .confidence(DataConfidence.ESTABLISHED)
            .vatRate(0.19)
            .courts(Arrays.asList(
                "المحاكم الابتدائية (أقسام: مدني، تجاري، عقاري، اجتماعي، أسرة، استعجالي، جنح)",
                "محكمة الجنايات",
                "المجالس القضائية (الاستئناف)",
                "المحكمة العليا",
                "المحاكم الإدارية",
                "مجلس الدولة"))
            .caseTypes(Arrays.asList(
                "قسم مدني", "قسم تجاري", "قسم اجتماعي (عمالي)", "قسم شؤون الأسرة",
                "قسم استعجالي", "قسم الجنح", "محكمة الجنايات", "استئناف لدى المجلس القضائي",
                "طعن بالنقض (المحكمة العليا)", "دعوى أمام المحكمة الإدارية"))
            .stageNames(stages("أول درجة", "الاستئناف", "التنفيذ", "المحكمة العليا"))
            .litigantRoles(roles(
                Arrays.asList("المدعي", "المدعى عليه", "المشتكي", "المتهم", "طالب التنفيذ", "المنفذ عليه"),
                Arrays.asList("المستأنف", "المستأنف عليه"),
                Arrays.asList("الطاعن بالنقض", "المطلوب في النقض")))
            .notarialBodies(Arrays.asList(
                "المحضر القضائي",
                "أمين الضبط",
                "وكيل الجمهورية",
                "قاضي التحقيق"))
            .legislativeReferences(Arrays.asList(
                "القانون المدني",
                "قانون الإجراءات المدنية والإدارية",
                "قانون الإجراءات الجزائية"))
            .build());
    }

    /**
     * Tunisia defaults at the 0.19 rate. Its eight case types are phrased by the forum hearing
     * them, one per court level or chamber. The cassation-stage label and roles use the local
     * cassation term. No legislative references are set.
     */
    private static void buildTunisia() {
        PROFILES.put(ArabCountry.TUNISIA, JurisdictionProfile.builder(ArabCountry.TUNISIA)
            .confidence(DataConfidence.ESTABLISHED)
            .vatRate(0.19)
            .courts(Arrays.asList(
                "محاكم النواحي",
                "المحاكم الابتدائية (دوائر: مدنية، تجارية، شغلية، أسرة، جناحية)",
                "محاكم الاستئناف",
                "محكمة التعقيب",
                "المحكمة الإدارية",
                "القطب القضائي الاقتصادي والمالي"))
            .caseTypes(Arrays.asList(
                "قضية لدى محكمة الناحية",
                "قضية لدى المحكمة الابتدائية",
                "قضية لدى محكمة الاستئناف",
                "قضية لدى محكمة التعقيب",
                "دعوى لدى المحكمة الإدارية",
                "دعوى لدى قاضي الأسرة",
                "دعوى لدى الدائرة الشغلية (عمالية)",
                "قضية لدى القطب القضائي المالي"))
            .stageNames(stages("الابتدائية", "الاستئناف", "التنفيذ", "التعقيب"))
            .litigantRoles(roles(
                Arrays.asList("القائم بالدعوى", "المدعى عليه", "المشتكي", "المتهم", "طالب التنفيذ", "المنفذ عليه"),
                Arrays.asList("المستأنف", "المستأنف ضده"),
                Arrays.asList("الطاعن بالتعقيب", "المطعون ضده بالتعقيب")))
            .notarialBodies(Arrays.asList(
                "عدل المنفذ",
                "كتبة المحكمة",
                "وكيل الجمهورية",
                "حاكم التحقيق"))
            .build());
    }

    /**
     * Libya defaults, marked VERIFIED with a 0.0 rate and a four-court hierarchy. The eight case
     * types mix subject entries with criminal court tiers. The cassation stage is labelled with
     * the supreme court's name.
     */
    private static void buildLibya() {
        PROFILES.put(ArabCountry.LIBYA, JurisdictionProfile.builder(ArabCountry.LIBYA)
            .confidence(DataConfidence.VERIFIED)
            .vatRate(0.0)
            .courts(Arrays.asList(
                "المحاكم الجزئية",
                "المحاكم الابتدائية",
                "محاكم الاستئناف",
                "المحكمة العليا"))
            .caseTypes(Arrays.asList(
                "دعوى مدنية جزئية",
                "دعوى ابتدائية (مدنية/تجارية)",
                "دعوى استئناف",
                "طعن أمام المحكمة العليا",
                "محكمة مخالفات",
                "محكمة الجنح",
                "محكمة الجنايات",
                "دعوى قضاء إداري"))
            .stageNames(stages("الابتدائية", "الاستئناف", "التنفيذ", "المحكمة العليا"))
            .litigantRoles(roles(
                Arrays.asList("مدعي", "مدعى عليه", "متهم", "طالب تنفيذ", "منفذ عليه"),
                Arrays.asList("مستأنف", "مستأنف ضده"),
                Arrays.asList("طاعن", "مطعون ضده")))
            .notarialBodies(Arrays.asList(
                "كاتب العدل",
                "النيابة العامة",
                "دائرة التنفيذ"))
            .build());
    }

    /**
     * Sudan defaults at the 0.17 rate: six courts, and eight generic case types passed directly
     * without mergeTypes. The roles reuse the common plaintiff, defendant, accused and enforcement
     * pattern, with a single two-role cassation pair.
     */
    private static void buildSudan() {
        PROFILES.put(ArabCountry.SUDAN, JurisdictionProfile.builder(ArabCountry.SUDAN)
            .confidence(DataConfidence.VERIFIED)
            .vatRate(0.17)
            .courts(Arrays.asList(
                "محاكم المدن والريف",
                "المحاكم الجزئية",
                "المحاكم العامة",
                "محاكم الاستئناف",
                "المحكمة القومية العليا",
                "المحكمة الدستورية"))
            .caseTypes(Arrays.asList(
                "دعوى مدنية", "دعوى تجارية", "دعوى جنائية", "دعوى أحوال شخصية",
                "دعوى إدارية", "دعوى دستورية", "دعوى استئناف", "دعوى نقض"))
            .stageNames(stages("الابتدائية", "الاستئناف", "التنفيذ", "النقض"))
            .litigantRoles(roles(
                Arrays.asList("مدعي", "مدعى عليه", "متهم", "طالب تنفيذ", "منفذ عليه"),
                Arrays.asList("مستأنف", "مستأنف ضده"),
                Arrays.asList("طاعن", "مطعون ضده")))
            .notarialBodies(Arrays.asList(
                "النيابة العامة",
                "كتابة العدل",
                "إدارة التنفيذ"))
            .build());
    }

    /**
     * Jordan defaults at the 0.16 rate. The execution stage is labelled with the name of an
     * enforcement department rather than the plain execution term used elsewhere. Four legislative
     * references are set, and cassationRoleByDefault(true) is set alongside a single two-role
     * cassation pair.
     */
    private static void buildJordan() {
        PROFILES.put(ArabCountry.JORDAN, JurisdictionProfile.builder(ArabCountry.JORDAN)
            .confidence(DataConfidence.ESTABLISHED)
            .vatRate(0.16)
            .courts(Arrays.asList(
                "محاكم الصلح (حقوقي وجزائي)",
                "محاكم البداية (بدائية واستئنافية)",
                "محاكم الاستئناف",
                "محكمة التمييز",
                "المحكمة الإدارية والمحكمة الإدارية العليا",
                "المحاكم الشرعية"))
            .caseTypes(Arrays.asList(
                "دعوى مدنية", "دعوى تجارية", "دعوى جزائية", "دعوى شرعية",
                "دعوى إدارية", "دعوى دستورية", "دعوى استئناف", "دعوى تمييز"))
            .stageNames(stages("البداية", "الاستئناف", "دائرة التنفيذ", "التمييز"))
            .litigantRoles(roles(
                Arrays.asList("المدعي", "المدعى عليه", "المشتكي", "المشتكى عليه", "متهم"),
                Arrays.asList("المستأنف", "المستأنف ضده"),
                Arrays.asList("المميز", "المميز ضده")))
            .notarialBodies(Arrays.asList(
                "كاتب العدل",
                "دائرة التنفيذ",
                "المدعي العام"))
            .legislativeReferences(Arrays.asList(
                "القانون المدني",
                "قانون أصول المحاكمات المدنية",
                "قانون العمل",
                "قانون الأحوال الشخصية"))
            .cassationRoleByDefault(true)
            .build());
    }

    /**
     * Iraq defaults, with a 0.0 rate and eight courts, the longest court list after Saudi Arabia's
     * ten. The stage labels use the local first-instance and cassation terms, and
     * cassationRoleByDefault(true) is set. The notarial list includes an investigating-judge
     * entry, which appears elsewhere only in Algeria's list.
     */
    private static void buildIraq() {
        PROFILES.put(ArabCountry.IRAQ, JurisdictionProfile.builder(ArabCountry.IRAQ)
            .confidence(DataConfidence.ESTABLISHED)
            .vatRate(0.0)
            .courts(Arrays.asList(
                "محاكم البداءة",
                "محاكم الأحوال الشخصية",
                "محاكم التحقيق والجنح والجنايات",
                "محاكم العمل",
                "محاكم الاستئناف الاتحادية",
                "محكمة التمييز الاتحادية",
                "المحكمة الاتحادية العليا",
                "محكمة القضاء الإداري"))
            .caseTypes(Arrays.asList(
                "دعوى مدنية", "دعوى تجارية", "دعوى جزائية", "دعوى أحوال شخصية",
                "دعوى إدارية", "دعوى دستورية", "دعوى استئناف", "دعوى تمييز"))
            .stageNames(stages("البداءة", "الاستئناف", "التنفيذ", "التمييز"))
            .litigantRoles(roles(
                Arrays.asList("المدعي", "المدعى عليه", "المشتكي", "المتهم", "طالب التنفيذ", "المنفذ عليه"),
                Arrays.asList("المستأنف", "المستأنف عليه"),
                Arrays.asList("المميز", "المميز عليه")))
            .notarialBodies(Arrays.asList(
                "كاتب العدل",
                "المنفذ العدل",
                "الادعاء العام",
                "قاضي التحقيق"))
            .cassationRoleByDefault(true)
            .build());
    }

    /**
     * Lebanon defaults at the 0.11 rate, marked VERIFIED, with seven courts including religious
     * courts. cassationRoleByDefault(true) is set, and the cassation pair uses the same term as
     * the cassation-stage label.
     */
    private static void buildLebanon() {
        PROFILES.put(ArabCountry.LEBANON, JurisdictionProfile.builder(ArabCountry.LEBANON)
            .confidence(DataConfidence.VERIFIED)
            .vatRate(0.11)
            .courts(Arrays.asList(
                "محاكم القاضي المنفرد",
                "محاكم الدرجة الأولى (البداية)",
                "محاكم الاستئناف",
                "محكمة التمييز",
                "مجلس شورى الدولة",
                "المجلس الدستوري",
                "المحاكم الروحية والشرعية"))
            .caseTypes(Arrays.asList(
                "دعوى مدنية", "دعوى تجارية", "دعوى جزائية", "دعوى أحوال شخصية",
                "دعوى إدارية", "دعوى دستورية", "دعوى استئناف", "دعوى تمييز"))
            .stageNames(stages("البداية", "الاستئناف", "التنفيذ", "التمييز"))
            .litigantRoles(roles(
                Arrays.asList("المدعي", "المدعى عليه", "المشتكي", "المشتكى عليه", "طالب التنفيذ", "المنفذ عليه"),
                Arrays.asList("المستأنف", "المستأنف ضده"),
                Arrays.asList("المميز", "المميز ضده")))
            .notarialBodies(Arrays.asList(
                "كاتب العدل",
                "النيابة العامة التمييزية",
                "دائرة التنفيذ"))
            .cassationRoleByDefault(true)
            .build());
    }

    /**
     * Syria defaults at a 0.0 rate. The primary roles include a private-claimant entry next to
     * complainant and accused. The cassation roles use the cassation-appeal phrasing, and
     * cassationRoleByDefault is not called.
     */
    private static void buildSyria() {
        PROFILES.put(ArabCountry.SYRIA, JurisdictionProfile.builder(ArabCountry.SYRIA)
            .confidence(DataConfidence.ESTABLISHED)
            .vatRate(0.0)
            .courts(Arrays.asList(
                "محاكم الصلح",
                "محاكم البداية (مدني، جزائي، تجاري، عمالي)",
                "محاكم الاستئناف",
                "محكمة الجنايات",
                "محكمة النقض",
                "مجلس الدولة"))
            .caseTypes(Arrays.asList(
                "دعوى مدنية", "دعوى تجارية", "دعوى جزائية", "دعوى أحوال شخصية",
                "دعوى إدارية", "دعوى دستورية", "دعوى استئناف", "دعوى نقض"))
            .stageNames(stages("البداية", "الاستئناف", "التنفيذ", "النقض"))
            .litigantRoles(roles(
                Arrays.asList("المدعي", "المدعى عليه", "المدعي بالحق الشخصي", "المشتكي", "المتهم"),
                Arrays.asList("المستأنف", "المستأنف ضده"),
                Arrays.asList("الطاعن بالنقض", "المطلوب بالنقض")))
            .notarialBodies(Arrays.asList(
                "كاتب العدل",
                "النيابة العامة",
                "مأمور التنفيذ"))
            .build());
    }

    /**
     * Palestine defaults at the 0.16 rate. The cassation stage lists four roles from two
     * alternative term pairs, yet this builder does not set cassationRoleByDefault, unlike Kuwait
     * and Qatar, which also list four.
     */
    private static void buildPalestine() {
        PROFILES.put(ArabCountry.PALESTINE, JurisdictionProfile.builder(ArabCountry.PALESTINE)
            .confidence(DataConfidence.ESTABLISHED)
            .vatRate(0.16)
            .courts(Arrays.asList(
                "محاكم الصلح",
                "محاكم البداية",
                "محاكم الاستئناف",
                "محكمة النقض",
                "محكمة العدل العليا",
                "المحاكم الشرعية"))
            .caseTypes(Arrays.asList(
                "دعوى مدنية", "دعوى تجارية", "دعوى جزائية", "دعوى شرعية",
                "دعوى إدارية", "دعوى دستورية", "دعوى استئناف", "دعوى نقض"))
            .stageNames(stages("البداية", "الاستئناف", "التنفيذ", "النقض"))
            .litigantRoles(roles(
                Arrays.asList("المدعي", "المدعى عليه", "المشتكي", "المشتكى عليه", "طالب التنفيذ", "المنفذ عليه"),
                Arrays.asList("المستأنف", "المستأنف ضده"),
                Arrays.asList("المميز", "المميز ضده", "الطاعن بالنقض", "المطلوب بالنقض")))
            .notarialBodies(Arrays.asList(
                "دائرة التوثيق",
                "النيابة العامة",
                "دائرة التنفيذ"))
            .build());
    }

    /**
     * Yemen defaults at the 0.05 rate, marked VERIFIED, with four courts and the eight generic
     * case types. The cassation stage is labelled with the supreme court's name.
     */
    private static void buildYemen() {
        PROFILES.put(ArabCountry.YEMEN, JurisdictionProfile.builder(ArabCountry.YEMEN)
            .confidence(DataConfidence.VERIFIED)
            .vatRate(0.05)
            .courts(Arrays.asList(
                "المحاكم الابتدائية (شعب: مدنية، تجارية، جنائية، شخصية)",
                "المحاكم التجارية",
                "محاكم الاستئناف",
                "المحكمة العليا"))
            .caseTypes(Arrays.asList(
                "دعوى مدنية", "دعوى تجارية", "دعوى جزائية", "دعوى أحوال شخصية",
                "دعوى إدارية", "دعوى دستورية", "دعوى استئناف", "دعوى نقض"))
            .stageNames(stages("الابتدائية", "الاستئناف", "التنفيذ", "المحكمة العليا"))
            .litigantRoles(roles(
                Arrays.asList("مدعي", "مدعى عليه", "متهم", "طالب تنفيذ", "منفذ عليه"),
                Arrays.asList("مستأنف", "مستأنف ضده"),
                Arrays.asList("طاعن", "مطعون ضده")))
            .notarialBodies(Arrays.asList(
                "النيابة العامة",
                "كاتب العدل",
                "التنفيذ"))
            .build());
    }

    /**
     * Mauritania defaults, the first of four builders marked NEEDS_REVIEW; the remaining three are
     * the ones that follow. It has a 0.14 rate, eight case types including a criminal entry using
     * the local term, and a cassation pair matching Morocco's and Algeria's wording.
     */
    private static void buildMauritania() {
        PROFILES.put(ArabCountry.MAURITANIA, JurisdictionProfile.builder(ArabCountry.MAURITANIA)
            .confidence(DataConfidence.NEEDS_REVIEW)
            .vatRate(0.14)
            .courts(Arrays.asList(
                "محاكم المقاطعات",
                "المحاكم الجهوية (الولائية)",
                "محاكم الاستئناف",
                "المحكمة العليا"))
            .caseTypes(Arrays.asList(
                "دعوى مدنية", "دعوى تجارية", "دعوى زجرية", "دعوى أحوال شخصية",
                "دعوى عمالية", "دعوى إدارية", "دعوى استئناف", "دعوى نقض"))
            .stageNames(stages("الابتدائية", "الاستئناف", "التنفيذ", "المحكمة العليا"))
            .litigantRoles(roles(
                Arrays.asList("المدعي", "المدعى عليه", "المشتكي", "المتهم", "طالب التنفيذ", "المنفذ عليه"),
                Arrays.asList("المستأنف", "المستأنف عليه"),
                Arrays.asList("الطاعن بالنقض", "المطلوب في النقض")))
            .notarialBodies(Arrays.asList(
                "كتابة الضبط",
                "النيابة العامة",
                "المحضرون القضائيون"))
            .build());
    }

    /**
     * Somalia defaults, marked NEEDS_REVIEW with a 0.0 rate. The six case types and the role lists
     * are identical to those of the Djibouti and Comoros builders that follow. Only the courts and
     * notarial bodies differ among the three.
     */
    private static void buildSomalia() {
        PROFILES.put(ArabCountry.SOMALIA, JurisdictionProfile.builder(ArabCountry.SOMALIA)
            .confidence(DataConfidence.NEEDS_REVIEW)
            .vatRate(0.0)
            .courts(Arrays.asList(
                "المحاكم الابتدائية (المقاطعات)",
                "محاكم الاستئناف الإقليمية",
                "محاكم الولايات الفيدرالية",
                "المحكمة العليا"))
            .caseTypes(Arrays.asList(
                "دعوى مدنية", "دعوى تجارية", "دعوى جنائية", "دعوى أحوال شخصية (شرعية)",
                "دعوى عمالية", "دعوى استئناف"))
            .stageNames(stages("الابتدائية", "الاستئناف", "التنفيذ", "المحكمة العليا"))
            .litigantRoles(roles(
                Arrays.asList("المدعي", "المدعى عليه", "المشتكي", "المتهم", "طالب التنفيذ", "المنفذ عليه"),
                Arrays.asList("المستأنف", "المستأنف ضده"),
                Arrays.asList("طاعن", "مطعون ضده")))
            .notarialBodies(Arrays.asList(
                "النيابة العامة",
                "المحاكم الشرعية",
                "كتابة الضبط"))
            .build());
    }

    /**
     * Djibouti defaults, marked NEEDS_REVIEW with a 0.0 rate. The case types and roles match
     * Somalia's, and there are only two notarial bodies, the fewest in the table along with
     * Comoros.
     */
    private static void buildDjibouti() {
        PROFILES.put(ArabCountry.DJIBOUTI, JurisdictionProfile.builder(ArabCountry.DJIBOUTI)
            .confidence(DataConfidence.NEEDS_REVIEW)
            .vatRate(0.0)
            .courts(Arrays.asList(
                "المحكمة الابتدائية",
                "محكمة الاستئناف",
                "المحكمة العليا",
                "المجلس الدستوري"))
            .caseTypes(Arrays.asList(
                "دعوى مدنية", "دعوى تجارية", "دعوى جنائية", "دعوى أحوال شخصية (شرعية)",
                "دعوى عمالية", "دعوى استئناف"))
            .stageNames(stages("الابتدائية", "الاستئناف", "التنفيذ", "المحكمة العليا"))
            .litigantRoles(roles(
                Arrays.asList("المدعي", "المدعى عليه", "المشتكي", "المتهم", "طالب التنفيذ", "المنفذ عليه"),
                Arrays.asList("المستأنف", "المستأنف ضده"),
                Arrays.asList("طاعن", "مطعون ضده")))
            .notarialBodies(Arrays.asList(
                "النيابة العامة",
                "كتابة ضبط المحكمة"))
            .build());
    }

    /**
     * Comoros defaults, marked NEEDS_REVIEW with a 0.0 rate. The case types and roles match
     * Somalia's and Djibouti's, the first-instance court entry names the three islands, and there
     * are two notarial bodies.
     */
    private static void buildComoros() {
        PROFILES.put(ArabCountry.COMOROS, JurisdictionProfile.builder(ArabCountry.COMOROS)
            .confidence(DataConfidence.NEEDS_REVIEW)
            .vatRate(0.0)
            .courts(Arrays.asList(
                "المحاكم الابتدائية (الجزائر الكبرى، أنجوان، موهيلي)",
                "محكمة الاستئناف",
                "المحكمة العليا",
                "الغرفة الدستورية"))
            .caseTypes(Arrays.asList(
                "دعوى مدنية", "دعوى تجارية", "دعوى جنائية", "دعوى أحوال شخصية (شرعية)",
                "دعوى عمالية", "دعوى استئناف"))
            .stageNames(stages("الابتدائية", "الاستئناف", "التنفيذ", "المحكمة العليا"))
            .litigantRoles(roles(
                Arrays.asList("المدعي", "المدعى عليه", "المشتكي", "المتهم", "طالب التنفيذ", "المنفذ عليه"),
                Arrays.asList("المستأنف", "المستأنف ضده"),
                Arrays.asList("طاعن", "مطعون ضده")))
            .notarialBodies(Arrays.asList(
                "كتابة الضبط",
                "النيابة العامة"))
            .build());
    }
}
