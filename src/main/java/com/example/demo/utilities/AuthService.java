package com.example.demo.utilities;

import com.example.demo.dao.impl.LawyerDAOImpl;
import com.example.demo.model.Lawyer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * خدمة المصادقة وإدارة الجلسة.
 * توفر تسجيل الدخول وإدارة الصلاحيات.
 */
public class AuthService {

    private static final Logger logger = Logger.getLogger(AuthService.class.getName());

    // الجلسة الحالية
    private static Lawyer currentLawyer = null;
    private static final SecureRandom RANDOM = new SecureRandom();

    // الهاش القديم (SHA-256+salt) يُقرأ فقط للترقية
    private static final int SALT_LENGTH = 32;
    private static final String PBKDF2_PREFIX = "pbkdf2:";
    private static final int PBKDF2_ITERATIONS = 210_000;
    private static final int PBKDF2_KEY_BITS = 256;
    private static final int PBKDF2_SALT_BYTES = 16;

    /** توليد ملح عشوائي (يُستخدم للتوافق مع الهاش القديم فقط — PBKDF2 يولده داخلياً). */
    public static String generateSalt() {
        byte[] salt = new byte[SALT_LENGTH];
        RANDOM.nextBytes(salt);
        return bytesToHex(salt);
    }

    /**
     * هاش SHA-256 + ملح (الصيغة القديمة). يُبقى فقط لقراءة المحامين الموجودين
     * قبل الترقية — لا يُستخدم عند إنشاء كلمة مرور جديدة.
     */
    public static String hashPassword(String password, String salt) {
        if (password == null || salt == null)
            return null;
        try {
            // SHA-256(salt + password)
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt.getBytes(StandardCharsets.UTF_8));
            byte[] hashedBytes = md.digest(password.getBytes(StandardCharsets.UTF_8));
            return bytesToHex(hashedBytes);
        } catch (NoSuchAlgorithmException e) {
            logger.log(Level.SEVERE, "SHA-256 not available", e);
            throw new RuntimeException("SHA-256 algorithm not available", e);
        }
    }

    /** هاش PBKDF2 مبطَّأ؛ الناتج يحمل الخوارزمية وعدد التكرارات والملح. */
    public static String hashPasswordPbkdf2(String password) {
        if (password == null || password.isEmpty())
            throw new IllegalArgumentException("كلمة المرور فارغة");
        byte[] salt = new byte[PBKDF2_SALT_BYTES];
        RANDOM.nextBytes(salt);
        byte[] dk = pbkdf2(password.toCharArray(), salt);
        // Example output shape: "pbkdf2:210000:" followed by 24 Base64 characters for the 16-byte
        // salt, a colon, and 44 characters for the 32-byte key.
        return PBKDF2_PREFIX + PBKDF2_ITERATIONS + ":"
                + Base64.getEncoder().encodeToString(salt) + ":"
                + Base64.getEncoder().encodeToString(dk);
    }

    public static boolean isPbkdf2Hash(String storedHash) {
        return storedHash != null && storedHash.startsWith(PBKDF2_PREFIX);
    }

    /** يتحقق من كلمة مرور مقابل هاش PBKDF2. */
    public static boolean verifyPbkdf2(String password, String storedHash) {
        if (password == null || !isPbkdf2Hash(storedHash))
            return false;
        try {
            // Stored form is pbkdf2:<iterations>:<base64 salt>:<base64 key>, so after splitting,
            // p[1] is the count, p[2] the salt and p[3] the derived key. A malformed string throws
            // here and the catch turns it into false.
            String[] p = storedHash.split(":");
            // The iteration count is read from the stored hash rather than the constant, so hashes
            // made with an older count still verify after PBKDF2_ITERATIONS is raised.
            int iterations = Integer.parseInt(p[1]);
            byte[] salt = Base64.getDecoder().decode(p[2]);
            byte[] expected = Base64.getDecoder().decode(p[3]);
            byte[] actual = pbkdf2(password.toCharArray(), salt, iterations);
            // MessageDigest.isEqual compares in time that does not depend on where the bytes first
            // differ, and a length mismatch yields false.
            return MessageDigest.isEqual(expected, actual);
        } catch (Exception e) {
            logger.warning("فشل التحقق PBKDF2: " + e.getMessage());
            return false;
        }
    }

    private static byte[] pbkdf2(char[] password, byte[] salt) {
        return pbkdf2(password, salt, PBKDF2_ITERATIONS);
    }

    private static byte[] pbkdf2(char[] password, byte[] salt, int iterations) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, PBKDF2_KEY_BITS);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(spec).getEncoded();
        } catch (Exception e) {
            throw new RuntimeException("PBKDF2 غير متاح على هذه المنصة", e);
        }
    }

    /** يرقّي هاش SHA-256 القديم إلى PBKDF2 عند نجاح الدخول عليه. */
    private static void upgradeLegacyHash(Lawyer lawyer, String rawPassword) {
        try {
            lawyer.setPasswordHash(hashPasswordPbkdf2(rawPassword));
            // The salt column is emptied because the legacy path reads it; once the hash carries
            // the prefix, login never looks at this column again.
            lawyer.setPasswordSalt(""); // PBKDF2 يحمل ملحه داخل السلسلة
            LawyerDAOImpl.getInstance().updateLawyer(lawyer);
            logger.info("تمت ترقية تخزين كلمة مرور المحامي إلى PBKDF2: " + lawyer.getUsername());
        } catch (Exception e) {
            logger.warning("تعذر ترقية هاش كلمة المرور (ستُعاد المحاولة في الدخول القادم): " + e.getMessage());
        }
    }

    /** طريقة التحقق القديمة، تستخدم لمحامين لم تتم ترقيتهم بعد. */
    public static boolean verifyPassword(String password, String salt, String expectedHash) {
        if (password == null || salt == null || expectedHash == null)
            return false;
        String actualHash = hashPassword(password, salt);
        return constantTimeEquals(actualHash, expectedHash);
    }

    // مقارنة آمنة (حماية من Timing Attacks)
    private static boolean constantTimeEquals(String a, String b) {
        if (a == null || b == null)
            return false;
        // Unequal lengths return early; only equal-length strings get the full
        // character-by-character scan.
        if (a.length() != b.length())
            return false;
        int result = 0;
        for (int i = 0; i < a.length(); i++) {
            // OR-ing the XOR of every pair accumulates any difference without an early exit, so
            // the loop always covers the whole string.
            result |= a.charAt(i) ^ b.charAt(i);
        }
        return result == 0;
    }

    /**
     * تحويل مصفوفة بايتات إلى سلسلة hex.
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff turns the signed byte into 0..255 so negatives print as two hex
            // digits, e.g. -1 becomes "ff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    // ==================== Session Management ====================

    /**
     * الحصول على المحامي الحالي المسجل دخوله.
     */
    public static Lawyer getCurrentLawyer() {
        return currentLawyer;
    }

    /**
     * تعيين المحامي الحالي (للاستخدام الداخلي والاختبارات).
     */
    public static void setCurrentLawyer(Lawyer lawyer) {
        currentLawyer = lawyer;
        if (lawyer != null) {
            logger.info("Current lawyer set: " + lawyer.getName() + " (role: " + lawyer.getRole() + ")");
        }
    }

    /**
     * التحقق مما إذا كان المحامي الحالي مديراً.
     */
    public static boolean isCurrentAdmin() {
        return currentLawyer != null && currentLawyer.isAdmin();
    }

    /**
     * Logout — clears current session.
     */
    public static void logout() {
        if (currentLawyer != null) {
            logger.info("Lawyer logged out: " + currentLawyer.getName());
        }
        currentLawyer = null;
    }

    // ==================== Authentication ====================

    /**
     * التحقق مما إذا كان يوجد محامي مسجل.
     */
    public static boolean hasAnyLawyer() {
        try {
            return LawyerDAOImpl.getInstance().getAllLawyers().stream().anyMatch(Lawyer::hasCredentials);
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Error checking for existing lawyers", e);
            // A database error reports no lawyers, which callers will see the same as an empty
            // table.
            return false;
        }
    }

    /**
     * تسجيل الدخول باسم المستخدم وكلمة المرور.
     * 
     * @param username اسم المستخدم
     * @param password كلمة المرور
     * @return المحامي إذا نجح تسجيل الدخول، null إذا فشل
     */
    public static Lawyer login(String username, String password) {
        if (username == null || username.trim().isEmpty() || password == null || password.isEmpty()) {
            return null;
        }

        try {
            Lawyer lawyer = LawyerDAOImpl.getInstance().getLawyerByUsername(username.trim());

            if (lawyer == null) {
                logger.warning("Login failed: username not found - " + username);
                return null;
            }

            // التحقق من أن الحساب نشط
            if (!lawyer.isActive()) {
                logger.warning("Login failed: account inactive - " + username);
                return null;
            }

            // التحقق من وجود بيانات اعتماد
            if (!lawyer.hasCredentials()) {
                logger.warning("Login failed: no credentials set - " + username);
                return null;
            }

            // التحقق من كلمة المرور (يدعم الصيغتين: PBKDF2 و SHA-256+ملح القديمة)
            boolean passwordMatch;
            // Which verifier runs is decided only by the "pbkdf2:" prefix on the stored hash, so a
            // legacy hex hash can never start with that prefix.
            if (isPbkdf2Hash(lawyer.getPasswordHash())) {
                passwordMatch = verifyPbkdf2(password, lawyer.getPasswordHash());
            } else {
                passwordMatch = verifyPassword(password, lawyer.getPasswordSalt(), lawyer.getPasswordHash());
            }
            if (!passwordMatch) {
                logger.warning("Login failed: wrong password - " + username);
                return null;
            }

            // مصادقة قديمة نجحت → ترقية الهاش عند الدخول الناجح
            if (!isPbkdf2Hash(lawyer.getPasswordHash())) {
                upgradeLegacyHash(lawyer, password);
            }

            // نجح تسجيل الدخول
            lawyer.setLastLogin(LocalDateTime.now());

            // حفظ وقت آخر دخول في قاعدة البيانات
            updateLastLogin(lawyer.getId());

            setCurrentLawyer(lawyer);
            logger.info("Login successful: " + username + " (" + lawyer.getName() + ")");
            return lawyer;

        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Database error during login", e);
            return null;
        }
    }

    /**
     * تسجيل أول محامي (يصبح Admin تلقائياً).
     * 
     * @param lawyer   بيانات المحامي
     * @param password كلمة المرور الخام
     * @return المحامي المُسجل مع الـ ID الجديد
     * @throws RuntimeException إذا فشل التسجيل
     */
    public static Lawyer registerFirstLawyer(Lawyer lawyer, String password) {
        // Minimum length 4; the PBKDF2 helper separately rejects an empty password.
        if (lawyer == null || password == null || password.length() < 4) {
            throw new IllegalArgumentException("بيانات غير صالحة للتسجيل");
        }

        // تعيين الملح والهاش (PBKDF2 مبطَّأ)
        // نُبقي salt فارغاً؛ PBKDF2 يتضمن الملح داخل سلسلة الهاش
        lawyer.setPasswordSalt("");
        lawyer.setPasswordHash(hashPasswordPbkdf2(password));
        lawyer.setRole("ADMIN");
        lawyer.setActive(true);

        try {
            // إضافة إلى قاعدة البيانات
            int id = LawyerDAOImpl.getInstance().addLawyer(lawyer);
            lawyer.setId(id);
            setCurrentLawyer(lawyer);
            logger.info("First lawyer registered as ADMIN: " + lawyer.getName());
            return lawyer;
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Error registering first lawyer", e);
            throw new RuntimeException("فشل في تسجيل المحامي: " + e.getMessage(), e);
        }
    }

    // ==================== Utility Methods ====================

    /**
     * Persists the last_login timestamp.
     * Called on every successful login.
     */
    private static void updateLastLogin(int lawyerId) {
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(
                     "UPDATE lawyers SET last_login = ? WHERE id = ?")) {
            pstmt.setLong(1, System.currentTimeMillis()); // stored as epoch ms
            pstmt.setInt(2, lawyerId);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Could not update last_login for lawyer " + lawyerId, e);
        }
    }

    /**
     * Utility helper to convert a LocalDateTime in the system time zone to epoch millis.
     */
    public static long localDateTimeToEpochMillis(LocalDateTime ldt) {
        if (ldt == null) return 0L;
        // Interpreted in the JVM default zone, so the same LocalDateTime maps to different millis
        // on machines with different zones; null maps to 0.
        return ldt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
}
