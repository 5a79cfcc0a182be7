/*
 * Builds the effective jurisdiction profile for a country by starting from the built-in defaults
 * and layering the user's additions, removals and VAT override on top. current() resolves the
 * country from AppSettings and, on its first call only, runs the legacy migration in
 * UserCustomizationService before any profile is built. effectiveProfile does the merging and
 * returns a new immutable JurisdictionProfile on each call, so customizations made later show up
 * on the next call without any cache to clear. The stage-name and role helpers are thin lookups
 * over a profile.
 */
package com.example.demo.jurisdiction;

import com.example.demo.model.StageType;
import com.example.demo.utilities.AppSettings;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * نقطة الوصول المركزية لملف الاختصاص القضائي — تربط الدولة الحالية
 * (من {@link AppSettings}) بـ defaults الجاهزة ({@link JurisdictionDefaultsFactory})
 * وبطبقة تخصيص المستخدم.
 *
 * <p>{@code UserCustomizationService} هو هذه الطبقة: يضيف أو يحذف أنواع دعاوى
 * أو محاكم، ويضيف مصطلحات تمثيل، ويمكنه تجاوز نسبة الضريبة الأساسية.</p>
 */
public final class JurisdictionManager {

    private static final Logger logger = LoggerFactory.getLogger(JurisdictionManager.class);

    private JurisdictionManager() {
    }

    /**
     * Static flag shared by all callers; once set, the migration does not run again for the life
     * of the JVM.
     */
    private static boolean legacyMigrationDone = false;

    /** الملف القضائي للدولة الحالية المختارة من الإعدادات. */
    public static JurisdictionProfile current() {
        if (!legacyMigrationDone) {
            UserCustomizationService.migrateLegacyGlobalTypes(UserCustomizationService.getInstance());
            // The flag is set only after the migration returns, so if the migration throws, the
            // next current() call tries it again.
            legacyMigrationDone = true;
        }
        return forCountry(AppSettings.getSelectedCountry());
    }

    /** الملف القضائي لدولة بعينها (بالاسم المعروض)، مع تخصيص المستخدم. */
    public static JurisdictionProfile forCountry(String countryDisplayName) {
        return effectiveProfile(countryDisplayName, UserCustomizationService.getInstance());
    }

    public static JurisdictionProfile effectiveProfile(String countryDisplayName, UserCustomizationService customizer) {
        // The defaults are fetched before the country is validated, so an unknown or empty name
        // still yields a profile from the factory.
        JurisdictionProfile base = JurisdictionDefaultsFactory.get(countryDisplayName);
        ArabCountry country = ArabCountry.fromDisplayName(countryDisplayName);
        if (country == null) {
            logger.debug("توطين: دولة غير معروفة أو فارغة ({}), استخدام مصر", countryDisplayName);
            // For an unknown country the base profile is returned as is, with no user
            // customization applied.
            return base;
        }
        logger.debug("توطين: الدولة الحالية {} (ثقة البيانات: {})", country.getDisplayName(), base.getConfidence());
        // دمج أنواع الدعاوى: إزالة المحذوف + إضافة المخصص (deduplicated)
        java.util.List<String> removedTypes = customizer.getRemovedCaseTypes(country.getDisplayName());
        java.util.List<String> caseTypes = new java.util.ArrayList<>();
        // Merge order: keep base types not in the removed list, then append user types not already
        // present; for example base [A, B, C], removed [B] and custom [C, D] give [A, C, D].
        for (String t : base.getCaseTypes()) {
            if (!removedTypes.contains(t)) caseTypes.add(t);
        }
        for (String t : customizer.getCaseTypes(country.getDisplayName())) {
            if (!caseTypes.contains(t)) caseTypes.add(t);
        }

        // Court levels follow the same remove-then-append rule as case types, keeping base order
        // first.
        java.util.List<String> removedCourts = customizer.getRemovedCourtLevels(country.getDisplayName());
        java.util.List<String> courts = new java.util.ArrayList<>();
        for (String c : base.getCourtLevels()) {
            if (!removedCourts.contains(c)) courts.add(c);
        }
        for (String c : customizer.getCourtLevels(country.getDisplayName())) {
            if (!courts.contains(c)) courts.add(c);
        }
        java.util.Map<com.example.demo.model.StageType, java.util.List<String>> roles =
                new java.util.EnumMap<>(com.example.demo.model.StageType.class);
        // Only these three stages are copied into the result; the base must hold roles for each of
        // them, since a missing entry makes the ArrayList copy throw NullPointerException.
        for (com.example.demo.model.StageType st : new com.example.demo.model.StageType[]{
                com.example.demo.model.StageType.PRIMARY, com.example.demo.model.StageType.APPEAL,
                com.example.demo.model.StageType.CASSATION}) {
            java.util.List<String> merged = new java.util.ArrayList<>(base.getLitigantRoles().get(st));
            // User roles are only added, never removed, and duplicates of base roles are skipped.
            for (String r : customizer.getRoles(country.getDisplayName(), st)) {
                if (!merged.contains(r)) merged.add(r);
            }
            roles.put(st, merged);
        }
        Double vatOverride = customizer.getVatRateOverride(country.getDisplayName());
        // A null override means the user set none, so the country's default rate applies.
        double vat = vatOverride != null ? vatOverride : base.getVatRateDefault();
        return JurisdictionProfile.builder(country)
                .confidence(base.getConfidence())
                .vatRate(vat)
                .courts(courts)
                .caseTypes(caseTypes)
                .stageNames(base.getStageNames())
                .litigantRoles(roles)
                .notarialBodies(base.getNotarialBodies())
                .legislativeReferences(base.getLegislativeReferences())
                .cassationRoleByDefault(base.isCassationRoleByDefault())
                .build();
    }
    /** اسم مرحلة حسب الملف المعطى، مع الرجوع للاسم الافتراضي حال عدم تمرير profile. */
    public static String stageDisplayName(JurisdictionProfile profile, StageType stageType) {
        // A null stage yields an empty string rather than throwing.
        if (stageType == null) return "";
        if (profile == null) return stageType.getDefaultDisplayName();
        // Falls back to the stage's default name when the profile has no local name for it.
        return profile.getStageNames().getOrDefault(stageType, stageType.getDefaultDisplayName());
    }

    public static String stageDisplayName(StageType stageType) {
        // Calls current() each time, so the name follows the country selected in settings at that
        // moment.
        return stageDisplayName(current(), stageType);
    }

    /** مصطلحات تمثيل مسموحة في مرحلة بعينها للدولة الحالية. */
    public static List<String> litigantRolesFor(StageType stageType) {
        // Stages with no role entry give an empty immutable list instead of null.
        return current().getLitigantRoles().getOrDefault(stageType, List.of());
    }
}
