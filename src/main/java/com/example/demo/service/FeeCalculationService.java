package com.example.demo.service;

import com.example.demo.model.CalculationContext;
import com.example.demo.model.ContingentFeeDetails;
import com.example.demo.model.FeeAgreement;
import com.example.demo.model.FeeAgreementType;
import com.example.demo.model.FeeCalculationResult;
import com.example.demo.model.FinancialState;
import com.example.demo.model.HourlyFeeDetails;
import com.example.demo.model.RetainerFeeDetails;
import com.example.demo.model.SuccessFeeDetails;
import com.example.demo.model.TimeEntry;

import java.util.List;

/**
 * محرك حساب الأتعاب الموحد.
 * يعمل كنقطة دخول مركزية (Facade) لجميع عمليات حساب الأتعاب
 * بمختلف أنواعها.
 */
public class FeeCalculationService {

    /**
     * نقطة الدخول الرئيسية: يحسب الأتعاب بناءً على اتفاقية الأتعاب وسياق
     * الحساب.
     * 
     * @param agreement  الاتفاقية (قد تكون null)
     * @param ctx        سياق الحساب
     * @return نتيجة الحساب
     */
    public FeeCalculationResult calculate(FeeAgreement agreement, CalculationContext ctx) {

        // بدون اتفاقية: نتيجة فارغة بقيمة 0
        if (agreement == null || agreement.getFeeType() == null) {
            return emptyResult();
        }

        FeeAgreementType type = agreement.getFeeType();

        // The switch expression must cover every FeeAgreementType, so adding a type fails
        // compilation until a case is added here.
        return switch (type) {
            case FIXED -> calculateFixed(agreement);

            case SUCCESS_PERCENTAGE -> calculateSuccess(agreement, ctx);

            case CONTINGENT_FIXED -> calculateContingent(agreement, ctx);

            // A null context is passed on as a null entry list, which sumBillableHours treats as
            // zero hours.
            case HOURLY -> calculateHourly(agreement, ctx != null ? ctx.getTimeEntries() : null);

            // The retainer path receives the time entries, and calculateRetainer sets consumed hours
            // from them as calculateRetainerFee does.
            case RETAINER -> calculateRetainer(agreement, ctx != null ? ctx.getTimeEntries() : null);
        };
    }

    // ══════════════════════════════════════════════════════════════
    // حسابات مستقلة
    // ══════════════════════════════════════════════════════════════

    private FeeCalculationResult emptyResult() {
        return new FeeCalculationResult(0, null, 0.0);
    }

    /**
     * حساب الأتعاب المقطوعة: المبلغ الكلي المحدد في الاتفاقية
     */
    private FeeCalculationResult calculateFixed(FeeAgreement agreement) {
        double amount = 0.0;
        // A missing fixed-fee detail gives a FIXED result of 0 rather than the empty result.
        if (agreement.getFixedDetails() != null) {
            amount = agreement.getFixedDetails().getTotalAmount();
        }

        FeeCalculationResult result = new FeeCalculationResult(
                agreement.getAgreementId(),
                FeeAgreementType.FIXED,
                amount);
        result.setMessage("أتعاب مقطوعة");
        return result;
    }

    /**
     * حساب أتعاب النجاح (نسبة مئوية):
     * - يتم الحساب عند تحقق شرط التفعيل
     *   (triggerEvent == COLLECTION مع وجود تحصيل، أو triggerEvent == JUDGMENT مع state == WON)
     */
    private FeeCalculationResult calculateSuccess(FeeAgreement agreement, CalculationContext ctx) {
        FeeCalculationResult result = new FeeCalculationResult(
                agreement.getAgreementId(),
                FeeAgreementType.SUCCESS_PERCENTAGE,
                0.0);

        SuccessFeeDetails details = agreement.getSuccessDetails();
        if (details == null) {
            result.setMessage("لا توجد تفاصيل نسبة نجاح");
            return result;
        }

        // 1. التحقق من شرط التفعيل
        boolean triggeredByState = ctx != null && ctx.getCurrentState() == FinancialState.WON;
        boolean triggeredByCollection = "COLLECTION".equals(details.getTriggerEvent())
                && ctx != null && ctx.getCollectedAmount() > 0;
        // A JUDGMENT trigger still bases the fee on the collected amount, so a won case with
        // nothing collected yields details.calculateFee(0).
        boolean triggeredByJudgment = "JUDGMENT".equals(details.getTriggerEvent())
                && triggeredByState;

        if (!triggeredByCollection && !triggeredByJudgment) {
            result.setMessage("لم يتحقق شرط التحصيل بعد");
            return result;
        }

        // 2. تحديد المبلغ الأساسي لحساب النسبة
        double baseAmount = (ctx != null) ? ctx.getCollectedAmount() : 0.0;

        double fee = details.calculateFee(baseAmount);
        result.setCalculatedFee(fee);
        result.setMessage("أتعاب نجاح محسوبة على التحصيل");
        return result;
    }

