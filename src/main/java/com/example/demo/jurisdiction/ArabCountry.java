/*
 * Fixed table of the 22 countries with their official name, short display name, currency name,
 * symbol, ISO 4217 code, decimal places and international dialling code. Each constant passes
 * these seven values to the constructor in that order, and the getters return them unchanged.
 * fromDisplayName turns a stored or user-entered short name back into a constant, so the second
 * argument of each constant is the lookup key used elsewhere, for example when JurisdictionManager
 * resolves the selected country.
 */
package com.example.demo.jurisdiction;

/**
 * الدول الثنتان والعشرون الأعضاء في جامعة الدول العربية مع بيانات العملة الأساسية.
 * يُستخدم {@link #getDisplayName()} مفتاحاً للبحث عن الدولة.
 */
public enum ArabCountry {

    /**
     * Argument order: fullName, displayName, currencyName, currencySymbol, currencyIso,
     * currencyDecimals, phoneCode; the displayName is the one fromDisplayName matches.
     */
    UAE(
        "الإمارات العربية المتحدة",
        "الإمارات",
        "درهم إماراتي",
        "د.إ",
        "AED",
        2,
        "971"
    ),
    SAUDI_ARABIA(
        "المملكة العربية السعودية",
        "السعودية",
        "ريال سعودي",
        "ر.س",
        "SAR",
        2,
        "966"
    ),
    EGYPT(
        "جمهورية مصر العربية",
        "مصر",
        "جنيه مصري",
        "ج.م",
        "EGP",
        2,
        "20"
    ),
    /**
     * Currency decimals here are 3, unlike the 2 used by most entries; the table also holds 0 for
     * several currencies.
     */
    KUWAIT(
        "دولة الكويت",
        "الكويت",
        "دينار كويتي",
        "د.ك",
        "KWD",
        3,
        "965"
    ),
    QATAR(
        "دولة قطر",
        "قطر",
        "ريال قطري",
        "ر.ق",
        "QAR",
        2,
        "974"
    ),
    BAHRAIN(
        "مملكة البحرين",
        "البحرين",
        "دينار بحريني",
        "د.ب",
        "BHD",
        3,
        "973"
    ),
    OMAN(
        "سلطنة عُمان",
        "عُمان",
        "ريال عماني",
        "ر.ع",
        "OMR",
        3,
        "968"
    ),
    MOROCCO(
        "المملكة المغربية",
        "المغرب",
        "درهم مغربي",
        "د.م",
        "MAD",
        2,
        "212"
    ),
    ALGERIA(
        "الجمهورية الجزائرية",
        "الجزائر",
        "دينار جزائري",
        "د.ج",
        "DZD",
        2,
        "213"
    ),
    TUNISIA(
        "الجمهورية التونسية",
        "تونس",
        "دينار تونسي",
        "د.ت",
        "TND",
        3,
        "216"
    ),
    LIBYA(
        "دولة ليبيا",
        "ليبيا",
        "دينار ليبي",
        "د.ل",
        "LYD",
        3,
        "218"
    ),
    SUDAN(
        "جمهورية السودان",
        "السودان",
        "جنيه سوداني",
        "ج.س",
        "SDG",
        2,
        "249"
    ),
    JORDAN(
        "المملكة الأردنية الهاشمية",
        "الأردن",
        "دينار أردني",
        "د.أ",
        "JOD",
        3,
        "962"
    ),
    /**
     * A decimals value of 0 means the currency is handled with no fractional digits.
     */
    IRAQ(
        "جمهورية العراق",
        "العراق",
        "دينار عراقي",
        "د.ع",
        "IQD",
        0,
        "964"
    ),
    LEBANON(
        "الجمهورية اللبنانية",
        "لبنان",
        "ليرة لبنانية",
        "ل.ل",
        "LBP",
        0,
        "961"
    ),
    SYRIA(
        "الجمهورية العربية السورية",
        "سوريا",
        "ليرة سورية",
        "ل.س",
        "SYP",
        0,
        "963"
    ),
    /**
     * The currency code is ILS, so currencyIso values are not unique per country and cannot be
     * used to map a currency back to one country.
     */
    PALESTINE(
        "دولة فلسطين",
        "فلسطين",
        "شيكل",
        "ش.ج",
        "ILS",
        2,
        "970"
    ),
    YEMEN(
        "الجمهورية اليمنية",
        "اليمن",
        "ريال يمني",
        "ر.ي",
        "YER",
        0,
        "967"
    ),
    MAURITANIA(
        "الجمهورية الإسلامية الموريتانية",
        "موريتانيا",
        "أوقية",
        "أ.م",
        "MRU",
        2,
        "222"
    ),
    SOMALIA(
        "جمهورية الصومال",
        "الصومال",
        "شلن صومالي",
        "ش.ص",
        "SOS",
        2,
        "252"
    ),
    DJIBOUTI(
        "جمهورية جيبوتي",
        "جيبوتي",
        "فرنك جيبوتي",
        "ف.ج",
        "DJF",
        0,
        "253"
    ),
    COMOROS(
        "جمهورية جزر القمر",
        "جزر القمر",
        "فرنك قمري",
        "ف.ق",
        "KMF",
        0,
        "269"
    );

    /** الاسم الرسمي الكامل */
    private final String fullName;

    /** الاسم المعروض في النظام */
    private final String displayName;

    /** اسم العملة بالعربية */
    private final String currencyName;

    /** رمز العملة المختصر */
    private final String currencySymbol;

    /** رمز ISO 4217 */
    private final String currencyIso;

    /** عدد الخانات العشرية للعملة */
    private final int currencyDecimals;

    /** رمز الاتصال الدولي */
    private final String phoneCode;

    /**
     * Phone codes are stored as digit strings with no leading plus sign, for example 20 for EGYPT.
     */
    ArabCountry(String fullName, String displayName, String currencyName,
                String currencySymbol, String currencyIso, int currencyDecimals,
                String phoneCode) {
        this.fullName        = fullName;
        this.displayName     = displayName;
        this.currencyName    = currencyName;
        this.currencySymbol  = currencySymbol;
        this.currencyIso     = currencyIso;
        this.currencyDecimals = currencyDecimals;
        this.phoneCode       = phoneCode;
    }

    public String getFullName()        { return fullName; }
    public String getDisplayName()     { return displayName; }
    public String getCurrencyName()    { return currencyName; }
    public String getCurrencySymbol()  { return currencySymbol; }
    public String getCurrencyIso()     { return currencyIso; }
    public int    getCurrencyDecimals(){ return currencyDecimals; }
    public String getPhoneCode()       { return phoneCode; }

    /**
     * البحث عن دولة بالاسم المعروض.
     * يُرجع null إذا لم توجد دولة مطابقة.
     */
    public static ArabCountry fromDisplayName(String name) {
        // Null, empty or whitespace-only input returns null without scanning the table.
        if (name == null || name.trim().isEmpty()) return null;
        // Only surrounding whitespace is removed; the match below is exact and case-sensitive, so
        // an input padded with spaces around EGYPT's short name still returns EGYPT, but its full
        // official name returns null.
        String clean = name.trim();
        // Linear scan over all 22 constants; values() also creates a fresh array on each call.
        for (ArabCountry c : values()) {
            if (c.displayName.equals(clean)) return c;
        }
        return null;
    }
}
