package com.example.demo.jurisdiction;

import com.example.demo.model.StageType;
import com.example.demo.utilities.AppSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * خدمة التخصيص للمستخدم — تسمح بإضافة أو حذف أنواع/محاكم/أدوار على طبقة كل دولة.
 *
 * <p><b>النموذج:</b> {@code UserCustomizationService} يحمل دلتا لكل دولة:
 * قائمة مضاف + قائمة محذوف.</p>
 *
 * <p><b>التخزين:</b> ملف {@code ~/.lawfirm/jurisdiction-custom.properties}
 * بمفاتيح مثل:
 * <pre>
 * JO.caseTypes.added=نوع1,نوع2
 * JO.caseTypes.removed=نوع3
 * JO.courts.added=محكمة افتراضية
 * JO.roles.&lt;STAGE&gt;.added=دور إضافي
 * JO.vatRate=0.15
 * </pre>
 */
public class UserCustomizationService {

    private static final Logger logger = LoggerFactory.getLogger(UserCustomizationService.class);

    /**
     * The path is built with "/" and never has its directory created here; if ~/.lawfirm is
     * missing, save fails and only logs an error.
     */
    private static final String DEFAULT_FILE = System.getProperty("user.home")
            + "/.lawfirm/jurisdiction-custom.properties";

    /** النسخة الافتراضية المشتركة المرتبطة بالملف الافتراضي. */
    private static final UserCustomizationService DEFAULT_INSTANCE =
            new UserCustomizationService(DEFAULT_FILE);

    private final String filePath;
    private final Properties props = new Properties();

    public UserCustomizationService(String filePath) {
        this.filePath = filePath;
        // The file is read once at construction. Later changes to the file from outside are not
        // seen, and the next save overwrites them.
        load();
    }

    public static UserCustomizationService getInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * يُعيد مسار ملف التخصيصات الافتراضي.
     */
    public static Path getDefaultFilePath() {
        return Path.of(DEFAULT_FILE);
    }

    // ──────────────────────── أنواع القضايا ────────────────────────

    public List<String> getCaseTypes(String country) {
        return list(key(country, "caseTypes.added"));
    }

    public void addCaseType(String country, String caseType) {
        addToList(key(country, "caseTypes.added"), caseType);
        removeFromList(key(country, "caseTypes.removed"), caseType);
        logger.info("تخصيص: إضافة نوع قضية «{}» للدولة {}", caseType, country);
    }

    public void removeCaseType(String country, String caseType) {
        removeFromList(key(country, "caseTypes.added"), caseType);
        addToList(key(country, "caseTypes.removed"), caseType);
        logger.info("تخصيص: حذف نوع قضية «{}» من الدولة {}", caseType, country);
    }

    /**
     * Only the removed mark is cleared; the type is not put back into the added list.
     */
    public void restoreCaseType(String country, String caseType) {
        removeFromList(key(country, "caseTypes.removed"), caseType);
    }

    public List<String> getRemovedCaseTypes(String country) {
        return list(key(country, "caseTypes.removed"));
    }

    // ──────────────────────── المحاكم ────────────────────────

    public List<String> getCourtLevels(String country) {
        return list(key(country, "courts.added"));
    }

    public void addCourtLevel(String country, String court) {
        addToList(key(country, "courts.added"), court);
        removeFromList(key(country, "courts.removed"), court);
        logger.info("تخصيص: إضافة محكمة «{}» للدولة {}", court, country);
    }

    public void removeCourtLevel(String country, String court) {
        removeFromList(key(country, "courts.added"), court);
        addToList(key(country, "courts.removed"), court);
    }

    public List<String> getRemovedCourtLevels(String country) {
        return list(key(country, "courts.removed"));
    }

    // ──────────────────────── الأدوار ────────────────────────

    public void addRole(String country, StageType stage, String role) {
        // Roles keep only an added list per stage, with no removed list, unlike case types and
        // courts.
        addToList(key(country, "roles." + stage.name() + ".added"), role);
        logger.info("تخصيص: إضافة صفة «{}» ({}) للدولة {}", role, stage, country);
    }

    public void removeRole(String country, StageType stage, String role) {
        removeFromList(key(country, "roles." + stage.name() + ".added"), role);
    }

    public List<String> getRoles(String country, StageType stage) {
        return list(key(country, "roles." + stage.name() + ".added"));
    }

    // ──────────────────────── معدل الضريبة المُضافة ────────────────────────

    public void setVatRate(String country, double rate) {
        // The rate is stored unvalidated as Double's text form, e.g. 0.15 -> "0.15".
        props.setProperty(key(country, "vatRate"), String.valueOf(rate));
        save();
        logger.info("تخصيص: نسبة VAT للدولة {} = {}", country, rate);
    }

    /**
     * يُعيد معدل الضريبة المُضافة المُخصص للدولة أو {@code null} إذا لم تُحدَّد قيمة
     * أو كانت القيمة المحفوظة غير صالحة.
     */
    public Double getVatRateOverride(String country) {
        String value = props.getProperty(key(country, "vatRate"));
        if (value == null || value.trim().isEmpty()) return null;
        try {
            // A stored "abc" logs a warning and returns null, the same as an unset rate. Values
            // such as "NaN" or "Infinity" parse and are returned.
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException ex) {
            logger.warn("قيمة VAT غير صالحة للدولة {}: {}", country, value);
            return null;
        }
    }

