/*
 * Moves a lawsuit between financial states and books the fees each move makes due. transition
 * reads the stored state and runs the handler for the target state. The handler asks
 * FeeCalculationService for each active agreement's fee and adds a LawsuitFeeItem for every
 * positive result, and transition then records the new state with the total triggered.
 * processCollectionReceipt works on receipts separately, charging collection-triggered success
 * fees only while the lawsuit is WON or in EXECUTION. Every read and write goes through
 * FinancialDAO, and both public methods pass SQLException up to the caller.
 */
package com.example.demo.service;

import com.example.demo.dao.FinancialDAO;
import com.example.demo.dao.impl.FinancialDAOImpl;
import com.example.demo.model.CalculationContext;
import com.example.demo.model.CollectionReceipt;
import com.example.demo.model.FeeAgreement;
import com.example.demo.model.FeeCalculationResult;
import com.example.demo.model.FinancialState;
import com.example.demo.model.LawsuitFeeItem;
import com.example.demo.model.LawsuitFinancialState;
import com.example.demo.model.SuccessFeeDetails;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;

public class LawsuitFinancialStateMachine {

    private final FinancialDAO financialDAO;
    private final FeeCalculationService calculationService;

    public LawsuitFinancialStateMachine() {
        this.financialDAO = new FinancialDAOImpl();
        this.calculationService = new FeeCalculationService();
    }

    /**
     * Lets callers supply their own DAO and calculator, for example test doubles, instead of the
     * default implementations.
     */
    public LawsuitFinancialStateMachine(FinancialDAO financialDAO, FeeCalculationService calculationService) {
        this.financialDAO = financialDAO;
        this.calculationService = calculationService;
    }

    public void transition(int lawsuitId, FinancialState newState, String notes) throws SQLException {
        LawsuitFinancialState currentState = financialDAO.getLawsuitFinancialState(lawsuitId);
        
        if (currentState.getFinancialState() == newState) {
            // Already in this state, do not duplicate fees (Idempotence)
            return;
        }

        // A state with no case below leaves this at 0, yet its state record is still saved.
        double triggeredFees = 0;
        
        switch (newState) {
            case WON:
                triggeredFees = onWon(lawsuitId);
                break;
            case SETTLED:
                triggeredFees = onSettled(lawsuitId);
                break;
            case AGENCY_TERMINATED:
                triggeredFees = onAgencyTerminated(lawsuitId);
                break;
            case EXECUTION:
                triggeredFees = onExecution(lawsuitId);
                break;
            default:
                break;
        }

        // Update lawsuit financial state
        LawsuitFinancialState updated = new LawsuitFinancialState();
        updated.setLawsuitId(lawsuitId);
        updated.setFinancialState(newState);
        // The state date is always the day of the transition, not a date supplied by the caller.
        updated.setStateDate(LocalDate.now());
        updated.setTriggeredFees(triggeredFees);
        updated.setNotes(notes);
        financialDAO.saveLawsuitFinancialState(updated);
    }

    private double onWon(int lawsuitId) throws SQLException {
        double total = 0.0;
        List<FeeAgreement> agreements = financialDAO.getFeeAgreementsByLawsuitId(lawsuitId);
        // The amount is 0 because no money changes hands on winning; receipt amounts reach the
        // calculator only through processCollectionReceipt.
        CalculationContext ctx = new CalculationContext(0.0, FinancialState.WON);
        
        for (FeeAgreement ag : agreements) {
            // An inactive agreement produces no fee item, and a contingent one is not marked
            // triggered either.
            if (!ag.isActive()) continue;
            
            FeeCalculationResult res = calculationService.calculate(ag, ctx);
            if (res.getCalculatedFee() > 0) {
                // Generate LawsuitFeeItem
                createFeeItemFromResult(ag, res, "تفعيل تلقائي عند كسب القضية");
                total += res.getCalculatedFee();
            }
            
            // Contingent agreements are marked and saved even when their calculated fee is zero,
            // so the trigger date records the win itself.
            if (ag.isContingent() && ag.getContingentDetails() != null) {
                // Mark contingent fee as triggered
                ag.getContingentDetails().setTriggered(true);
                ag.getContingentDetails().setTriggeredDate(LocalDate.now());
                financialDAO.saveFeeAgreement(ag);
            }
        }
        return total;
    }

