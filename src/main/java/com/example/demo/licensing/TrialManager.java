package com.example.demo.licensing;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.prefs.Preferences;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TrialManager - يدير النسخة التجريبية لمدة أسبوع واحد
 * 
 * الحماية:
 * - تخزين في Windows Registry / Preferences
 * - ربط التجربة بـ Machine Fingerprint
 * - استخدام التوقيت الموثوق عبر الإنترنت
 * - منع إعادة التعيين عبر حذف البيانات
 */
public class TrialManager {
    private static final Logger logger = LoggerFactory.getLogger(TrialManager.class);
    
    // ==================== إعدادات قابلة للتعديل ====================
    
    /**
     * ★★★ إصدار البرنامج - عند التحديث يمكنك تغيير هذا
     * سيتم بدء تجربة جديدة لكل إصدار جديد
     */
    private static final String APP_VERSION = "4.8.8.0";
    
    /**
     * ★★★ وضع الاختبار (غير مفعّل في الإنتاج)
     */
    private static final boolean TEST_MODE = false;
    
    // ================================================================
    
    // مدة التجربة بالمللي ثانية
    private static final long TRIAL_PERIOD_MS = 7 * 24 * 60 * 60 * 1000L; // أسبوع كامل (7 أيام)
    
    // مفتاح التخزين مع رقم الإصدار (لبدء تجربة جديدة بكل إصدار)
    private static final String PREF_NODE = "/com/example/almohamy/trial/v" + APP_VERSION.replace(".", "_");
    
    // مفاتيح التخزين
    private static final String FIRST_LAUNCH_KEY = "fl";           // أول تشغيل
    private static final String FINGERPRINT_KEY = "fp";            // بصمة الجهاز
    private static final String LAST_CHECK_KEY = "lc";             // آخر تحقق
    private static final String LAST_ONLINE_CHECK_KEY = "loc";     // آخر تحقق ناجح من الإنترنت
    private static final String OFFLINE_DAYS_KEY = "od";           // عدد الأيام بدون إنترنت
    private static final String SIGNATURE_KEY = "sig";             // توقيع
    private static final String VERSION_KEY = "ver";               // إصدار البرنامج
    private static final String CHECKSUM_KEY = "cs";               // مجموع التحقق
    
    // ★★★ أيام السماح بدون إنترنت (3 أيام - بعدها يتطلب اتصال)
    private static final long OFFLINE_GRACE_PERIOD_MS = 3 * 24 * 60 * 60 * 1000L;
    
    private final Preferences prefs;
    
    // سر إضافي للتوقيع
    private static final String SECRET_SALT = "TRIAL_SIGNATURE_SALT_PLACEHOLDER";
    private static final String ENCRYPTION_KEY = "CHANGE_ME_KEY_16";
    
    // ملف احتياطي - يتغير اسمه مع كل إصدار
    private static final String BACKUP_FILENAME = ".trial_" + APP_VERSION.replace(".", "") + ".dat";
    
    /**
     * حالات التجربة
     */
    public enum TrialState {
        TRIAL_VALID,        // التجربة صالحة
        TRIAL_EXPIRED,      // انتهت التجربة
        TAMPER_DETECTED,    // تم اكتشاف تلاعب
        NO_TRIAL_STARTED,   // لم تبدأ التجربة بعد
        CONNECTION_ERROR    // خطأ في الاتصال
    }
    
    public TrialManager() {
        this.prefs = Preferences.userRoot().node(PREF_NODE);
    }
    
