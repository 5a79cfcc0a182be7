/*
 * Checks a Lawsuit, its Client and its Litigant list, and collects every problem found into one
 * ValidationResult, sorting each into an error or a warning. validateLawsuit is the entry point.
 * It runs six private checks in a fixed order, and each one appends to the same result object, so
 * messages appear in that order. Regex patterns and length limits are shared static constants, and
 * the class keeps no instance state. The public helpers give standalone boolean checks and text
 * clean-up that reuse the same patterns and the same blank test.
 */
package com.example.demo.utilities;

import com.example.demo.model.Client;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.Litigant;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * All members are static, so the class is used without an instance; the compiled Pattern objects
 * are immutable and can be shared across threads.
 */
public class LawsuitValidator {

    // أنماط التعبيرات النمطية للتحقق
    private static final Pattern PHONE_PATTERN = Pattern.compile("^[0-9+\\-\\s()]{7,20}$");
    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    /**
     * Digits, optionally followed by one slash and more digits: "123" and "123/2024" match, while
     * "123/" and "1/2/3" fail.
     */
    private static final Pattern CASE_NUMBER_PATTERN = Pattern.compile("^[0-9]+(/[0-9]+)?$");
    /**
     * Digits only, 10 to 14 of them, so separators such as hyphens or spaces make an ID fail.
     */
    private static final Pattern NATIONAL_ID_PATTERN = Pattern.compile("^[0-9]{10,14}$");

    // حدود طول النصوص
    private static final int MIN_NAME_LENGTH = 2;
    /**
     * The name limits are applied to the trimmed names of both the client and the litigants.
     */
    private static final int MAX_NAME_LENGTH = 100;
    /**
     * The subject limits are compared against the trimmed subject.
     */
    private static final int MIN_SUBJECT_LENGTH = 5;
    private static final int MAX_SUBJECT_LENGTH = 500;
    /**
     * The address limit is compared against the untrimmed length.
     */
    private static final int MAX_ADDRESS_LENGTH = 200;

    /**
     * التحقق الشامل من بيانات الدعوى
     */
    public static ValidationResult validateLawsuit(Lawsuit lawsuit) {
        // One result object is passed through every check, and each check appends to it.
        ValidationResult result = new ValidationResult();

        // A null lawsuit yields exactly one error, and none of the later checks run.
        if (lawsuit == null) {
            result.addError("الدعوى لا يمكن أن تكون null");
            return result;
        }

        // التحقق من البيانات الأساسية
        validateBasicLawsuitInfo(lawsuit, result);

        // التحقق من بيانات الموكل
        validateClient(lawsuit.getClient(), result);

        // التحقق من الخصوم
        validateLitigants(lawsuit.getLitigants(), result);

        // التحقق من الأدوار
        validateRoles(lawsuit, result);

        // التحقق من التواريخ
        validateDates(lawsuit, result);

        // التحقق من الأرقام
        validateNumbers(lawsuit, result);

        // The result may hold errors and warnings together; callers decide which ones block the
        // lawsuit.
        return result;
    }

    /**
     * التحقق من البيانات الأساسية للدعوى
     */
    private static void validateBasicLawsuitInfo(Lawsuit lawsuit, ValidationResult result) {
        // نوع الدعوى (مطلوب)
        if (isEmptyString(lawsuit.getCaseType())) {
            result.addError("نوع الدعوى مطلوب");
        } else if (lawsuit.getCaseType().length() > 100) {
            // This length is measured on the raw string, so surrounding spaces count, unlike the
            // subject, which is trimmed first.
            result.addError("نوع الدعوى طويل جداً (الحد الأقصى 100 حرف)");
        }

        // موضوع الدعوى (مطلوب)
        if (isEmptyString(lawsuit.getCaseSubject())) {
            result.addError("موضوع الدعوى مطلوب");
        } else {
            // Trimming first means padding does not count: "  abc  " has 3 characters, which is
            // below 5, so it produces the too-short error.
            String subject = lawsuit.getCaseSubject().trim();
            if (subject.length() < MIN_SUBJECT_LENGTH) {
                result.addError("موضوع الدعوى قصير جداً (الحد الأدنى " + MIN_SUBJECT_LENGTH + " أحرف)");
            } else if (subject.length() > MAX_SUBJECT_LENGTH) {
                result.addError("موضوع الدعوى طويل جداً (الحد الأقصى " + MAX_SUBJECT_LENGTH + " حرف)");
            }
        }

        // اسم المحكمة (مطلوب)
        if (isEmptyString(lawsuit.getCourtName())) {
            result.addError("اسم المحكمة مطلوب");
        } else if (lawsuit.getCourtName().length() > 100) {
            result.addError("اسم المحكمة طويل جداً (الحد الأقصى 100 حرف)");
        }

        // الحقول الاختيارية مع التحقق من الطول
        validateOptionalField(lawsuit.getCircuitName(), "النيابة", 100, result);
        // Blank optional fields pass; a non-blank value longer than 100 raw characters adds an
        // error naming the field.
        validateOptionalField(lawsuit.getJudgeName(), "اسم القاضي", 100, result);
        validateOptionalField(lawsuit.getLawyerName(), "اسم المحامي", 100, result);
        validateOptionalField(lawsuit.getClassification(), "التصنيف", 100, result);
        validateOptionalField(lawsuit.getLitigationDegree(), "درجة التقاضي", 100, result);
        validateOptionalField(lawsuit.getAuthority(), "السلطة", 100, result);
        validateOptionalField(lawsuit.getAuthorityName(), "اسم السلطة", 100, result);
    }