    /**
     * حساب أتعاب مشروطة بالنجاح (مبلغ مقطوع مشروط):
     * - يتم استحقاقه عند تحقق شرط النجاح فقط
     */
    private FeeCalculationResult calculateContingent(FeeAgreement agreement, CalculationContext ctx) {
        FeeCalculationResult result = new FeeCalculationResult(
                agreement.getAgreementId(),
                FeeAgreementType.CONTINGENT_FIXED,
                0.0);

        ContingentFeeDetails details = agreement.getContingentDetails();
        if (details == null) {
            result.setMessage("لا توجد تفاصيل مبلغ مشروط");
            return result;
        }

        // التحقق من شرط النجاح (حكم، تسوية، إنهاء بالوكالة)
        boolean shouldTrigger = ctx != null && (ctx.isForceTrigger()
                || ctx.getCurrentState() == FinancialState.WON
                || ctx.getCurrentState() == FinancialState.SETTLED
                || ctx.getCurrentState() == FinancialState.AGENCY_TERMINATED);

        if (!shouldTrigger) {
            result.setMessage("لم يتحقق شرط النجاح بعد");
            return result;
        }

        result.setCalculatedFee(details.getContingentAmount());
        result.setMessage("أتعاب مشروطة بالنجاح مستحقة");
        return result;
    }

    /**
     * حساب الأتعاب بالساعات: عدد الساعات × سعر الساعة
     * مع دعم الكوست كاب (Cost Cap)
     */
    private FeeCalculationResult calculateHourly(FeeAgreement agreement, List<TimeEntry> entries) {
        FeeCalculationResult result = new FeeCalculationResult(
                agreement.getAgreementId(),
                FeeAgreementType.HOURLY,
                0.0);

        HourlyFeeDetails details = agreement.getHourlyDetails();
        if (details == null) {
            result.setMessage("لا توجد تفاصيل ساعات");
            return result;
        }

        // Only billable entries count. For example, 12.5 billable hours at a rate of 200 give a
        // cost of 2500 before the cap.
        double totalHours = sumBillableHours(entries);
        double cost = totalHours * details.getHourlyRate();

        // التحقق من الكوست كاب
        if (details.isCapApplicable()) {
            // Both cap flags are computed on the uncapped cost, so an exceeded cap is reported
            // even though the fee is then clamped.
            result.setCapWarning(details.isNearCap(cost));
            result.setCapExceeded(details.isCapExceeded(cost));

            // Exceeding the cap replaces the cost with the cap itself. The near-cap warning is
            // added only when the cap is not exceeded.
            if (result.isCapExceeded()) {
                result.addWarning("تم تجاوز السقف المالي المتفق عليه");
                cost = details.getCostCap(); // الحد الأقصى
            } else if (result.isCapWarning()) {
                result.addWarning("اقتربت الأتعاب من السقف المالي (80%)");
            }
        }

        result.setCalculatedFee(cost);
        // The accumulated hourly cost is stored after clamping, so it never exceeds the cap when
        // the cap applies.
        result.setHourlyAccumulatedCost(cost);
        result.setMessage("أتعاب بالساعات");
        return result;
    }

    /**
     * حساب الاشتراك الدوري: الإجمالي المحسوب من تفاصيل الاشتراك
     */
    private FeeCalculationResult calculateRetainer(FeeAgreement agreement, List<TimeEntry> entries) {
        FeeCalculationResult result = new FeeCalculationResult(
                agreement.getAgreementId(),
                FeeAgreementType.RETAINER,
                0.0);

        RetainerFeeDetails details = agreement.getRetainerDetails();
        if (details == null) {
            result.setMessage("لا توجد تفاصيل اشتراك");
            return result;
        }

        // Without entries the stored consumed hours are kept.
        if (entries != null)
            details.setConsumedHours(sumBillableHours(entries));
        double total = details.calculateTotal();
        result.setCalculatedFee(total);
        result.setMessage("تكلفة الاشتراك الدوري");
        return result;
    }

    // ══════════════════════════════════════════════════════════════
    // مساعدات
    // ══════════════════════════════════════════════════════════════

    private double sumBillableHours(List<TimeEntry> entries) {
        // A null entry list counts as zero hours; an empty list sums to 0 as well.
        if (entries == null)
            return 0.0;
        return entries.stream()
                .filter(TimeEntry::isBillable)
                .mapToDouble(TimeEntry::getDurationHours)
                .sum();
    }

    // ══════════════════════════════════════════════════════════════
    // دوال حساب مباشرة
    // ══════════════════════════════════════════════════════════════

    /**
     * حساب بسيط لأتعاب النجاح من مبلغ مُحصل
     */
    public double calculateSuccessFee(SuccessFeeDetails details, double collectedAmount) {
        if (details == null)
            return 0.0;
        return details.calculateFee(collectedAmount);
    }

    /**
     * حساب بسيط لأتعاب الساعات من قائمة سجلات الوقت
     */
    public double calculateHourlyFee(HourlyFeeDetails details, List<TimeEntry> entries) {
        if (details == null)
            return 0.0;
        double hours = sumBillableHours(entries);
        // No cost cap is applied here, unlike the HOURLY branch of calculate.
        return hours * details.getHourlyRate();
    }

    /**
     * حساب بسيط لأتعاب الاشتراك
     */
    public double calculateRetainerFee(RetainerFeeDetails details, List<TimeEntry> entries) {
        if (details == null)
            return 0.0;
        double hours = sumBillableHours(entries);
        // This mutates the passed details, setting consumed hours before the total is computed.
        details.setConsumedHours(hours);
        return details.calculateTotal();
    }

    /**
     * التحقق من تجاوز السقف المالي (Cost Cap)
     */
    public boolean isCapExceeded(HourlyFeeDetails details, double accumulatedCost) {
        // A null details object reports the cap as not exceeded.
        return details != null && details.isCapExceeded(accumulatedCost);
    }
}