    /**
     * الفحص الرئيسي للتجربة
     */
    public TrialState checkTrial() {
        logger.info("[TRIAL-CHECK] بدء التحقق من النسخة التجريبية للإصدار: " + APP_VERSION);
        
        // Both fingerprint and version must be present; if either is missing, the backup file is
        // tried before reporting that no trial exists.
        String storedFingerprint = prefs.get(FINGERPRINT_KEY, null);
        String storedVersion = prefs.get(VERSION_KEY, null);
        
        // إذا لم تكن البيانات مخزنة - محاولة الاستعادة من النسخة الاحتياطية
        if (storedFingerprint == null || storedVersion == null) {
            // restoreFromBackup writes the backup fields into prefs, so the reads below pick up
            // the restored values.
            if (!restoreFromBackup()) {
                logger.info("[TRIAL-CHECK] لا توجد نسخة تجريبية سابقة لهذا الإصدار");
                return TrialState.NO_TRIAL_STARTED;
            }
            storedFingerprint = prefs.get(FINGERPRINT_KEY, null);
            storedVersion = prefs.get(VERSION_KEY, null);
        }
        
        // فحص إذا كان الإصدار مختلف
        if (!APP_VERSION.equals(storedVersion)) {
            // Any stored version other than APP_VERSION counts as no trial, so startTrial will
            // overwrite it.
            logger.info("[TRIAL-CHECK] إصدار مختلف - يتطلب بدء تجربة جديدة");
            return TrialState.NO_TRIAL_STARTED;
        }
        
        // فحص توقيع البيانات
        if (!isDataIntegrityValid()) {
            logger.error("[TRIAL-CHECK] ❌ تم اكتشاف تلاعب في البيانات!");
            return TrialState.TAMPER_DETECTED;
        }
        
        // التحقق من تطابق بصمة الجهاز
        String currentFingerprint = DeviceFingerprint.generate();
        // createChecksum already hashes the current fingerprint, so a changed machine can also
        // fail the integrity check above; both paths give TAMPER_DETECTED.
        if (!currentFingerprint.equals(storedFingerprint)) {
            logger.error("[TRIAL-CHECK] ❌ بصمة الجهاز غير متطابقة!");
            return TrialState.TAMPER_DETECTED;
        }
        
        // الحصول على الوقت الموثوق
        long trustedTime = TrustedTime.getCurrentTime();
        long firstLaunch = prefs.getLong(FIRST_LAUNCH_KEY, 0);
        long lastCheck = prefs.getLong(LAST_CHECK_KEY, 0);
        long lastOnlineCheck = prefs.getLong(LAST_ONLINE_CHECK_KEY, 0);
        
        // ★★★ معالجة فشل الاتصال بالإنترنت
        if (trustedTime == -1) {
            logger.info("[TRIAL-CHECK] ⚠️ فشل الاتصال بخوادم الوقت");
            // -1 is the failure value from TrustedTime; the offline path uses the system clock
            // only within the grace window.
            return handleConnectionError(firstLaunch, lastCheck, lastOnlineCheck);
        }
        
        // ★★★ الاتصال الناجح - تحديث وقت آخر اتصال ناجح
        prefs.putLong(LAST_ONLINE_CHECK_KEY, trustedTime);
        // Like the line above, this runs before the rollback and expiry checks, so a successful
        // lookup resets the offline window even when the result is not TRIAL_VALID.
        prefs.putInt(OFFLINE_DAYS_KEY, 0); // إعادة تعيين أيام عدم الاتصال
        
        // كشف التلاعب بالوقت (إرجاع الساعة للوراء)
        if (trustedTime < lastCheck - 60000) { // سماح بدقيقة للفروقات البسيطة
            // The 60000 ms margin allows one minute of clock difference, e.g. a lastCheck of
            // 10:00:00 accepts trusted times down to 09:59:00.
            logger.error("[TRIAL-CHECK] ❌ تم اكتشاف تلاعب بالوقت!");
            return TrialState.TAMPER_DETECTED;
        }
        
        // حساب الوقت المتبقي
        long elapsedTime = trustedTime - firstLaunch;
        
        // The comparison is strictly greater, so at exactly 604800000 ms (7 days) the trial is
        // still valid.
        if (elapsedTime > TRIAL_PERIOD_MS) {
            // The expiry and tamper returns leave LAST_CHECK as it was; only a valid result
            // advances it and rewrites the signature, checksum and backup.
            logger.info("[TRIAL-CHECK] ⏰ انتهت النسخة التجريبية");
            return TrialState.TRIAL_EXPIRED;
        }
        
        // تحديث وقت آخر تحقق
        updateLastCheckTime(trustedTime);
        
        long remaining = TRIAL_PERIOD_MS - elapsedTime;
        logger.info("[TRIAL-CHECK] ✅ النسخة التجريبية سارية - متبقي: " + formatTime(remaining));
        
        return TrialState.TRIAL_VALID;
    }
    