    private double onSettled(int lawsuitId) throws SQLException {
        double total = 0.0;
        List<FeeAgreement> agreements = financialDAO.getFeeAgreementsByLawsuitId(lawsuitId);
        CalculationContext ctx = new CalculationContext(0.0, FinancialState.SETTLED);
        ctx.setForceTrigger(true); // Force trigger on settlement
        for (FeeAgreement ag : agreements) {
            if (!ag.isActive()) continue;
            
            FeeCalculationResult res = calculationService.calculate(ag, ctx);
            // Unlike onWon, this handler never marks contingent agreements as triggered.
            if (res.getCalculatedFee() > 0) {
                createFeeItemFromResult(ag, res, "استحقاق كامل عند الصلح");
                total += res.getCalculatedFee();
            }
        }
        return total;
    }

    private double onAgencyTerminated(int lawsuitId) throws SQLException {
        // Same fee generation as settlement
        return onSettled(lawsuitId);
    }

    private double onExecution(int lawsuitId) throws SQLException {
        // No fees triggered on execution
        return 0.0;
    }

    public double processCollectionReceipt(int lawsuitId, CollectionReceipt receipt) throws SQLException {
        double total = 0.0;
        LawsuitFinancialState state = financialDAO.getLawsuitFinancialState(lawsuitId);
        // Any other state, SETTLED included, returns 0 without reading agreements or changing any
        // collected amount.
        if (state.getFinancialState() != FinancialState.EXECUTION && state.getFinancialState() != FinancialState.WON) {
            // Cannot trigger collection fees if not won or in execution
            return 0.0;
        }

        List<FeeAgreement> agreements = financialDAO.getFeeAgreementsByLawsuitId(lawsuitId);
        
        // The calculator receives this receipt's amount together with the lawsuit's current state.
        CalculationContext ctx = new CalculationContext(receipt.getAmount(), state.getFinancialState());
        
        for (FeeAgreement ag : agreements) {
            if (!ag.isActive()) continue;
            if (ag.isSuccessPercentage()) {
                SuccessFeeDetails details = ag.getSuccessDetails();
                // Only success-percentage agreements whose trigger event is exactly "COLLECTION"
                // are charged and updated here.
                if (details != null && "COLLECTION".equals(details.getTriggerEvent())) {
                    // It's a collection-based fee
                    FeeCalculationResult res = calculationService.calculate(ag, ctx);
                    if (res.getCalculatedFee() > 0) {
                        createFeeItemFromResult(ag, res, "أتعاب نجاح على التحصيل بتاريخ " + receipt.getReceiptDate());
                        total += res.getCalculatedFee();
                    }
                    // The running collected total grows even when no fee results: 1,000 already
                    // collected plus a 500 receipt is saved as 1,500.
                    details.setActualCollectedAmount(details.getActualCollectedAmount() + receipt.getAmount());
                    financialDAO.saveFeeAgreement(ag);
                }
            }
        }
        return total;
    }

    private void createFeeItemFromResult(FeeAgreement ag, FeeCalculationResult res, String notes) throws SQLException {
        LawsuitFeeItem item = new LawsuitFeeItem();
        item.setLawsuitId(ag.getLawsuitId());
        item.setClientId(ag.getClientId());
        item.setAgreementId(ag.getAgreementId());
        // Uses a fixed description when the result has no message, and a fixed category label when
        // the agreement has no fee type.
        item.setDescription(res.getMessage() != null ? res.getMessage() : "أتعاب مستحقة");
        item.setAmount(res.getCalculatedFee());
        item.setItemDate(LocalDate.now());
        item.setCategory(ag.getFeeType() != null ? ag.getFeeType().getDisplayName() : "عام");
        // Every generated item starts out due, is dated today and is linked to the agreement's
        // lawsuit, client and agreement ids.
        item.setStatus("مستحق"); // DUE
        item.setNotes(notes);
        item.setFeeLineType("FEE");
        
        financialDAO.addLawsuitFeeItem(item);
    }
}
