/*
 * Resolves the office logos for two slots, horizontal for the header and vertical for the cover
 * page, as file paths, raw bytes or Base64 text. A lookup first uses the path stored in
 * AppSettings when it reports a custom logo, then a fixed-name copy under AppPaths.LOGOS_DIR. If
 * both fail, byte and Base64 lookups fall back to the bundled classpath image, while path lookups
 * return null. Saving copies the user's file into LOGOS_DIR and stores the copy's absolute path in
 * AppSettings. Resetting clears that setting and deletes the copy. The class keeps no state of its
 * own: everything lives in AppSettings and on disk.
 */
package com.example.demo.utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * مدير شعار المكتب — يعمل مع {@link AppSettings} ونظام الملفات مباشرة.
 *
 * <p>الشعار الأفقي (للرأس) + الشعار العمودي (لصفحة الغلاف).
 * يوفر مسارات مطلقة + Base64 + bytes.
 *
 * <p>الشعار الأصلي يبقى يُقرأ كـ classpath افتراضي
 * {@code /com/example/demo/icons/logoransparent.png} كخلفية افتراضية.
 *
 * @see AppSettings
 */
public final class LogoManager {

    private static final Logger logger = LoggerFactory.getLogger(LogoManager.class);

    /** مسار الشعار الافتراضي في الموارد (logoransparent.png) */
    private static final String DEFAULT_LOGO_RESOURCE = "/com/example/demo/icons/logoransparent.png";

    /** أسماء الملفات الجديدة عند النسخ */
    private static final String HORIZONTAL_FILE = "logo-horizontal.png";
    private static final String VERTICAL_FILE   = "logo-vertical.png";

    private LogoManager() {}

    // ================================================================
    // مسارات الملفات
    // ================================================================

    /** الشعار الأفقي (للرأس) — يُفضَّل من الإعدادات، ثم logo-horizontal.png، null إن لم يوجد */
    public static String getHorizontalLogoPath() {
        // The stored custom path is returned as is, without checking that the file still exists.
        // The existence check below applies only to the copied file.
        if (AppSettings.hasCustomHorizontalLogo()) {
            return AppSettings.getLogoHorizontalPath();
        }
        Path copied = AppPaths.LOGOS_DIR.resolve(HORIZONTAL_FILE);
        if (Files.exists(copied)) return copied.toString();
        return null;
    }

    /** الشعار العمودي (لصفحة الغلاف) — يُفضَّل من الإعدادات، ثم logo-vertical.png، null إن لم يوجد */
    public static String getVerticalLogoPath() {
        if (AppSettings.hasCustomVerticalLogo()) {
            return AppSettings.getLogoVerticalPath();
        }
        Path copied = AppPaths.LOGOS_DIR.resolve(VERTICAL_FILE);
        if (Files.exists(copied)) return copied.toString();
        return null;
    }

    // ================================================================
    // Base64
    // ================================================================

    /** الشعار الأفقي كـ Base64 */
    public static String getHorizontalLogoBase64() {
        // The path is computed again here, separately from the bytes. So the Base64 text comes
        // from whichever source the bytes lookup picked, including the bundled default when no
        // path exists.
        return encodeToBase64(getHorizontalLogoBytes(), getHorizontalLogoPath());
    }

    /** الشعار العمودي كـ Base64 */
    public static String getVerticalLogoBase64() {
        return encodeToBase64(getVerticalLogoBytes(), getVerticalLogoPath());
    }

    private static String encodeToBase64(byte[] bytes, String customPath) {
        // Bytes are null only when every source failed. The bundled image is then tried once more,
        // and if it is also missing the result is an empty string, never null.
        if (bytes != null) {
            return java.util.Base64.getEncoder().encodeToString(bytes);
        }
        byte[] defaultBytes = loadDefaultLogoBytes();
        if (defaultBytes != null) {
            return java.util.Base64.getEncoder().encodeToString(defaultBytes);
        }
        return "";
    }

    // ================================================================
    // Bytes
    // ================================================================

    /** الشعار الأفقي كـ byte[] */
    public static byte[] getHorizontalLogoBytes() {
        // Sources are tried in order: custom setting, then copied file, then bundled default. A
        // custom file that cannot be read makes readFileBytes return null, so the next source is
        // tried instead of failing.
        if (AppSettings.hasCustomHorizontalLogo()) {
            byte[] bytes = readFileBytes(AppSettings.getLogoHorizontalPath());
            if (bytes != null) return bytes;
        }
        Path copied = AppPaths.LOGOS_DIR.resolve(HORIZONTAL_FILE);
        if (Files.exists(copied)) {
            byte[] bytes = readFileBytes(copied.toString());
            if (bytes != null) return bytes;
        }
        return loadDefaultLogoBytes();
    }