    /**
     * بدء نسخة تجريبية جديدة
     */
    public boolean startTrial() {
        logger.info("[TRIAL-START] بدء نسخة تجريبية جديدة للإصدار: " + APP_VERSION);
        
        // الحصول على الوقت الموثوق
        long trustedTime = TrustedTime.getCurrentTime();
        
        // Unlike checkTrial, starting without a connection is allowed and falls back to the local
        // clock.
        if (trustedTime == -1) {
            logger.info("[TRIAL-START] ⚠️ استخدام وقت النظام المحلي");
            trustedTime = System.currentTimeMillis();
        }
        
        // حفظ البيانات
        String fingerprint = DeviceFingerprint.generate();
        // All keys are written before updateSignature and updateChecksum because both hash the
        // stored values.
        prefs.put(FINGERPRINT_KEY, fingerprint);
        prefs.put(VERSION_KEY, APP_VERSION);
        prefs.putLong(FIRST_LAUNCH_KEY, trustedTime);
        prefs.putLong(LAST_CHECK_KEY, trustedTime);
        prefs.putLong(LAST_ONLINE_CHECK_KEY, trustedTime); // ★★★ وقت الاتصال الناجح
        prefs.putInt(OFFLINE_DAYS_KEY, 0); // ★★★ صفر أيام بدون اتصال
        
        // إنشاء التوقيع والمجموع
        updateSignature();
        // The backup copies the signature and checksum from prefs, so it must be saved after both
        // are updated.
        updateChecksum(); // ★★★ checksum إضافي
        
        // حفظ نسخة احتياطية
        saveToBackup();
        
        // مسح الكاش لإعادة الفحص
        TrustedTime.clearCache();
        
        logger.info("[TRIAL-START] ✅ تم بدء النسخة التجريبية بنجاح");
        logger.info("[TRIAL-START] مدة التجربة: " + formatTime(TRIAL_PERIOD_MS));
        // This always returns true; backup failures are only logged inside saveToBackup.
        return true;
    }
    
    /**
     * غير مسموح في وضع الإنتاج!
     */
    public void resetTrial() {
        // Only this log line runs; stored data and the backup file are left unchanged.
        logger.error("[TRIAL-RESET] ❌ غير مسموح في وضع الإنتاج!");
    }
    
    /**
     * الحصول على الأيام المتبقية
     */
    public long getDaysRemaining() {
        // Whole days only, e.g. 2 days 23 hours remaining gives 2.
        long[] detailed = getDetailedTimeRemaining();
        return detailed[0];
    }
    
    /**
     * الحصول على الدقائق المتبقية
     */
    public long getMinutesRemaining() {
        long remaining = getRemainingTimeMs();
        if (remaining <= 0) return 0;
        // Truncated, e.g. 90500 ms gives 1 minute.
        return remaining / (60 * 1000);
    }
    
    /**
     * الحصول على الثواني المتبقية
     */
    public long getSecondsRemaining() {
        long remaining = getRemainingTimeMs();
        if (remaining <= 0) return 0;
        return remaining / 1000;
    }
    
    /**
     * الحصول على الوقت المتبقي بالتفصيل: [أيام, ساعات, دقائق]
     */
    public long[] getDetailedTimeRemaining() {
        long remaining = getRemainingTimeMs();
        if (remaining <= 0) {
            return new long[]{0, 0, 0};
        }
        
        // 86400000 ms per day fits in an int, so this arithmetic does not overflow. For example,
        // 90061000 ms gives {1, 1, 1}.
        long days = remaining / (24 * 60 * 60 * 1000);
        long hours = (remaining % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000);
        long minutes = (remaining % (60 * 60 * 1000)) / (60 * 1000);
        
        return new long[]{days, hours, minutes};
    }
    
    /**
     * هل البرنامج في وضع الاختبار؟
     */
    public static boolean isTestMode() {
        return TEST_MODE;
    }
    
    /**
     * الحصول على رقم الإصدار الحالي
     */
    public static String getAppVersion() {
        return APP_VERSION;
    }
    
