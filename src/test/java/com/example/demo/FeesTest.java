/*
 * Checks fees and accounts end to end. It drives the unified fees list, the account statement and
 * its add/edit/delete dialogs, the expense trust fund, fee agreements, time entries and the PDF
 * generators against a real database through LegalDAOImpl. One client, created once in @BeforeAll,
 * owns every lawsuit and company the tests make, and each record gets a nanoTime-based name so
 * searches find only it. Dialog-driven steps use the form helper. It registers a Probe.whenShown
 * callback that fills the modal and presses its default button, and only then runs the handler
 * that opens the modal, all on the FX thread. Combo changes go through choose, which fires the
 * action event the screens react to.
 */
package com.example.demo;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.AccountTransaction;
import com.example.demo.model.Client;
import com.example.demo.model.Company;
import com.example.demo.model.Expense;
import com.example.demo.model.ExpenseTrustFund;
import com.example.demo.model.FeeAgreement;
import com.example.demo.model.FeeAgreementType;
import com.example.demo.model.FeeItem;
import com.example.demo.model.FinancialState;
import com.example.demo.model.HourlyFeeDetails;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LawsuitFeeItem;
import com.example.demo.model.LawsuitFeeSummary;
import com.example.demo.model.LawsuitPayment;
import com.example.demo.model.TimeEntry;
import com.example.demo.model.UnifiedFeeSummary;
import com.example.demo.model.UnifiedFeeSummary.RecordType;
import com.example.demo.service.LawsuitFinancialStateMachine;
import com.example.demo.utilities.AccountStatementPDFGenerator;
import com.example.demo.utilities.LawsuitInvoiceGenerator;
import com.example.demo.utilities.UnifiedInvoiceGenerator;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.AttributeSet;
import javax.swing.JDialog;
import javax.swing.Timer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static com.example.demo.TestAccess.call;
import static com.example.demo.TestAccess.field;
import static com.example.demo.TestAccess.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Fees and accounts (jobs §18): the fees screen, the account statement with its add/edit/delete
 * dialogs, the expense trust fund, fee agreements with the compliance check, time entries and the
 * statement/invoice PDFs, driven through the controllers' handlers and the windows they open.
 */
class FeesTest {

    /**
     * One DAO instance is shared by all tests, both to build fixtures and to read back what the
     * screens stored.
     */
    private static final LegalDAO dao = new LegalDAOImpl();
    /**
     * Owner of every record these tests create; set once in database() and never replaced.
     */
    private static Client client;

    @BeforeAll
    static void database() throws Exception {
        // Probe.db() runs before the client insert, the first DAO use in this class.
        Probe.db();
        client = new Client();
        // The nanoTime suffix keeps the client name distinct from clients left by earlier runs.
        client.setName("موكل أتعاب " + System.nanoTime());
        dao.addClient(client);
    }

    /** A new lawsuit or company of the test client, as the fees screen lists it. */
    private static UnifiedFeeSummary record(RecordType type, String name) throws Exception {
        if (type == RecordType.LAWSUIT) {
            Lawsuit lawsuit = new Lawsuit();
            lawsuit.setClient(client);
            lawsuit.setCaseNumber(name);
            lawsuit.setCaseYear(2024);
            lawsuit.setCourtName("محكمة");
            dao.addLawsuit(lawsuit);
        } else {
            Company company = new Company(client.getId(), "شركة");
            company.setProposedName(name);
            dao.addCompany(company);
        }
        // The name is unique, so get(0) is the record just added. The two filters are left at
        // their all value, and the request is page 0 with size 10.
        return dao.searchUnifiedFeeSummaries(name, "الكل", "الكل", 0, 10).get(0);
    }

    private static UnifiedFeeSummary record(RecordType type) throws Exception {
        return record(type, String.valueOf(System.nanoTime()));
    }