    /**
     * التحقق من بيانات الموكل
     */
    private static void validateClient(Client client, ValidationResult result) {
        // A null client adds one error and skips all client field checks.
        if (client == null) {
            result.addError("الموكل مطلوب");
            return;
        }

        // اسم الموكل (مطلوب)
        if (isEmptyString(client.getName())) {
            result.addError("اسم الموكل مطلوب");
        } else {
            // A trimmed name such as "A" has length 1, which is below MIN_NAME_LENGTH of 2, so it
            // is rejected.
            String name = client.getName().trim();
            if (name.length() < MIN_NAME_LENGTH) {
                result.addError("اسم الموكل قصير جداً (الحد الأدنى " + MIN_NAME_LENGTH + " أحرف)");
            } else if (name.length() > MAX_NAME_LENGTH) {
                result.addError("اسم الموكل طويل جداً (الحد الأقصى " + MAX_NAME_LENGTH + " حرف)");
            }
        }

        // رقم هاتف الموكل
        if (isEmptyString(client.getPhone())) {
            // A missing phone is only a warning, but a present one must be 7 to 20 characters of
            // digits, plus, hyphen, whitespace or parentheses; "+1 (555) 123-4567" has 17
            // characters and matches.
            result.addWarning("رقم هاتف الموكل غير محدد");
        } else if (!PHONE_PATTERN.matcher(client.getPhone().trim()).matches()) {
            result.addError("رقم هاتف الموكل غير صحيح");
        }

        // البريد الإلكتروني (اختياري لكن يجب أن يكون صحيحاً إذا تم إدخاله)
        if (!isEmptyString(client.getEmail())) {
            // The email is checked only when entered, and it is trimmed first so surrounding
            // spaces do not cause a failure.
            if (!EMAIL_PATTERN.matcher(client.getEmail().trim()).matches()) {
                result.addError("البريد الإلكتروني للموكل غير صحيح");
            }
        }

        // عنوان الموكل
        if (!isEmptyString(client.getAddress()) && client.getAddress().length() > MAX_ADDRESS_LENGTH) {
            // The address is only length-checked; there is no format rule.
            result.addError("عنوان الموكل طويل جداً (الحد الأقصى " + MAX_ADDRESS_LENGTH + " حرف)");
        }

        // الرقم الوطني
        if (!isEmptyString(client.getNationalId())) {
            // The trimmed ID must match NATIONAL_ID_PATTERN; a blank ID is skipped with no
            // message.
            if (!NATIONAL_ID_PATTERN.matcher(client.getNationalId().trim()).matches()) {
                result.addError("الرقم الوطني للموكل غير صحيح");
            }
        }

        // نوع الموكل
        if (isEmptyString(client.getClientType())) {
            // A missing client type lowers nothing beyond a warning.
            result.addWarning("نوع الموكل غير محدد");
        }
    }