    /**
     * الحصول على الوقت المتبقي بالمللي ثانية
     */
    private long getRemainingTimeMs() {
        long firstLaunch = prefs.getLong(FIRST_LAUNCH_KEY, 0);
        // A value of 0 means no trial was started, so callers see no time left.
        if (firstLaunch == 0) return 0;
        
        // This falls back to the system clock and skips the integrity, fingerprint and rollback
        // checks, so it can disagree with checkTrial. Each call may start a lookup once the
        // 5-minute cache has expired.
        long now = TrustedTime.getCurrentTime();
        if (now == -1) now = System.currentTimeMillis();
        
        long elapsed = now - firstLaunch;
        return Math.max(0, TRIAL_PERIOD_MS - elapsed);
    }
    
    /**
     * ★★★ معالجة خطأ الاتصال - السماح بالتشغيل إذا لم تتخطى 3 أيام بدون إنترنت
     */
    private TrialState handleConnectionError(long firstLaunch, long lastCheck, long lastOnlineCheck) {
        // إذا لم يتم تسجيل أول تشغيل (أول مرة تشغيل بدون إنترنت) - يتطلب اتصال
        if (firstLaunch == 0) {
            logger.info("[TRIAL-OFFLINE] ❌ لا يمكن بدء تجربة جديدة بدون إنترنت");
            return TrialState.CONNECTION_ERROR;
        }
        
        // Offline, only the local clock is available. The grace period measured from the last
        // successful lookup limits how long it is relied on.
        long systemTime = System.currentTimeMillis();
        long elapsedFromStart = systemTime - firstLaunch;
        // For example, a last successful lookup 2 days 5 hours ago leaves 19 hours of grace.
        // Beyond 259200000 ms the result is CONNECTION_ERROR.
        long elapsedFromLastOnline = systemTime - lastOnlineCheck;
        
        // إذا انتهت التجربة
        if (elapsedFromStart > TRIAL_PERIOD_MS) {
            // Expiry is checked before the grace period, so an expired trial reports TRIAL_EXPIRED
            // rather than CONNECTION_ERROR.
            logger.info("[TRIAL-OFFLINE] ⏰ انتهت النسخة التجريبية");
            return TrialState.TRIAL_EXPIRED;
        }
        
        // ★★★ التحقق من أيام السماح بدون إنترنت
        if (lastOnlineCheck > 0) {
            // إذا تخطى 3 أيام بدون اتصال ناجح - يرفض
            if (elapsedFromLastOnline > OFFLINE_GRACE_PERIOD_MS) {
                long gracePeriodDays = OFFLINE_GRACE_PERIOD_MS / (24 * 60 * 60 * 1000);
                logger.info("[TRIAL-OFFLINE] ❌ انتهت فترة السماح بدون إنترنت (" + 
                    gracePeriodDays + " أيام" + ")");
                logger.info("[TRIAL-OFFLINE] آخر اتصال ناجح منذ: " + formatTime(elapsedFromLastOnline));
                return TrialState.CONNECTION_ERROR;
            }
            
            // ★★★ ضمن فترة السماح - يُسمح بالتشغيل
            long remainingOfflineDays = (OFFLINE_GRACE_PERIOD_MS - elapsedFromLastOnline);
            logger.info("[TRIAL-OFFLINE] ✅ ضمن فترة السماح - متبقي: " + formatTime(remainingOfflineDays));
            
            // فحص كشف تلاعب
            if (systemTime < lastCheck - 60000) {
                // This uses the same one-minute rollback margin as checkTrial, but against the
                // system clock.
                logger.error("[TRIAL-OFFLINE] ❌ تم اكتشاف تلاعب بالوقت!");
                return TrialState.TAMPER_DETECTED;
            }
            
            // تحديث آخر تحقق محلياً (بدون تحديث آخر اتصال ناجح)
            updateLastCheckTime(systemTime);
            // updateLastCheckTime leaves LAST_ONLINE_CHECK unchanged, so the grace period keeps
            // counting from the last successful lookup.
            return TrialState.TRIAL_VALID;
        }
        
        // حالة نادرة: لا يوجد سجل لآخر اتصال ناجح
        logger.info("[TRIAL-OFFLINE] ❌ يتطلب اتصال بالإنترنت للتحقق");
        // Reached when no positive last-online time is stored.
        return TrialState.CONNECTION_ERROR;
    }
    