    /** A lawsuit with a 1000 fee at 14% VAT (as the lawsuit fee form stores it) and a 400 payment. */
    private static UnifiedFeeSummary lawsuitWithVat(String name) throws Exception {
        // Worked numbers: VAT is 1000 × 0.14 = 140, the payment is 400 and the due amount is 1000
        // − 400 = 600, which the fees list, the statement and the invoices are expected to show.
        int id = record(RecordType.LAWSUIT, name).getRecordId();
        LawsuitFeeItem fee = new LawsuitFeeItem(id, client.getId(), "أتعاب", 1000);
        fee.setItemDate(LocalDate.now());
        fee.setVatRate(0.14);
        dao.addLawsuitFeeItem(fee);
        LawsuitPayment payment = new LawsuitPayment();
        payment.setLawsuitId(id);
        payment.setAmount(400);
        payment.setPaymentDate(LocalDate.now());
        dao.addLawsuitPayment(payment);
        // Searched again after the fee and payment are added, so the returned summary carries
        // their totals.
        return dao.searchUnifiedFeeSummaries(name, "الكل", "الكل", 0, 10).get(0);
    }

    private static AccountStatementController statement(UnifiedFeeSummary summary) {
        AccountStatementController c = FxTestSupport.load("/com/example/demo/account-statement.fxml");
        // setSummary runs on the FX thread because it fills the statement's controls.
        FxTestSupport.onFx(() -> c.setSummary(summary));
        return c;
    }

    /** On the FX thread: a 1000 fee, a 300 expense and a 400 payment through the statement's dialogs. */
    private static void addFeeExpenseAndPayment(AccountStatementController c) {
        // Each call fills and submits one dialog before the next handler runs, so the table ends
        // up with exactly three rows in this order.
        form(() -> call(c, "handleAddFee"), "descriptionField", "أتعاب", "amountField", "1000");
        form(() -> call(c, "handleAddExpense"), "categoryCombo", "إداري", "descriptionField", "رسوم", "amountField", "300");
        form(() -> call(c, "handleAddPayment"), "purposeCombo", "دفعة عادية", "amountField", "400");
    }

    /** Fees, expenses, profit, paid, due and balance as the statement shows them. */
    private static List<String> totals(AccountStatementController c) {
        // The label order matches the order of every expected list in the tests: fees, expenses,
        // required, paid, due, balance.
        return FxTestSupport.onFx(() -> Arrays.stream(new String[]{"totalFeesLabel", "totalExpensesLabel",
                "totalRequiredLabel", "totalPaidLabel", "dueLabel", "balanceLabel"})
                .map(f -> ((Label) field(c, f)).getText()).collect(Collectors.toList()));
    }

    @Test
    void feeSummariesFilterAndPage() throws Exception {
        String tag = String.valueOf(System.nanoTime());
        // Eleven companies plus one lawsuit give 12 records that share the tag prefix, enough for
        // a second page at size 10.
        for (int i = 0; i < 11; i++) record(RecordType.COMPANY, tag + "-" + i);
        lawsuitWithVat(tag + "-L");
        UnifiedFeesController fees = FxTestSupport.load("/com/example/demo/unified-fees.fxml");
        TableView<UnifiedFeeSummary> table = field(fees, "mainTable");
        Label page = field(fees, "pageInfoLabel");

        FxTestSupport.onFx(() -> ((TextField) field(fees, "searchField")).setText(tag));
        waitFor(() -> page.getText().endsWith("(إجمالي: 12)"));
        // At page size 10 the 12 matches split into pages of 10 and 2, which the next waits check.
        choose(fees, "pageSizeCombo", 10);
        waitFor(() -> page.getText().equals("صفحة 1 من 2 (إجمالي: 12)") && table.getItems().size() == 10);
        FxTestSupport.onFx(() -> call(fees, "handleNextPage"));
        waitFor(() -> page.getText().startsWith("صفحة 2 من 2") && table.getItems().size() == 2);

        // The record-type filter keeps only the one lawsuit made by lawsuitWithVat.
        choose(fees, "recordTypeFilter", "قضايا");
        waitFor(() -> page.getText().endsWith("(إجمالي: 1)") && table.getItems().size() == 1);
        UnifiedFeeSummary row = table.getItems().get(0);
        // Due 600 is 1000 − 400, so the 140 VAT is not added to the amount due; balance stays 0
        // because nothing is overpaid.
        assertEquals(600, row.getDue(), 0.001);
        assertEquals(0, row.getBalance(), 0.001);
        assertEquals(140, row.getVatTotal(), 0.001);
        // A one-element array lets the whenShown callback hand the label text back out of the
        // lambda.
        String[] shownDue = new String[1];
        FxTestSupport.onFx(() -> {
            // The callback is registered before the handler opens the statement window, so it
            // catches that window, reads its due label and hides it.
            Probe.whenShown("#dueLabel", System.currentTimeMillis() + 20_000, scene -> {
                shownDue[0] = ((Label) scene.lookup("#dueLabel")).getText();
                scene.getWindow().hide();
            });
            call(fees, "handleViewAccountStatement", row);
        });
        assertEquals("600.00", shownDue[0]);

        // The fully-paid filter drops the row because 600 is still due; the fees-due filter brings
        // it back.
        choose(fees, "paymentStatusFilter", "مكتمل الدفع");
        waitFor(() -> page.getText().endsWith("(إجمالي: 0)") && table.getItems().isEmpty());
        choose(fees, "paymentStatusFilter", "أتعاب مستحقة");
        waitFor(() -> table.getItems().size() == 1);

        FxTestSupport.onFx(() -> call(fees, "handleClearFilters"));
        // The count uses a null search and both filters at all, which is what clearing the filters
        // should restore in the page label.
        int all = dao.getUnifiedFeeSummaryCount(null, "الكل", "الكل");
        waitFor(() -> page.getText().endsWith("(إجمالي: " + all + ")"));
    }

