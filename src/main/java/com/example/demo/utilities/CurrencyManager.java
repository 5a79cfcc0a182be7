package com.example.demo.utilities;

import com.example.demo.jurisdiction.ArabCountry;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to manage currency formatting based on selected country
 * Uses country currency systems from ArabCountry enum
 */
public class CurrencyManager {
    
    private static final Logger logger = LoggerFactory.getLogger(CurrencyManager.class);
    
    // Currency mapping from country data
    private static final Map<String, CurrencyInfo> COUNTRY_CURRENCY_MAP = new HashMap<>();
    
    static {
        // Build currency map from ArabCountry enum
        for (ArabCountry country : ArabCountry.values()) {
            // Keyed by display name; if two constants share a display name, the later one in enum
            // order replaces the earlier one.
            COUNTRY_CURRENCY_MAP.put(country.getDisplayName(), 
                new CurrencyInfo(
                    country.getCurrencyName(),
                    country.getCurrencySymbol(),
                    formatPattern(country)
                ));
        }
    }
    
    /**
     * Create currency format pattern based on decimal places
     */
    private static String formatPattern(ArabCountry country) {
        String symbol = country.getCurrencySymbol();
        return switch (country.getCurrencyDecimals()) {
            // The symbol is wrapped in single quotes so DecimalFormat treats it as literal text. A
            // symbol that contains a quote character would break the pattern.
            case 0 -> "#,##0 '" + symbol + "'";
            case 3 -> "#,##0.000 '" + symbol + "'";
            // Any decimal count other than 0 or 3 is formatted with two places.
            default -> "#,##0.00 '" + symbol + "'"; // 2 decimals
        };
    }
    
    /**
     * Currency information class
     */
    public static class CurrencyInfo {
        private final String fullName;
        private final String symbol;
        private final String formatPattern;
        
        public CurrencyInfo(String fullName, String symbol, String formatPattern) {
            this.fullName = fullName;
            this.symbol = symbol;
            this.formatPattern = formatPattern;
        }
        
        public String getFullName() { return fullName; }
        public String getSymbol() { return symbol; }
        public String getFormatPattern() { return formatPattern; }
        
        public DecimalFormat getFormatter() {
            // A new DecimalFormat is created on each call because instances are not thread-safe.
            return new DecimalFormat(formatPattern);
        }
    }
    
    /**
     * Get currency information for the selected country
     * @param country Country name
     * @return CurrencyInfo for the country, or Egyptian currency as default
     */
    public static CurrencyInfo getCurrencyInfo(String country) {
        if (country == null || country.trim().isEmpty()) {
            logger.debug("No country specified, using Egyptian currency as default");
            // Depends on the enum having a constant whose display name is "مصر". If it does not,
            // this returns null and the getCurrent* methods throw NullPointerException.
            return COUNTRY_CURRENCY_MAP.get("مصر");
        }
        
        CurrencyInfo currencyInfo = COUNTRY_CURRENCY_MAP.get(country.trim());
        if (currencyInfo == null) {
            logger.debug("Currency not found for country: {}, using Egyptian currency as default", country);
            return COUNTRY_CURRENCY_MAP.get("مصر");
        }
        
        logger.debug("Using currency: {} for country: {}", currencyInfo.getFullName(), country);
        return currencyInfo;
    }
    
    /**
     * Get currency formatter for the currently selected country
     * @return DecimalFormat for the selected country's currency
     */
    public static DecimalFormat getCurrentCurrencyFormatter() {
        // The selected country is re-read on every call, so a settings change takes effect on the
        // next format call.
        String selectedCountry = AppSettings.getSelectedCountry();
        CurrencyInfo currencyInfo = getCurrencyInfo(selectedCountry);
        return currencyInfo.getFormatter();
    }
    
    /**
     * Get currency symbol for the currently selected country
     * @return Currency symbol
     */
    public static String getCurrentCurrencySymbol() {
        String selectedCountry = AppSettings.getSelectedCountry();
        CurrencyInfo currencyInfo = getCurrencyInfo(selectedCountry);
        return currencyInfo.getSymbol();
    }
    
    /**
     * Get currency full name for the currently selected country
     * @return Full currency name
     */
    public static String getCurrentCurrencyName() {
        String selectedCountry = AppSettings.getSelectedCountry();
        CurrencyInfo currencyInfo = getCurrencyInfo(selectedCountry);
        return currencyInfo.getFullName();
    }
    
    /**
     * Format amount with the currently selected country's currency
     * @param amount The amount to format
     * @return Formatted currency string
     */
    public static String formatCurrency(double amount) {
        DecimalFormat formatter = getCurrentCurrencyFormatter();
        return formatter.format(amount);
    }

    /**
     * Format amount with the currently selected country's currency pattern
     * @param amount The amount to format
     * @return Formatted currency string using selected pattern
     */
    public static String formatAmount(double amount) {
        return getCurrentCurrencyFormatter().format(amount);
    }

    /**
     * Get a DecimalFormat that matches the current currency's decimal pattern
     * but without the currency symbol.
     */
    public static DecimalFormat getPlainFormatter() {
        // Remove any quoted currency symbol part from the pattern
        String patternWithoutSymbol = getCurrentCurrencyFormatter().toPattern().replaceAll("'[^']*'", "").trim();
        return new DecimalFormat(patternWithoutSymbol);
    }

    /**
     * Convenience: format plain number using selected country's decimal places
     */
    public static String formatAmountPlain(double amount) {
        return getPlainFormatter().format(amount);
    }
    
    /**
     * Get list of supported countries with their currencies
     * @return Array of country names
     */
    public static String[] getSupportedCountries() {
        // HashMap key order is unspecified, so the array order is not stable for display.
        return COUNTRY_CURRENCY_MAP.keySet().toArray(new String[0]);
    }
    
    /**
     * Check if a country is supported
     * @param country Country name to check
     * @return true if the country is supported
     */
    public static boolean isCountrySupported(String country) {
        return country != null && COUNTRY_CURRENCY_MAP.containsKey(country.trim());
    }
}