    /**
     * تحديث وقت آخر تحقق
     */
    private void updateLastCheckTime(long time) {
        // LAST_CHECK is covered by the signature, so the signature, checksum and backup are
        // refreshed right after it to keep the next integrity check matching.
        prefs.putLong(LAST_CHECK_KEY, time);
        updateSignature(); // إعادة التوقيع
        updateChecksum();  // إعادة الـ checksum
        saveToBackup();
    }
    
    // ==================== حماية من التلاعب ====================
    
    /**
     * إنشاء توقيع للبيانات
     */
    private String createSignature() {
        try {
            // The fields are joined with no separators. Changing their list or order makes every
            // stored signature fail, which reads as TAMPER_DETECTED. LAST_ONLINE_CHECK and
            // OFFLINE_DAYS are not included.
            String data = prefs.getLong(FIRST_LAUNCH_KEY, 0) + 
                         prefs.get(FINGERPRINT_KEY, "") + 
                         prefs.getLong(LAST_CHECK_KEY, 0) +
                         prefs.get(VERSION_KEY, "") +
                         SECRET_SALT;
            
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(hash);
        } catch (Exception e) {
            // isSignatureValid never accepts "", so a digest failure reads as tamper. Every Java
            // platform is required to provide SHA-256.
            return "";
        }
    }
    
    /**
     * تحديث التوقيع
     */
    private void updateSignature() {
        prefs.put(SIGNATURE_KEY, createSignature());
    }
    
    /**
     * التحقق من صحة التوقيع
     */
    private boolean isSignatureValid() {
        String stored = prefs.get(SIGNATURE_KEY, "");
        String calculated = createSignature();
        // An empty stored value is rejected, so a missing key fails even when the calculated value
        // is also "".
        return stored.equals(calculated) && !stored.isEmpty();
    }
    
    /**
     * ★★★ إنشاء checksum إضافي باستخدام MD5
     */
    private String createChecksum() {
        try {
            // This uses the live fingerprint, not the stored one. Changing the format makes all
            // existing checksums fail.
            String data = APP_VERSION + "|" + DeviceFingerprint.generate() + "|" + 
                         prefs.getLong(FIRST_LAUNCH_KEY, 0) + "|CHECKSUM_SALT_PLACEHOLDER";
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(hash);
        } catch (Exception e) {
            return "";
        }
    }
    
    /**
     * ★★★ تحديث الـ checksum
     */
    private void updateChecksum() {
        prefs.put(CHECKSUM_KEY, createChecksum());
    }
    
    /**
     * ★★★ التحقق من صحة الـ checksum
     */
    private boolean isChecksumValid() {
        String stored = prefs.get(CHECKSUM_KEY, "");
        String calculated = createChecksum();
        return stored.equals(calculated) && !stored.isEmpty();
    }
    
    /**
     * ★★★ التحقق الشامل من صحة البيانات
     */
    private boolean isDataIntegrityValid() {
        // Both must match; if either fails, checkTrial returns TAMPER_DETECTED.
        return isSignatureValid() && isChecksumValid();
    }
    
    // ==================== نسخ احتياطي ====================
    
    private Path getBackupFilePath() {
        String userHome = System.getProperty("user.home");
        return Paths.get(userHome, ".almohamy", BACKUP_FILENAME);
    }
    