    @ParameterizedTest
    @EnumSource(RecordType.class)
    void statementAddsFeeExpenseAndPaymentAndKeepsBalances(RecordType type) throws Exception {
        AccountStatementController c = statement(record(type));
        FxTestSupport.onFx(() -> addFeeExpenseAndPayment(c));
        // From fee 1000, expense 300 and payment 400: required is 1000 − 300 = 700, due is 1000 −
        // 400 = 600 and balance is 0, so expenses do not enter the due amount.
        assertEquals(List.of("1,000.00", "300.00", "700.00", "400.00", "600.00", "0.00"), totals(c));
        TableView<AccountTransaction> table = field(c, "transactionsTable");
        assertEquals(3, table.getItems().size());
        assertEquals(600, table.getItems().get(2).getCurrentDue(), 0.001);

        FxTestSupport.onFx(() -> form(() -> call(c, "handleAddPayment"), "purposeCombo", "دفعة عادية", "amountField", "700"));
        // With 1100 paid against 1000 in fees, due drops to 0 and the 100 surplus shows as balance
        // instead of a negative due.
        assertEquals(List.of("1,000.00", "300.00", "700.00", "1,100.00", "0.00", "100.00"), totals(c));
    }

    @ParameterizedTest
    @EnumSource(RecordType.class)
    void transactionsAreEditedAndDeleted(RecordType type) throws Exception {
        UnifiedFeeSummary summary = record(type);
        AccountStatementController c = statement(summary);
        TableView<AccountTransaction> table = field(c, "transactionsTable");
        FxTestSupport.onFx(() -> {
            addFeeExpenseAndPayment(c);
            // The items are copied because each edit refreshes the table while the loop runs.
            for (AccountTransaction t : List.copyOf(table.getItems())) {
                // Each row carries either a required or a paid amount and the other is zero, so
                // this adds exactly 1: 1000→1001, 300→301, 400→401.
                String amount = String.valueOf(t.getRequiredAmount() + t.getPaidAmount() + 1);
                form(() -> call(c, "handleEditTransaction", t), "amountField", amount);
            }
        });
        // Required is 1001 − 301 = 700 and due is 1001 − 401 = 600, unchanged, which shows the
        // edits replaced the amounts rather than adding rows.
        assertEquals(List.of("1,001.00", "301.00", "700.00", "401.00", "600.00", "0.00"), totals(c));

        // Copied again because each delete removes a row from the table being iterated.
        FxTestSupport.onFx(() -> List.copyOf(table.getItems()).forEach(t -> call(c, "handleDeleteTransaction", t)));
        assertTrue(table.getItems().isEmpty());
        // The boolean picks the lawsuit or the company side of the account query.
        assertTrue(dao.getAccountTransactions(summary.getRecordId(), type == RecordType.LAWSUIT).isEmpty());
        assertEquals(List.of("0.00", "0.00", "0.00", "0.00", "0.00", "0.00"), totals(c));
    }