    /**
     * التحقق من الخصوم
     */
    private static void validateLitigants(List<Litigant> litigants, ValidationResult result) {
        // A null or empty list gives a single warning rather than an error.
        if (litigants == null || litigants.isEmpty()) {
            result.addWarning("لا يوجد خصوم مسجلين في الدعوى");
            return;
        }

        for (int i = 0; i < litigants.size(); i++) {
            Litigant litigant = litigants.get(i);
            // The prefix uses a one-based position, so the entry at index 2 is reported as number
            // 3.
            String prefix = "الخصم رقم " + (i + 1) + ": ";

            // A null entry is reported and skipped with continue, so the litigants after it are
            // still checked.
            if (litigant == null) {
                result.addError(prefix + "بيانات الخصم مفقودة");
                continue;
            }

            // اسم الخصم (مطلوب)
            if (isEmptyString(litigant.getName())) {
                result.addError(prefix + "الاسم مطلوب");
            } else {
                String name = litigant.getName().trim();
                if (name.length() < MIN_NAME_LENGTH) {
                    result.addError(prefix + "الاسم قصير جداً");
                } else if (name.length() > MAX_NAME_LENGTH) {
                    result.addError(prefix + "الاسم طويل جداً");
                }
            }

            // رقم هاتف الخصم
            if (isEmptyString(litigant.getPhone())) {
                result.addWarning(prefix + "رقم الهاتف غير محدد");
            } else if (!PHONE_PATTERN.matcher(litigant.getPhone().trim()).matches()) {
                result.addError(prefix + "رقم الهاتف غير صحيح");
            }

            // البريد الإلكتروني
            if (!isEmptyString(litigant.getEmail())) {
                if (!EMAIL_PATTERN.matcher(litigant.getEmail().trim()).matches()) {
                    result.addError(prefix + "البريد الإلكتروني غير صحيح");
                }
            }

            // عنوان الخصم
            validateOptionalField(litigant.getAddress(), prefix + "العنوان", MAX_ADDRESS_LENGTH, result);

            // نوع الخصم
            if (isEmptyString(litigant.getLitigantType())) {
                // The litigant type, like the client type, only produces a warning when it is
                // missing.
                result.addWarning(prefix + "نوع الخصم غير محدد");
            }
        }
    }

    /**
     * التحقق من الأدوار
     */
    private static void validateRoles(Lawsuit lawsuit, ValidationResult result) {
        // التحقق من أدوار الموكلين
        Map<Integer, String> clientRoles = lawsuit.getClientRoles();
        // Null or empty role maps are skipped silently. Only blank role values warn, keys are
        // printed as they are, and message order follows the map's own iteration order.
        if (clientRoles != null && !clientRoles.isEmpty()) {
            for (Map.Entry<Integer, String> entry : clientRoles.entrySet()) {
                if (isEmptyString(entry.getValue())) {
                    result.addWarning("دور الموكل " + entry.getKey() + " غير محدد");
                }
            }
        }

        // التحقق من أدوار الخصوم
        Map<Integer, String> litigantRoles = lawsuit.getLitigantRoles();
        if (litigantRoles != null && !litigantRoles.isEmpty()) {
            for (Map.Entry<Integer, String> entry : litigantRoles.entrySet()) {
                if (isEmptyString(entry.getValue())) {
                    result.addWarning("دور الخصم " + entry.getKey() + " غير محدد");
                }
            }
        }
    }

    /**
     * التحقق من التواريخ
     */
    private static void validateDates(Lawsuit lawsuit, ValidationResult result) {
        // Today is read once from the system clock in the default zone, so both date checks share
        // one reference and their results depend on when validation runs.
        LocalDate today = LocalDate.now();

        // تاريخ تسجيل القضية
        if (lawsuit.getCaseRegistrationDate() != null) {
            LocalDate regDate = lawsuit.getCaseRegistrationDate();

            // التحقق من أن التاريخ ليس في المستقبل البعيد
            if (regDate.isAfter(today.plusDays(30))) {
                // isAfter is strict: a date exactly 30 days ahead passes, while 31 days ahead
                // warns.
                result.addWarning("تاريخ تسجيل القضية في المستقبل البعيد");
            }

            // التحقق من أن التاريخ ليس قديماً جداً (أكثر من 50 سنة)
            if (regDate.isBefore(today.minusYears(50))) {
                // This check is also strict, so a date exactly 50 years back passes and one a day
                // earlier warns.
                result.addWarning("تاريخ تسجيل القضية قديم جداً");
            }
        }

        // سنة القضية
        if (lawsuit.getCaseYear() != null) {
            int currentYear = today.getYear();
            // The null check above guards this unboxing.
            int caseYear = lawsuit.getCaseYear();

            // With current year Y, years up to Y+1 pass and Y+2 warns; Y-50 passes and Y-51 warns.
            if (caseYear > currentYear + 1) {
                result.addWarning("سنة القضية في المستقبل");
            } else if (caseYear < currentYear - 50) {
                result.addWarning("سنة القضية قديمة جداً");
            }
        }
    }

