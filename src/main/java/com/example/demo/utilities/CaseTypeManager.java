package com.example.demo.utilities;

import com.example.demo.jurisdiction.JurisdictionDefaultsFactory;
import com.example.demo.jurisdiction.JurisdictionManager;
import com.example.demo.jurisdiction.UserCustomizationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager class to handle case type operations, including custom user types.
 * Consolidates functionality from JurisdictionManager and AppSettings for case types.
 */
public class CaseTypeManager {

    private static final Logger logger = LoggerFactory.getLogger(CaseTypeManager.class);

    /**
     * Gets the combined list of case types for a given country,
     * including both default types and custom user-added types.
     *
     * @param country The country for which to get case types
     * @return List of combined case type names, sorted alphabetically
     */
    public static List<String> getCaseTypesForCountry(String country) {
        logger.debug("Getting case types for country: {}", country);

        // Get default types from the jurisdiction manager (resolved against any user overrides)
        List<String> allTypes = new ArrayList<>(
                JurisdictionManager.effectiveProfile(country, UserCustomizationService.getInstance()).getCaseTypes()
        );

        // Get custom types from AppSettings
        List<String> customTypes = AppSettings.getCustomCaseTypes();
        logger.debug("Retrieved custom types from AppSettings: {} - {}", customTypes.size(), customTypes);

        // Add custom types that aren't already in the list (avoid duplicates)
        int addedCustomTypes = 0;
        // contains is exact and case-sensitive, so types differing only in case are both kept.
        for (String customType : customTypes) {
            if (!allTypes.contains(customType)) {
                allTypes.add(customType);
                addedCustomTypes++;
            }
        }
        logger.debug("Added {} custom types (duplicates filtered)", addedCustomTypes);

        // Sort the combined list for consistent display in comboboxes
        Collections.sort(allTypes);

        logger.debug("Final combined list: {} types", allTypes.size());
        return allTypes;
    }

    /**
     * Gets only the default case types for a given country (from JurisdictionDefaultsFactory).
     *
     * @param country The country for which to get default case types
     * @return A new List containing the default case type names.
     */
    public static List<String> getDefaultCaseTypesForCountry(String country) {
        // Delegate to JurisdictionDefaultsFactory
        return new ArrayList<>(JurisdictionDefaultsFactory.get(country).getCaseTypes());
    }

    /**
     * Gets the countries supported by JurisdictionDefaultsFactory.
     *
     * @return A Set of supported country names.
     */
    public static Set<String> getSupportedCountries() {
        // Delegate to JurisdictionDefaultsFactory
        return JurisdictionDefaultsFactory.supportedCountryNames();
    }

    /**
     * Checks if a given case type is a default type for the specified country.
     *
     * @param country  The country to check within.
     * @param caseType The case type string to check.
     * @return true if the case type is in the default list for the country, false otherwise.
     */
    public static boolean isDefaultCaseType(String country, String caseType) {
        // Delegate to JurisdictionDefaultsFactory
        return JurisdictionDefaultsFactory.get(country).getCaseTypes().contains(caseType);
    }

}