    @Test
    void courtExpenseDrawsOnTheTrustFundOnlyWhenTickedAndNotBelowZero() throws Exception {
        UnifiedFeeSummary summary = record(RecordType.LAWSUIT);
        AccountStatementController c = statement(summary);

        // A payment whose purpose is a trust-fund deposit creates the lawsuit's fund with 500
        // remaining.
        FxTestSupport.onFx(() -> form(() -> call(c, "handleAddPayment"), "purposeCombo", "إيداع أمانة مصروفات", "amountField", "500"));
        assertEquals(500, dao.getExpenseTrustFundByLawsuitId(summary.getRecordId()).getRemainingAmount(), 0.001);

        FxTestSupport.onFx(() -> form(() -> call(c, "handleAddExpense"), "categoryCombo", "قضائي",
                "descriptionField", "رسم", "amountField", "200", "useTrustFundCheck", "false"));
        // The expense with the box unticked leaves the fund untouched.
        assertEquals(500, dao.getExpenseTrustFundByLawsuitId(summary.getRecordId()).getRemainingAmount(), 0.001);

        FxTestSupport.onFx(() -> {
            form(() -> call(c, "handleAddExpense"), "categoryCombo", "قضائي",
                    "descriptionField", "رسم", "amountField", "200", "useTrustFundCheck", "true");
            // After the ticked 200 the fund holds 300; the ticked 400 exceeds it, and the fund is
            // expected to stop at 0 rather than go to −100.
            form(() -> call(c, "handleAddExpense"), "categoryCombo", "قضائي",
                    "descriptionField", "رسم", "amountField", "400", "useTrustFundCheck", "true");
        });
        assertEquals(0, dao.getExpenseTrustFundByLawsuitId(summary.getRecordId()).getRemainingAmount(), 0.001);
        // The deposit is not a payment; all three expenses count in full.
        assertEquals(List.of("0.00", "800.00", "-800.00", "0.00", "0.00", "0.00"), totals(c));
    }

    @Test
    void editedExpensesKeepTheirCategoryAndTrustFund() throws Exception {
        UnifiedFeeSummary summary = record(RecordType.LAWSUIT);
        AccountStatementController c = statement(summary);
        TableView<AccountTransaction> table = field(c, "transactionsTable");
        FxTestSupport.onFx(() -> {
            form(() -> call(c, "handleAddPayment"), "purposeCombo", "إيداع أمانة مصروفات", "amountField", "1000");
            form(() -> call(c, "handleAddExpense"), "categoryCombo", "قضائي",
                    "descriptionField", "رسم", "amountField", "450", "useTrustFundCheck", "true");
            form(() -> call(c, "handleAddExpense"), "categoryCombo", "إداري", "descriptionField", "نسخ", "amountField", "100");
            for (AccountTransaction t : List.copyOf(table.getItems())) {
                // Every row, including the deposit payment, is set to 500 through the same edit
                // dialog.
                form(() -> call(c, "handleEditTransaction", t), "amountField", "500");
            }
        });
        // toMap throws on a duplicate key, so this also requires exactly one expense per category.
        Map<String, Expense> byCategory = dao.getExpensesByLawsuitId(summary.getRecordId()).stream()
                .collect(Collectors.toMap(Expense::getExpenseCategory, e -> e));
        assertEquals(500, byCategory.get("إداري").getAmount(), 0.001);
        assertEquals(500, byCategory.get("قضائي").getAmount(), 0.001);
        // The court expense must still point at the lawsuit's fund after its amount was edited.
        assertEquals(dao.getExpenseTrustFundByLawsuitId(summary.getRecordId()).getFundId(), byCategory.get("قضائي").getFundId());
    }