    /** الشعار العمودي كـ byte[] */
    public static byte[] getVerticalLogoBytes() {
        if (AppSettings.hasCustomVerticalLogo()) {
            byte[] bytes = readFileBytes(AppSettings.getLogoVerticalPath());
            if (bytes != null) return bytes;
        }
        Path copied = AppPaths.LOGOS_DIR.resolve(VERTICAL_FILE);
        if (Files.exists(copied)) {
            byte[] bytes = readFileBytes(copied.toString());
            if (bytes != null) return bytes;
        }
        return loadDefaultLogoBytes();
    }

    /** يُحمّل الشعار الأفتراضي من resources كـ bytes */
    public static byte[] loadDefaultLogoBytes() {
        // getResourceAsStream gives null when the image is not on the classpath, and the method
        // then returns null. Read errors are logged as a warning and also give null.
        try (InputStream is = LogoManager.class.getResourceAsStream(DEFAULT_LOGO_RESOURCE)) {
            if (is != null) return is.readAllBytes();
        } catch (IOException e) {
            logger.warn("تعذّر تحميل الشعار الافتراضي: {}", e.getMessage());
        }
        return null;
    }

    /** Base64 الشعار الافتراضي */
    public static String getDefaultLogoBase64() {
        byte[] bytes = loadDefaultLogoBytes();
        // Like encodeToBase64, a missing default gives an empty string rather than null.
        return bytes != null ? Base64.getEncoder().encodeToString(bytes) : "";
    }

    // ================================================================
    // حفظ تحديثات من المستخدم
    // ================================================================

    /** يحفظ ملفاً جديداً كشعار أفقي (للرأس). */
    public static String saveHorizontalLogo(File sourceFile) throws IOException {
        return saveLogo(sourceFile, HORIZONTAL_FILE, true);
    }

    /** يحفظ ملفاً جديداً كشعار عمودي (صفحة الغلاف). */
    public static String saveVerticalLogo(File sourceFile) throws IOException {
        return saveLogo(sourceFile, VERTICAL_FILE, false);
    }

    private static String saveLogo(File sourceFile, String targetName, boolean isHorizontal)
            throws IOException {
        // The folder is created first, or left as it is when it already exists, so the copy below
        // has a target directory.
        Files.createDirectories(AppPaths.LOGOS_DIR);
        Path target = AppPaths.LOGOS_DIR.resolve(targetName);
        // REPLACE_EXISTING overwrites the previous copy, so each slot keeps at most one file. If
        // the copy throws, the settings below are not touched and the IOException reaches the
        // caller.
        Files.copy(sourceFile.toPath(), target,
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);

        // The setting points at the copy inside LOGOS_DIR, not at the source file. Later changes
        // to the source therefore do not reach the saved logo.
        String absPath = target.toAbsolutePath().toString();
        if (isHorizontal) {
            AppSettings.setLogoHorizontalPath(absPath);
        } else {
            AppSettings.setLogoVerticalPath(absPath);
        }
        logger.info("تم حفظ الشعار {}: {}",
                isHorizontal ? "الأفقي" : "العمودي", absPath);
        return absPath;
    }

    /** يحذف الشعار الأفقي (يعود للافتراضي). */
    public static void resetHorizontalLogo() {
        // The setting is cleared before the deletion, so it is reset even if deleting fails. A
        // deletion error is logged at debug level and not rethrown, and a file that is already
        // absent causes no error.
        AppSettings.setLogoHorizontalPath("");
        try { Files.deleteIfExists(AppPaths.LOGOS_DIR.resolve(HORIZONTAL_FILE)); }
        catch (IOException e) { logger.debug("لم يتم حذف ملف الشعار الأفقي: {}", e.getMessage()); }
    }

    /** يحذف الشعار العمودي (يعود للافتراضي). */
    public static void resetVerticalLogo() {
        AppSettings.setLogoVerticalPath("");
        try { Files.deleteIfExists(AppPaths.LOGOS_DIR.resolve(VERTICAL_FILE)); }
        catch (IOException e) { logger.debug("لم يتم حذف ملف الشعار العمودي: {}", e.getMessage()); }
    }

    /** يحذف كلا الشعارين. */
    public static void resetAllLogos() {
        resetHorizontalLogo();
        resetVerticalLogo();
    }

    // ================================================================
    // Helpers
    // ================================================================
    private static byte[] readFileBytes(String path) {
        try {
            // Only IOException is caught. It is logged with the path and turned into null so
            // callers can move on to the next source.
            return Files.readAllBytes(Path.of(path));
        } catch (IOException e) {
            logger.warn("تعذّر قراءة ملف الشعار {}: {}", path, e.getMessage());
            return null;
        }
    }
}