    /**
     * التحقق من الأرقام
     */
    private static void validateNumbers(Lawsuit lawsuit, ValidationResult result) {
        // رقم القضية
        if (!isEmptyString(lawsuit.getCaseNumber())) {
            // The number is trimmed before matching, so " 123/2024 " passes, while "123-2024" adds
            // an error.
            if (!CASE_NUMBER_PATTERN.matcher(lawsuit.getCaseNumber().trim()).matches()) {
                result.addError("تنسيق رقم القضية غير صحيح (مثال: 123 أو 123/2024)");
            }
        }

        // رقم الدائرة
        if (!isEmptyString(lawsuit.getCircuitNumber())) {
            try {
                // parseInt accepts a leading sign, so "+5" gives 5 and "-3" parses and then warns;
                // "1.5" or values beyond int range throw and become errors.
                int circuitNum = Integer.parseInt(lawsuit.getCircuitNumber().trim());
                // A number out of range is only a warning, whereas non-numeric text is an error.
                if (circuitNum <= 0 || circuitNum > 999) {
                    result.addWarning("رقم الدائرة يجب أن يكون بين 1 و 999");
                }
            } catch (NumberFormatException e) {
                result.addError("رقم الدائرة يجب أن يكون رقماً صحيحاً");
            }
        }

        // رقم المكتب
        if (!isEmptyString(lawsuit.getOfficeNumber())) {
            try {
                // The office number follows the same parse and range rules as the circuit number.
                int officeNum = Integer.parseInt(lawsuit.getOfficeNumber().trim());
                if (officeNum <= 0 || officeNum > 999) {
                    result.addWarning("رقم المكتب يجب أن يكون بين 1 و 999");
                }
            } catch (NumberFormatException e) {
                result.addError("رقم المكتب يجب أن يكون رقماً صحيحاً");
            }
        }
    }

    /**
     * التحقق من حقل اختياري مع حد أقصى للطول
     */
    private static void validateOptionalField(String value, String fieldName, int maxLength, ValidationResult result) {
        // fieldName starts the message, which lets callers pass a litigant prefix. The length is
        // measured untrimmed, and blank values always pass.
        if (!isEmptyString(value) && value.length() > maxLength) {
            result.addError(fieldName + " طويل جداً (الحد الأقصى " + maxLength + " حرف)");
        }
    }

    /**
     * التحقق من أن النص فارغ أو null
     */
    private static boolean isEmptyString(String str) {
        // Whitespace-only strings count as empty because trim removes leading and trailing
        // characters up to U+0020.
        return str == null || str.trim().isEmpty();
    }

    /**
     * التحقق من صحة البيانات الأساسية فقط (للاستخدام السريع)
     */
    public static boolean hasValidBasicInfo(Lawsuit lawsuit) {
        // A null lawsuit returns false instead of throwing.
        if (lawsuit == null) return false;

        // This tests presence only, with no length or format rules, so a subject of "abc" passes
        // here although validateLawsuit flags it; the short-circuit && reads the client name only
        // when the client is non-null.
        return !isEmptyString(lawsuit.getCaseType()) &&
                !isEmptyString(lawsuit.getCaseSubject()) &&
                !isEmptyString(lawsuit.getCourtName()) &&
                lawsuit.getClient() != null &&
                !isEmptyString(lawsuit.getClient().getName());
    }

    /**
     * التحقق من صحة رقم الهاتف
     */
    public static boolean isValidPhoneNumber(String phone) {
        // A blank phone returns false; otherwise the trimmed value must match the same phone
        // pattern used in the full validation.
        return !isEmptyString(phone) && PHONE_PATTERN.matcher(phone.trim()).matches();
    }

    /**
     * التحقق من صحة البريد الإلكتروني
     */
    public static boolean isValidEmail(String email) {
        // The email is trimmed before matching, and blank input returns false.
        return !isEmptyString(email) && EMAIL_PATTERN.matcher(email.trim()).matches();
    }

    /**
     * التحقق من صحة الرقم الوطني
     */
    public static boolean isValidNationalId(String nationalId) {
        // The ID is trimmed before matching, and blank input returns false.
        return !isEmptyString(nationalId) && NATIONAL_ID_PATTERN.matcher(nationalId.trim()).matches();
    }

    /**
     * تنظيف وتصحيح رقم الهاتف
     */
    public static String cleanPhoneNumber(String phone) {
        // Blank input gives null rather than an empty string. Whitespace, parentheses and hyphens
        // are removed but the plus is kept, so "+1 (555) 123-4567" becomes "+15551234567"; the
        // output is not revalidated.
        if (isEmptyString(phone)) return null;

        // إزالة المسافات والرموز الزائدة
        return phone.trim().replaceAll("[\\s()\\-]", "");
    }

    /**
     * تنظيف النص
     */
    public static String cleanText(String text) {
        // Blank input gives null. Every run of whitespace collapses to one space after trimming,
        // so "  a \t b  " becomes "a b".
        if (isEmptyString(text)) return null;

        // إزالة المسافات الزائدة
        return text.trim().replaceAll("\\s+", " ");
    }
}