    /**
     * حفظ نسخة احتياطية مشفرة
     */
    private void saveToBackup() {
        try {
            Path backupPath = getBackupFilePath();
            Files.createDirectories(backupPath.getParent());
            
            // The field order must match the indexes read in restoreFromBackup: 0 to 5 are
            // required, and 6 and 7 are optional.
            String data = String.format("%d|%s|%d|%s|%s|%s|%d|%d",
                prefs.getLong(FIRST_LAUNCH_KEY, 0),
                prefs.get(FINGERPRINT_KEY, ""),
                prefs.getLong(LAST_CHECK_KEY, 0),
                prefs.get(VERSION_KEY, ""),
                prefs.get(SIGNATURE_KEY, ""),
                prefs.get(CHECKSUM_KEY, ""),
                prefs.getLong(LAST_ONLINE_CHECK_KEY, 0), // ★★★ آخر اتصال ناجح
                prefs.getInt(OFFLINE_DAYS_KEY, 0)        // ★★★ عدد الأيام بدون اتصال
            );
            
            byte[] encrypted = encrypt(data);
            Files.write(backupPath, encrypted);
            
            // إخفاء الملف (Windows)
            if (System.getProperty("os.name").toLowerCase().contains("win")) {
                // The dos:hidden attribute needs the DOS attribute view, which is only available
                // on Windows file systems; elsewhere setAttribute would throw.
                Files.setAttribute(backupPath, "dos:hidden", true);
            }
        } catch (Exception e) {
            // Failures are logged and swallowed; prefs stay the primary store.
            logger.error("[TRIAL-BACKUP] خطأ في الحفظ: " + e.getMessage());
        }
    }
    
    /**
     * استعادة من النسخة الاحتياطية
     */
    private boolean restoreFromBackup() {
        try {
            Path backupPath = getBackupFilePath();
            if (!Files.exists(backupPath)) return false;
            
            byte[] encrypted = Files.readAllBytes(backupPath);
            String data = decrypt(encrypted);
            
            String[] parts = data.split("\\|");
            // Fewer than six fields counts as no backup. A file with six or seven fields restores
            // without changing the last-online values already in prefs.
            if (parts.length < 6) return false;
            
            prefs.putLong(FIRST_LAUNCH_KEY, Long.parseLong(parts[0]));
            prefs.put(FINGERPRINT_KEY, parts[1]);
            prefs.putLong(LAST_CHECK_KEY, Long.parseLong(parts[2]));
            prefs.put(VERSION_KEY, parts[3]);
            prefs.put(SIGNATURE_KEY, parts[4]);
            prefs.put(CHECKSUM_KEY, parts[5]);
            
            // ★★★ استعادة بيانات الاتصال إن وُجدت
            if (parts.length >= 8) {
                // These fields are parsed only when present, so six-field files still restore.
                prefs.putLong(LAST_ONLINE_CHECK_KEY, Long.parseLong(parts[6]));
                prefs.putInt(OFFLINE_DAYS_KEY, Integer.parseInt(parts[7]));
            }
            
            logger.info("[TRIAL-BACKUP] ✅ تم استعادة البيانات من النسخة الاحتياطية");
            return true;
        } catch (Exception e) {
            // A decrypt or number-parse failure lands here, and checkTrial then reports
            // NO_TRIAL_STARTED.
            logger.error("[TRIAL-BACKUP] خطأ في الاستعادة: " + e.getMessage());
            return false;
        }
    }
    
    // ==================== تشفير ====================
    
    private byte[] encrypt(String data) throws Exception {
        // cipher.init accepts only keys of 16, 24 or 32 bytes, counted as the UTF-8 bytes of
        // ENCRYPTION_KEY.
        SecretKeySpec key = new SecretKeySpec(ENCRYPTION_KEY.getBytes(StandardCharsets.UTF_8), "AES");
        // Plain "AES" uses the provider's default mode and padding. encrypt and decrypt must use
        // the same transformation, or existing backups will not decrypt.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }
    
    private String decrypt(byte[] encrypted) throws Exception {
        SecretKeySpec key = new SecretKeySpec(ENCRYPTION_KEY.getBytes(StandardCharsets.UTF_8), "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    }
    
    // ==================== مساعدة ====================
    
    private String formatTime(long ms) {
        // Non-positive input gives "0". Only the two largest units are shown, e.g. 93784000 ms
        // gives 1 day and 2 hours.
        if (ms <= 0) return "0";
        
        long seconds = ms / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        
        if (days > 0) {
            return days + " يوم و " + (hours % 24) + " ساعة";
        } else if (hours > 0) {
            return hours + " ساعة و " + (minutes % 60) + " دقيقة";
        } else if (minutes > 0) {
            return minutes + " دقيقة و " + (seconds % 60) + " ثانية";
        } else {
            return seconds + " ثانية";
        }
    }
}