    @Test
    void trustFundDialogDepositsAndRefunds() throws Exception {
        UnifiedFeeSummary summary = record(RecordType.COMPANY);
        AccountStatementController c = statement(summary);
        FxTestSupport.clearDialogs();
        FxTestSupport.onFx(() -> {
            // Worked numbers: the refund of 50 before any deposit is refused, the deposit gives
            // 250 and the refund of 100 leaves 150, while the initial amount stays 250.
            form(() -> call(c, "handleTrustFund"), "transactionTypeCombo", "استرداد", "amountField", "50");
            form(() -> call(c, "handleTrustFund"), "transactionTypeCombo", "إيداع", "amountField", "250");
            form(() -> call(c, "handleTrustFund"), "transactionTypeCombo", "استرداد", "amountField", "100");
        });
        assertTrue(FxTestSupport.allDialogText().contains("لا يوجد رصيد للاسترداد"));
        ExpenseTrustFund fund = dao.getExpenseTrustFundByCompanyId(summary.getRecordId());
        assertEquals(250, fund.getInitialAmount(), 0.001);
        assertEquals(150, fund.getRemainingAmount(), 0.001);
    }

    @Test
    void feeAgreementOfEachTypeWithTheComplianceCheck() throws Exception {
        UnifiedFeeSummary summary = record(RecordType.LAWSUIT);
        UnifiedFeesController fees = FxTestSupport.load("/com/example/demo/unified-fees.fxml");
        // The same handler reopens the agreement dialog for each of the eight form calls.
        Runnable open = () -> call(fees, "handleFeeAgreement", summary);
        FxTestSupport.clearDialogs();
        FxTestSupport.onFx(() -> {
            // Refused: above the 40% cap, a fee in kind, a cost cap without an hourly rate.
            form(open, "feeTypeCombo", "نسبة من التحصيل", "percentageField", "40.5");
            form(open, "feeTypeCombo", "مقطوعة", "amountField", "1000", "notesField", "شقة في المعادي");
            form(open, "feeTypeCombo", "ساعات قانونية", "capField", "5000");
            // The last five calls are the valid ones: one agreement per type (fixed, success
            // percentage, contingent, hourly, retainer).
            form(open, "feeTypeCombo", "مقطوعة", "amountField", "5000");
            form(open, "feeTypeCombo", "نسبة من التحصيل", "percentageField", "40");
            form(open, "feeTypeCombo", "مبلغ مشروط بالنجاح", "amountField", "8000", "conditionField", "حكم نهائي");
            form(open, "feeTypeCombo", "ساعات قانونية", "rateField", "200", "capField", "10000");
            form(open, "feeTypeCombo", "اشتراك دوري", "amountField", "1500", "includedHoursField", "10", "rateField", "250");
        });
        String errors = FxTestSupport.allDialogText();
        // The refused percentage is expected back formatted with two decimals, as 40.50%.
        assertTrue(errors.contains("40.50%") && errors.contains("عينية") && errors.contains("تعرفة الساعة"), errors);

        Map<FeeAgreementType, FeeAgreement> saved = dao.getFeeAgreementsByLawsuitId(summary.getRecordId()).stream()
                .collect(Collectors.toMap(FeeAgreement::getFeeType, a -> a));
        // Five distinct types are saved; toMap would throw if any type had been stored twice.
        assertEquals(5, saved.size());
        assertEquals(5000, saved.get(FeeAgreementType.FIXED).getFixedDetails().getTotalAmount(), 0.001);
        assertEquals(40, saved.get(FeeAgreementType.SUCCESS_PERCENTAGE).getSuccessDetails().getSuccessPercentage(), 0.001);
        assertEquals("حكم نهائي", saved.get(FeeAgreementType.CONTINGENT_FIXED).getContingentDetails().getSuccessCondition());
        assertEquals(10000, saved.get(FeeAgreementType.HOURLY).getHourlyDetails().getCostCap(), 0.001);
        assertEquals(10, saved.get(FeeAgreementType.RETAINER).getRetainerDetails().getIncludedHours());

        // Winning the case books the fixed, contingent and retainer fees (FeeCalculationService);
        // the percentage waits for a collection and the hourly fee for time entries.
        new LawsuitFinancialStateMachine().transition(summary.getRecordId(), FinancialState.WON, "");
        // 5000 + 8000 + 1500 = 14500.
        assertEquals(5000 + 8000 + 1500, dao.getTotalFeesForLawsuit(summary.getRecordId()), 0.001);
    }