    public void clearVatRate(String country) {
        props.remove(key(country, "vatRate"));
        save();
    }

    // ──────────────────────── إعادة ضبط ────────────────────────

    /** إعادة ضبط تخصيصات دولة محددة فقط (تبقي الإعدادات العامة). */
    public void resetCountry(String country) {
        String prefix = country + ".";
        // A country code is matched with its trailing dot, so resetting "J" does not touch keys
        // for "JO". The migration flag key has no country prefix, so it survives this reset.
        props.keySet().removeIf(k -> ((String) k).startsWith(prefix));
        save();
        logger.info("تخصيص: إعادة ضبط الدولة {} للافتراضي الرسمي", country);
    }

    /** حذف تخصيصات نوع القضايا فقط لدولة محددة. */
    public void resetCaseTypes(String country) {
        props.remove(key(country, "caseTypes.added"));
        props.remove(key(country, "caseTypes.removed"));
        save();
        logger.info("تخصيص: إعادة ضبط أنواع القضايا للدولة {}", country);
    }

    // ──────────────────────── عمليات الترحيل (Migration) ────────────────────────

    /**
     * علم في الخصائص يدل على أن أنواع القضايا العالمية القديمة قد رُحّلت،
     * لتجنّب تكرار الترحيل عند إعادة التشغيل.
     */
    private static final String LEGACY_MIGRATION_FLAG = "migration.legacyGlobalTypes.done";

    /**
     * يرحّل أنواع القضايا المُخصصة عالمياً في {@link AppSettings} إلى تخصيصات
     * الدولة المختارة حالياً، ثم يمسح القائمة العالمية.
     *
     * <p>العملية تُنفَّذ <b>مرة واحدة فقط</b> (إلى أن يُحذف علم الترحيل).</p>
     */
    public static void migrateLegacyGlobalTypes(UserCustomizationService service) {
        // The migration flag lives in this service's properties, so on a different file path (a
        // different instance) the migration can run again against the same AppSettings list.
        if ("true".equals(service.props.getProperty(LEGACY_MIGRATION_FLAG))) {
            return; // تم الترحيل من قبل بالفعل
        }
        List<String> globalTypes = AppSettings.getCustomCaseTypes();
        if (!globalTypes.isEmpty()) {
            // أعد ربط كل نوع عالمي بدولة المستخدم الحالية
            String country = AppSettings.getSelectedCountry();
            for (String type : globalTypes) {
                // Each pass re-reads the list from props, so types repeated in the global list are
                // added once. addCaseType also drops the type from the removed list, which can
                // undo an earlier removal.
                if (!service.getCaseTypes(country).contains(type)) {
                    service.addCaseType(country, type);
                }
            }
            // امسح القائمة العالمية لمنع ترحيلها ثانية
            AppSettings.setCustomCaseTypes(new ArrayList<>());
            logger.info("هجرة التخصيصات: نُقلت {} أنواع عالمية إلى الدولة {}",
                    globalTypes.size(), country);
        }
        // ضع العلم في الخصائص (بغضّ النظر عن وجود أنواع عالمية أم لا)
        service.props.setProperty(LEGACY_MIGRATION_FLAG, "true");
        service.save();
    }

    // ──────────────────────── أدوات مساعدة ────────────────────────

    private String key(String country, String suffix) {
        return country + "." + suffix;
    }

    private List<String> list(String key) {
        String value = props.getProperty(key, "");
        if (value.isEmpty()) return new ArrayList<>();
        List<String> items = new ArrayList<>();
        // Items are joined with "," and split back here with no escaping, so a name containing a
        // comma comes back as two entries. Blank pieces and surrounding spaces are dropped, so "a,
        // ,b" reads as [a, b].
        for (String s : value.split(",")) {
            if (!s.trim().isEmpty()) items.add(s.trim());
        }
        return items;
    }

    private void addToList(String key, String item) {
        List<String> items = list(key);
        // Duplicates are rejected by exact, case-sensitive match. When nothing changes, nothing is
        // saved.
        if (!items.contains(item)) {
            items.add(item);
            props.setProperty(key, String.join(",", items));
            save();
        }
    }

    private void removeFromList(String key, String item) {
        List<String> items = list(key);
        // Only the first equal entry is removed. The key is deleted once its list is empty, so an
        // empty list never stays behind in the file.
        if (items.remove(item)) {
            if (items.isEmpty()) {
                props.remove(key);
            } else {
                props.setProperty(key, String.join(",", items));
            }
            save();
        }
    }

    private void load() {
        File file = new File(filePath);
        // A missing file leaves the properties empty. A failed read is logged, and whatever was
        // loaded up to that point is kept.
        if (!file.exists()) return;
        try (FileInputStream in = new FileInputStream(file)) {
            props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            logger.error("فشل تحميل ملف التخصيصات: {}", filePath, e);
        }
    }

    private void save() {
        // Properties.store writes through the OutputStreamWriter; the writer is never closed or
        // flushed here, so the saved bytes depend on store flushing it before the stream closes.
        // Every add, remove or reset rewrites the whole file.
        try (FileOutputStream out = new FileOutputStream(filePath)) {
            props.store(new OutputStreamWriter(out, StandardCharsets.UTF_8),
                    "Jurisdiction customizations - AlMohamy Pro");
        } catch (IOException e) {
            logger.error("فشل حفظ ملف التخصيصات: {}", filePath, e);
        }
    }
}
