/*
 * Immutable snapshot of one country's jurisdiction data, created only through the nested Builder.
 * Each Builder setter replaces its field with an immutable copy of the input, so later edits to
 * the caller's lists or maps, or later setter calls on the same builder, never change a profile
 * already built. The constructor then exposes these collections read-only through the getters.
 * Fields not set keep the builder defaults: empty collections, a VAT rate of 0.0, no cassation
 * role by default and ESTABLISHED confidence.
 */
package com.example.demo.jurisdiction;

import com.example.demo.model.StageType;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * ملف الاختصاص القضائي لدولة واحدة — يجمع المحاكم، أنواع القضايا، مسميات
 * المراحل بمصطلحها المحلي، مصطلحات التمثيل، الجهات الكتابية، والمرجعية
 * التشريعية، ونسبة الضريبة الافتراضية.
 *
 * <p>{@link #getConfidence()} يُحدد ما إذا كانت البيانات مؤكدة
 * ({@code VERIFIED}) أم بحاجة مراجعة ({@code NEEDS_REVIEW}).</p>
 *
 * <p>الملف غير قابل للتعديل (immutable) — يُبنى عبر {@link Builder}.</p>
 */
public class JurisdictionProfile {

    /**
     * مستوى ثقة البيانات.
     */
    public enum DataConfidence {
        /** بيانات مؤكدة. */
        VERIFIED,
        /** بيانات راسخة. */
        ESTABLISHED,
        /** بيانات بحاجة مراجعة. */
        NEEDS_REVIEW
    }

    private final ArabCountry country;
    private final double vatRateDefault;
    private final List<String> courtLevels;
    private final List<String> caseTypes;
    private final Map<StageType, String> stageNames;
    private final Map<StageType, List<String>> litigantRoles;
    private final List<String> notarialBodies;
    private final List<String> legislativeReferences;
    private final boolean cassationRoleByDefault;
    private final DataConfidence confidence;

    /**
     * The builder's collections are already immutable copies; wrapping them again keeps the
     * getters read-only regardless of how the builder field was set.
     */
    private JurisdictionProfile(Builder builder) {
        this.country = builder.country;
        this.vatRateDefault = builder.vatRateDefault;
        this.courtLevels = Collections.unmodifiableList(builder.courtLevels);
        this.caseTypes = Collections.unmodifiableList(builder.caseTypes);
        this.stageNames = Collections.unmodifiableMap(builder.stageNames);
        // The role lists inside this map are themselves immutable, since the builder copies each
        // one.
        this.litigantRoles = Collections.unmodifiableMap(builder.litigantRoles);
        this.notarialBodies = Collections.unmodifiableList(builder.notarialBodies);
        this.legislativeReferences = Collections.unmodifiableList(builder.legislativeReferences);
        this.cassationRoleByDefault = builder.cassationRoleByDefault;
        this.confidence = builder.confidence;
    }

    public ArabCountry getCountry() { return country; }
    public double getVatRateDefault() { return vatRateDefault; }
    public List<String> getCourtLevels() { return courtLevels; }
    public List<String> getCaseTypes() { return caseTypes; }
    public Map<StageType, String> getStageNames() { return stageNames; }
    public Map<StageType, List<String>> getLitigantRoles() { return litigantRoles; }
    public List<String> getNotarialBodies() { return notarialBodies; }
    public List<String> getLegislativeReferences() { return legislativeReferences; }
    public boolean isCassationRoleByDefault() { return cassationRoleByDefault; }
    public DataConfidence getConfidence() { return confidence; }

    /** بناء ملف اختصاص جديد لدولة. */
    public static Builder builder(ArabCountry country) {
        return new Builder(country);
    }

    public static class Builder {
        private final ArabCountry country;
        private double vatRateDefault = 0.0;
        /**
         * Empty immutable defaults mean getters never return null for collections that were not
         * set.
         */
        private List<String> courtLevels = List.of();
        private List<String> caseTypes = List.of();
        private Map<StageType, String> stageNames = Map.of();
        private Map<StageType, List<String>> litigantRoles = Map.of();
        private List<String> notarialBodies = List.of();
        private List<String> legislativeReferences = List.of();
        private boolean cassationRoleByDefault = false;
        /**
         * ESTABLISHED is the default, so a profile only reports VERIFIED or NEEDS_REVIEW when
         * confidence is set explicitly.
         */
        private DataConfidence confidence = DataConfidence.ESTABLISHED;

        private Builder(ArabCountry country) { this.country = country; }

        public Builder vatRate(double v) { this.vatRateDefault = v; return this; }
        /**
         * List.copyOf throws NullPointerException for a null list or any null element, so null
         * entries are rejected here, not at use time.
         */
        public Builder courts(List<String> v) { this.courtLevels = List.copyOf(v); return this; }
        public Builder caseTypes(List<String> v) { this.caseTypes = List.copyOf(v); return this; }
        /**
         * Map.copyOf keeps no key order and rejects null keys or values.
         */
        public Builder stageNames(Map<StageType, String> v) { this.stageNames = Map.copyOf(v); return this; }
        public Builder litigantRoles(Map<StageType, List<String>> v) {
            // Copied into an EnumMap so roles keep the stage enum order, with each list copied so
            // the caller's lists are not shared.
            Map<StageType, List<String>> copy = new EnumMap<>(StageType.class);
            v.forEach((k, list) -> copy.put(k, List.copyOf(list)));
            this.litigantRoles = Collections.unmodifiableMap(copy);
            return this;
        }
        public Builder notarialBodies(List<String> v) { this.notarialBodies = List.copyOf(v); return this; }
        public Builder legislativeReferences(List<String> v) { this.legislativeReferences = List.copyOf(v); return this; }
        public Builder cassationRoleByDefault(boolean v) { this.cassationRoleByDefault = v; return this; }
        public Builder confidence(DataConfidence v) { this.confidence = v; return this; }

        /**
         * Each call builds a new profile from the builder's current values; the builder stays
         * usable afterwards.
         */
        public JurisdictionProfile build() { return new JurisdictionProfile(this); }
    }
}