    @Test
    void timeEntryIsRecordedAgainstTheHourlyAgreement() throws Exception {
        UnifiedFeeSummary summary = record(RecordType.LAWSUIT);
        // The hourly agreement is stored directly through the DAO, so only the time-entry step
        // goes through the dialog.
        FeeAgreement hourly = new FeeAgreement();
        hourly.setRecordType("LAWSUIT");
        hourly.setLawsuitId(summary.getRecordId());
        hourly.setClientId(client.getId());
        hourly.setStatus("سارية");
        hourly.setFeeType(FeeAgreementType.HOURLY);
        HourlyFeeDetails details = new HourlyFeeDetails();
        details.setHourlyRate(200);
        hourly.setHourlyDetails(details);
        dao.saveFeeAgreement(hourly);
        FeeAgreementDialogController dialog = FxTestSupport.load("/com/example/demo/fee-agreement-dialog.fxml");

        FxTestSupport.onFx(() -> {
            // The dialog's summary is set first, so handleTimeEntry can reach this lawsuit's
            // agreement.
            dialog.setSummary(summary);
            form(() -> call(dialog, "handleTimeEntry"), "durationField", "90", "descriptionField", "صحيفة دعوى");
        });
        List<TimeEntry> entries = dao.getTimeEntriesByAgreementId(hourly.getAgreementId());
        assertEquals(1, entries.size());
        // The 90 typed into the duration field is stored as 90 minutes.
        assertEquals(90, entries.get(0).getDurationMinutes());
        assertEquals(summary.getRecordId(), entries.get(0).getLawsuitId());
        assertTrue(entries.get(0).isBillable());
    }

    /**
     * The statement's export and invoice buttons write these PDFs, then open them with
     * Desktop.open, which blocks the FX thread under Xvfb; so the generators are called here with
     * the statement's own summary and rows, as the handlers pass them.
     */
    @Test
    void statementPdfAndInvoiceHoldTheAmountsAndVat() throws Exception {
        AccountStatementController c = statement(lawsuitWithVat(String.valueOf(System.nanoTime())));
        // The generators get the controller's own summary and transaction list, the objects its
        // handlers would pass.
        UnifiedFeeSummary summary = field(c, "summary");
        String statementText = Probe.pdfText(new File(new AccountStatementPDFGenerator().generateStatement(summary, field(c, "transactionsList"))));
        String invoiceText = Probe.pdfText(new File(new UnifiedInvoiceGenerator().generateInvoice(summary)));
        LocalDate today = LocalDate.now();
        // The statement shows two-decimal amounts and the ISO date: fee 1,000.00, paid 400.00, due
        // 600.00, VAT 140.00.
        for (String part : List.of("1,000.00", "400.00", "600.00", "140.00", today.toString())) {
            assertTrue(statementText.contains(part), part + " not in statement:\n" + statementText);
        }
        // The invoice uses yyyy/MM/dd dates, shows the payment opening with a parenthesis and the
        // total with VAT as 1000 + 140 = 1,140.
        for (String part : List.of("1,000", "(400", "600", "140", "1,140", today.format(DateTimeFormatter.ofPattern("yyyy/MM/dd")))) {
            assertTrue(invoiceText.contains(part), part + " not in invoice:\n" + invoiceText);
        }
    }

