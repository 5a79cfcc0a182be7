/*
 * Checks a fee agreement against a compliance rule and gathers every breach found into one
 * ValidationResult instead of stopping at the first. The one-argument validate builds a rule with
 * getDefaultRule for the country held in AppSettings, then hands off to the two-argument validate.
 * That method runs the in-kind, success-percentage, fixed-minimum and hourly checks in turn, and
 * each adds its own error. The helper predicates can also be called on their own, and in them a
 * bound of zero or less counts as no bound.
 */
package com.example.demo.service;

import com.example.demo.model.FeeAgreement;
import com.example.demo.model.FeeComplianceRule;
import com.example.demo.model.HourlyFeeDetails;
import com.example.demo.utilities.AppSettings;
import com.example.demo.utilities.ValidationResult;

public class FeeComplianceService {

    public ValidationResult validate(FeeAgreement agreement) {
        String country = AppSettings.getSelectedCountry();
        // The country only fills the rule's country code, and every country gets the same default
        // limits, so the result never depends on which country is selected.
        FeeComplianceRule rule = getDefaultRule(country); // Default fallback
        return validate(agreement, rule);
    }

    public FeeComplianceRule getDefaultRule(String countryCode) {
        FeeComplianceRule rule = new FeeComplianceRule();
        rule.setCountryCode(countryCode != null ? countryCode : "");
        rule.setProhibitInKind(true); // Default: in-kind fees prohibited
        rule.setMinPercentage(0.0); // Default: No floor
        rule.setMaxPercentage(40.0); // Default: 40% cap
        rule.setMinFixedFee(0.0); // Default: No minimum fixed fee
        return rule;
    }

    public ValidationResult validate(FeeAgreement agreement, FeeComplianceRule rule) {
        ValidationResult result = new ValidationResult(true);
        if (agreement == null) return new ValidationResult(false, "عقد الأتعاب غير موجود");
        // A null rule skips every check and reports the agreement as valid, while a null agreement
        // fails with a message.
        if (rule == null) return result;

        if (rule.isProhibitInKind() && containsInKindFee(agreement)) {
            result.addError("يُحظر قانوناً تحديد الأتعاب بملكية عينية أو حصة من الحق المتنازع عليه");
        }

        if (agreement.isSuccessPercentage() && agreement.getSuccessDetails() != null) {
            double percentage = agreement.getSuccessDetails().getSuccessPercentage();
            // With the default rule (min 0, max 40), 25 passes and 45 fails; 40 itself passes
            // because both bounds are inclusive.
            if (!isPercentageWithinLimits(percentage, rule)) {
                result.addError(String.format("النسبة %.2f%% خارج الحدود النظامية (%.2f%% - %.2f%%)",
                    percentage, rule.getMinPercentage(), rule.getMaxPercentage()));
            }
        }

        if (agreement.isFixed() && agreement.getFixedDetails() != null) {
            double totalAmount = agreement.getFixedDetails().getTotalAmount();
            // A minimum of zero or less turns this check off; with a minimum of 500, a total of
            // 400 adds an error and 500 does not.
            if (rule.getMinFixedFee() > 0 && totalAmount < rule.getMinFixedFee()) {
                result.addError(String.format("الأتعاب المقطوعة %.2f أقل من الحد الأدنى النظامي %.2f",
                    totalAmount, rule.getMinFixedFee()));
            }
        }

        if (agreement.isHourly() && agreement.getHourlyDetails() != null) {
            HourlyFeeDetails hourly = agreement.getHourlyDetails();
            // Only a positive cap paired with a rate of zero or less is flagged; with no cap, no
            // rate is required.
            if (hourly.getCostCap() > 0 && hourly.getHourlyRate() <= 0) {
                result.addError("يجب تحديد تعرفة الساعة عند وجود سقف مالي");
            }
        }

        return result;
    }

    public boolean isPercentageWithinLimits(double percentage, FeeComplianceRule rule) {
        if (rule == null) return true;
        // A min or max of zero or less disables that side, so a rule with max 0 accepts any
        // percentage at or above the min.
        boolean aboveMin = rule.getMinPercentage() <= 0 || percentage >= rule.getMinPercentage();
        boolean belowMax = rule.getMaxPercentage() <= 0 || percentage <= rule.getMaxPercentage();
        return aboveMin && belowMax;
    }

    public boolean isMinimumFeeRespected(double totalFee, FeeComplianceRule rule) {
        if (rule == null) return true;
        // Uses the same test as the fixed-fee check in validate: a minimum of 0 accepts any total.
        return rule.getMinFixedFee() <= 0 || totalFee >= rule.getMinFixedFee();
    }

    public boolean containsInKindFee(FeeAgreement agreement) {
        if (agreement == null || agreement.getNotes() == null) return false;
        // Lowercasing lets the English keywords match whatever their case; each keyword is matched
        // as a plain substring, so it also counts when it appears inside a longer word.
        String notes = agreement.getNotes().toLowerCase();
        String[] prohibitedKeywords = {
            "ملكية", "عقار", "أرض", "شقة", "سيارة", "حصة", "نسبة من الشركة",
            "property", "real estate", "land", "share", "ownership"
        };
        for (String keyword : prohibitedKeywords) {
            // Returns on the first keyword found; a null agreement or null notes count as no
            // in-kind fee.
            if (notes.contains(keyword)) return true;
        }
        return false;
    }

    public boolean isCapExceeded(HourlyFeeDetails details, double accumulatedCost) {
        // Null details yield false; otherwise the cap test is left to HourlyFeeDetails.
        return details != null && details.isCapExceeded(accumulatedCost);
    }
}
