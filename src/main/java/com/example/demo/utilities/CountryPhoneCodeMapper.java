package com.example.demo.utilities;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class to map countries to their phone codes
 */
public class CountryPhoneCodeMapper {
    
    /**
     * Keys are Arabic country names, compared exactly after trimming. Several countries share a
     * code, for example "1" for two entries.
     */
    private static final Map<String, String> COUNTRY_TO_PHONE_CODE = new HashMap<>();
    
    static {
        // Arab Countries
        COUNTRY_TO_PHONE_CODE.put("مصر", "20");
        COUNTRY_TO_PHONE_CODE.put("السعودية", "966");
        COUNTRY_TO_PHONE_CODE.put("الإمارات", "971");
        COUNTRY_TO_PHONE_CODE.put("الكويت", "965");
        COUNTRY_TO_PHONE_CODE.put("قطر", "974");
        COUNTRY_TO_PHONE_CODE.put("البحرين", "973");
        COUNTRY_TO_PHONE_CODE.put("عمان", "968");
        COUNTRY_TO_PHONE_CODE.put("الأردن", "962");
        COUNTRY_TO_PHONE_CODE.put("لبنان", "961");
        COUNTRY_TO_PHONE_CODE.put("سوريا", "963");
        COUNTRY_TO_PHONE_CODE.put("العراق", "964");
        COUNTRY_TO_PHONE_CODE.put("اليمن", "967");
        COUNTRY_TO_PHONE_CODE.put("ليبيا", "218");
        COUNTRY_TO_PHONE_CODE.put("تونس", "216");
        COUNTRY_TO_PHONE_CODE.put("الجزائر", "213");
        COUNTRY_TO_PHONE_CODE.put("المغرب", "212");
        COUNTRY_TO_PHONE_CODE.put("السودان", "249");
        COUNTRY_TO_PHONE_CODE.put("الصومال", "252");
        COUNTRY_TO_PHONE_CODE.put("جيبوتي", "253");
        COUNTRY_TO_PHONE_CODE.put("موريتانيا", "222");
        COUNTRY_TO_PHONE_CODE.put("جزر القمر", "269");
        COUNTRY_TO_PHONE_CODE.put("فلسطين", "970");
        
        // English Speaking Countries
        COUNTRY_TO_PHONE_CODE.put("الولايات المتحدة", "1");
        COUNTRY_TO_PHONE_CODE.put("المملكة المتحدة", "44");
        COUNTRY_TO_PHONE_CODE.put("كندا", "1");
        COUNTRY_TO_PHONE_CODE.put("أستراليا", "61");
        
        // Asian Countries
        COUNTRY_TO_PHONE_CODE.put("اليابان", "81");
        COUNTRY_TO_PHONE_CODE.put("الصين", "86");
        COUNTRY_TO_PHONE_CODE.put("الهند", "91");
        COUNTRY_TO_PHONE_CODE.put("روسيا", "7");
        
        // South American Countries
        COUNTRY_TO_PHONE_CODE.put("البرازيل", "55");
        
        // Other Countries
        COUNTRY_TO_PHONE_CODE.put("تركيا", "90");
        COUNTRY_TO_PHONE_CODE.put("إيران", "98");
        COUNTRY_TO_PHONE_CODE.put("باكستان", "92");
        COUNTRY_TO_PHONE_CODE.put("بنغلاديش", "880");
        COUNTRY_TO_PHONE_CODE.put("إندونيسيا", "62");
        COUNTRY_TO_PHONE_CODE.put("ماليزيا", "60");
        COUNTRY_TO_PHONE_CODE.put("تايلاند", "66");
        COUNTRY_TO_PHONE_CODE.put("سنغافورة", "65");
        COUNTRY_TO_PHONE_CODE.put("الفلبين", "63");
        COUNTRY_TO_PHONE_CODE.put("فيتنام", "84");
        COUNTRY_TO_PHONE_CODE.put("كوريا الجنوبية", "82");
        COUNTRY_TO_PHONE_CODE.put("جنوب أفريقيا", "27");
        COUNTRY_TO_PHONE_CODE.put("نيجيريا", "234");
        COUNTRY_TO_PHONE_CODE.put("كينيا", "254");
        COUNTRY_TO_PHONE_CODE.put("إثيوبيا", "251");
        COUNTRY_TO_PHONE_CODE.put("غانا", "233");
        
        // European Countries
        COUNTRY_TO_PHONE_CODE.put("ألمانيا", "49");
        COUNTRY_TO_PHONE_CODE.put("فرنسا", "33");
        COUNTRY_TO_PHONE_CODE.put("إيطاليا", "39");
        COUNTRY_TO_PHONE_CODE.put("إسبانيا", "34");
        COUNTRY_TO_PHONE_CODE.put("هولندا", "31");
        COUNTRY_TO_PHONE_CODE.put("بلجيكا", "32");
        COUNTRY_TO_PHONE_CODE.put("النمسا", "43");
        COUNTRY_TO_PHONE_CODE.put("اليونان", "30");
        COUNTRY_TO_PHONE_CODE.put("البرتغال", "351");
        COUNTRY_TO_PHONE_CODE.put("السويد", "46");
        COUNTRY_TO_PHONE_CODE.put("النرويج", "47");
        COUNTRY_TO_PHONE_CODE.put("الدنمارك", "45");
        COUNTRY_TO_PHONE_CODE.put("فنلندا", "358");
        COUNTRY_TO_PHONE_CODE.put("بولندا", "48");
        COUNTRY_TO_PHONE_CODE.put("سويسرا", "41");
    }
    
    /**
     * Get phone code for a specific country
     * @param countryName The name of the country in Arabic
     * @return The phone code for the country, or "20" (Egypt) as default
     */
    public static String getPhoneCodeForCountry(String countryName) {
        // Null, empty or whitespace-only input falls back to "20" rather than null, so callers
        // always get a code.
        if (countryName == null || countryName.trim().isEmpty()) {
            return "20"; // Default to Egypt
        }
        
        String phoneCode = COUNTRY_TO_PHONE_CODE.get(countryName.trim());
        // An unknown name also returns "20"; use isCountrySupported to tell this apart from a real
        // match.
        return phoneCode != null ? phoneCode : "20"; // Default to Egypt if not found
    }
    
    /**
     * Check if a country is supported
     * @param countryName The name of the country in Arabic
     * @return true if the country is supported, false otherwise
     */
    public static boolean isCountrySupported(String countryName) {
        // Unlike the lookup method, this has no default: null or an unknown name gives false.
        return countryName != null && COUNTRY_TO_PHONE_CODE.containsKey(countryName.trim());
    }
    
    /**
     * Get all supported countries
     * @return Map of country names to phone codes
     */
    public static Map<String, String> getAllCountryPhoneCodes() {
        // Returns a copy, so changes made by the caller do not affect the shared static map.
        return new HashMap<>(COUNTRY_TO_PHONE_CODE);
    }
}