    /**
     * The fee details window shows the lawsuit's payments as paid when it opens, after an item is
     * marked paid, and on its invoice (written as printInvoice writes it, past the save dialog).
     */
    @Test
    void feeDetailsKeepThePaymentsAsPaidAfterAChangeAndOnTheInvoice() throws Exception {
        UnifiedFeeSummary lawsuit = record(RecordType.LAWSUIT);
        int id = lawsuit.getRecordId();
        // An unpaid 20000 item and a 3000 item already marked paid; the payment of 13000 below is
        // the only money received.
        dao.addLawsuitFeeItem(new LawsuitFeeItem(id, client.getId(), "أتعاب", 20000));
        LawsuitFeeItem paidItem = new LawsuitFeeItem(id, client.getId(), "رسوم", 3000);
        paidItem.setStatus("مدفوع");
        dao.addLawsuitFeeItem(paidItem);
        AccountStatementController statement = statement(lawsuit);
        FxTestSupport.onFx(() -> form(() -> call(statement, "handleAddPayment"), "purposeCombo", "دفعة عادية", "amountField", "13000"));
        LawsuitFeesController fees = FxTestSupport.load("/com/example/demo/lawsuit-fees.fxml");
        LawsuitFeeSummary summary = TestAccess.<List<LawsuitFeeSummary>>field(fees, "allLawsuitFees").stream()
                .filter(s -> s.getLawsuitId() == id).findFirst().orElseThrow();
        LawsuitFeeDetailsController details = FxTestSupport.load("/com/example/demo/lawsuit-fee-details.fxml");
        Label paid = field(details, "paidFeesLabel");
        FxTestSupport.onFx(() -> details.setLawsuitFeeSummary(summary));
        // Paid shows 13000.00, so it comes from payments and the 3000 item's paid status is not
        // added to it.
        assertTrue(paid.getText().startsWith("13000.00"), paid.getText());

        List<LawsuitFeeItem> items = field(details, "feeItems");
        // Toggling the 20000 item's status must not change the paid total either.
        FxTestSupport.onFx(() -> call(details, "toggleItemStatus", items.stream().filter(i -> i.getAmount() == 20000).findFirst().orElseThrow()));
        assertTrue(paid.getText().startsWith("13000.00"), paid.getText());
        // The invoice is written to the user's home directory under a name that carries the
        // lawsuit id.
        File invoice = new File(System.getProperty("user.home"), "invoice-" + id + ".pdf");
        LawsuitInvoiceGenerator.generateLawsuitInvoice(invoice, summary, items);
        assertTrue(Probe.pdfText(invoice).contains("13000.00"));
    }

    /**
     * Printing lends the statement's table to the print layout; the window keeps it and still
     * closes. Where CUPS has no printer, the JDK's PostScript stream service stands in for one; the
     * print dialog is answered with its print button.
     */
    @Test
    void printedStatementStaysWholeAndCloses() throws Exception {
        File ps = File.createTempFile("statement", ".ps");
        ps.deleteOnExit();
        // The first PostScript stream factory writes to the temp file, so the print job can finish
        // without a real printer.
        StreamPrintService file = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(null, "application/postscript")[0]
                .getPrintService(new FileOutputStream(ps));
        // The registered lookup offers only this stream service, both as default and for any
        // flavor.
        PrintServiceLookup.registerServiceProvider(new PrintServiceLookup() {
            public PrintService getDefaultPrintService() { return file; }
            public PrintService[] getPrintServices() { return new PrintService[]{file}; }
            public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) { return getPrintServices(); }
            public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) { return new MultiDocPrintService[0]; }
        });
        // The Swing timer clicks the default button of any showing JDialog every 200 ms, which
        // answers the print dialog that handlePrint opens.
        Timer printButton = new Timer(200, e -> Arrays.stream(java.awt.Window.getWindows())
                .filter(w -> w instanceof JDialog d && d.isShowing() && d.getRootPane().getDefaultButton() != null)
                .forEach(w -> ((JDialog) w).getRootPane().getDefaultButton().doClick()));
        printButton.start();
        AccountStatementController c = statement(lawsuitWithVat(String.valueOf(System.nanoTime())));
        TableView<AccountTransaction> table = field(c, "transactionsTable");
        Stage stage = Probe.host(table);
        FxTestSupport.clearDialogs();
        FxTestSupport.onFx(() -> call(c, "handlePrint"));
        // The timer is stopped once handlePrint returns, so it cannot click dialogs in later
        // tests.
        printButton.stop();
        assertTrue(FxTestSupport.allDialogText().contains("تم إرسال المستند للطابعة"));
        // The table must be back in its host stage's scene after the print layout has borrowed it.
        assertEquals(stage.getScene(), table.getScene());
        FxTestSupport.onFx(() -> call(c, "handleClose"));
        assertTrue(!stage.isShowing());
    }

    // ---- helpers ----

    /**
     * On the FX thread: runs a handler that opens a modal form, then, once the form shows, fills
     * its fields (fx:id/value pairs; the first names a field of that form) and presses its default
     * button. A form still open afterwards (refused input) is closed so the handler returns.
     */
    @SuppressWarnings("unchecked")
    private static void form(Runnable handler, String... fields) {
        // The 20-second deadline bounds how long whenShown waits for the form to appear.
        long deadline = System.currentTimeMillis() + 20_000;
        // Registered before the handler runs, because the handler blocks in the modal until it
        // closes.
        Probe.whenShown("#" + fields[0], deadline, scene -> {
            // Names sit at even indexes and values at odd ones; an odd-length array throws at
            // fields[i + 1].
            for (int i = 0; i < fields.length; i += 2) {
                Node node = scene.lookup("#" + fields[i]);
                // Text fields get the text, check boxes get parsed "true"/"false", and any other
                // node is treated as a String combo.
                if (node instanceof TextField t) t.setText(fields[i + 1]);
                else if (node instanceof CheckBox b) b.setSelected(Boolean.parseBoolean(fields[i + 1]));
                else ((ComboBox<String>) node).setValue(fields[i + 1]);
            }
            scene.getRoot().lookupAll(".button").stream().map(Button.class::cast)
                    .filter(Button::isDefaultButton).findFirst().orElseThrow().fire();
            // A refused form stays open after the button press; closing it lets the blocked
            // handler return.
            if (scene.getWindow().isShowing()) ((Stage) scene.getWindow()).close();
        });
        handler.run();
    }

    /** Picks a value as the user does: a programmatic setValue alone fires no action event here. */
    private static <T> void choose(Object controller, String combo, T value) {
        FxTestSupport.onFx(() -> {
            ComboBox<T> box = field(controller, combo);
            // setValue alone fires no action event here, so one is fired by hand to trigger the
            // screen's reaction.
            box.setValue(value);
            box.fireEvent(new ActionEvent());
        });
    }

    @Test
    void searchByCourtNameCountsTheRowsItFinds() throws Exception {
        // The unique court name means the search and the count must each find exactly this one
        // lawsuit.
        String court = "محكمة " + System.nanoTime();
        Lawsuit lawsuit = new Lawsuit();
        lawsuit.setClient(client);
        lawsuit.setCaseNumber(String.valueOf(System.nanoTime()));
        lawsuit.setCaseYear(2024);
        lawsuit.setCourtName(court);
        dao.addLawsuit(lawsuit);
        assertEquals(1, dao.searchUnifiedFeeSummaries(court, "الكل", "الكل", 0, 10).size());
        assertEquals(1, dao.getUnifiedFeeSummaryCount(court, "الكل", "الكل"));
    }

    @Test
    void editedCourtExpenseDrawsOnTheTrustFundWhenTicked() throws Exception {
        UnifiedFeeSummary summary = record(RecordType.LAWSUIT);
        AccountStatementController c = statement(summary);
        TableView<AccountTransaction> table = field(c, "transactionsTable");
        FxTestSupport.onFx(() -> {
            form(() -> call(c, "handleAddPayment"), "purposeCombo", "إيداع أمانة مصروفات", "amountField", "500");
            form(() -> call(c, "handleAddExpense"), "categoryCombo", "قضائي",
                    "descriptionField", "رسم", "amountField", "200", "useTrustFundCheck", "false");
            AccountTransaction expense = table.getItems().stream()
                    .filter(t -> t.getType() == AccountTransaction.TransactionType.EXPENSE).findFirst().orElseThrow();
            // Only the tick changes, with the amount kept at 200, so the fund drops from 500 to
            // 300 and the expense gains its fund id.
            form(() -> call(c, "handleEditTransaction", expense), "amountField", "200", "useTrustFundCheck", "true");
        });
        ExpenseTrustFund fund = dao.getExpenseTrustFundByLawsuitId(summary.getRecordId());
        assertEquals(300, fund.getRemainingAmount(), 0.001);
        assertEquals(fund.getFundId(), dao.getExpensesByLawsuitId(summary.getRecordId()).get(0).getFundId());
    }

    @Test
    void feeItemDialogKeepsAnAmountOfTenMillionOrMore() {
        FeeItem item = new FeeItem();
        item.setDescription("أتعاب");
        // 12,500,000 is at least ten million, the size this test is named for.
        item.setAmount(12_500_000);
        FeeItem saved = FxTestSupport.onFx(() -> {
            FeeItemDialog dialog = new FeeItemDialog(item);
            // The first button type of the pane is passed to the result converter, as pressing
            // that button would; the amount must come back unchanged.
            return dialog.getResultConverter().call(dialog.getDialogPane().getButtonTypes().get(0));
        });
        assertEquals(12_500_000, saved.getAmount(), 0.001);
    }
}
