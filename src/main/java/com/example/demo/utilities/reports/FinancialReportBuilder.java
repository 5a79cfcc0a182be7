/*
 * Builds and shows the account statement for one lawsuit. It loads the lawsuit and its account
 * transactions through LegalDAOImpl, turns each transaction into a row of display strings and
 * accumulates fee, payment and expense totals. It then fills the account-statement.html template
 * with office settings, case data, totals and rows, and hands the rendered HTML to
 * ReportPreviewWindow.show. Every failure, including a missing lawsuit, is logged and shown in an
 * error dialog rather than thrown to the caller.
 */
package com.example.demo.utilities.reports;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.AccountTransaction;
import com.example.demo.model.Lawsuit;
import com.example.demo.utilities.AppSettings;
import com.example.demo.utilities.ErrorDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * منشئ التقرير المالي — يبني بيانات كشف الحساب ويعرضها عبر ReportPreviewWindow.
 * يحسب إجماليات الأتعاب والمدفوع والمصروفات، والرصيد (أتعاب - مدفوع)، ويمررها للقالب.
 */
public class FinancialReportBuilder {

    private static final Logger logger = LoggerFactory.getLogger(FinancialReportBuilder.class);

    /**
     * يولّد كشف حساب احترافي لقضية معيّنة ويعرضه في نافذة.
     *
     * @param lawsuitId معرّف القضية
     */
    public static void generateAccountStatement(int lawsuitId) {
        try {
            LegalDAO dao = new LegalDAOImpl();
            Lawsuit lawsuit = dao.getLawsuitById(lawsuitId);
            // A missing lawsuit is turned into an exception so it reaches the same catch block,
            // log entry and dialog as any other failure.
            if (lawsuit == null) {
                throw new RuntimeException("القضية غير موجودة: " + lawsuitId);
            }

            // جلب حركات الحساب
            List<AccountTransaction> transactions = dao.getAccountTransactions(lawsuitId, true);

            // حساب الإجماليات
            double totalFees = 0;
            double totalPaid = 0;
            double totalExpenses = 0;
            List<Map<String, String>> transactionRows = new ArrayList<>();

            // One yyyy-MM-dd formatter is shared by the transaction rows and the REPORT_DATE
            // field.
            DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd");

            for (AccountTransaction t : transactions) {
                Map<String, String> row = new HashMap<>();
                row.put("DATE", t.getDate() != null ? t.getDate().format(fmt) : "—");
                row.put("DESCRIPTION", t.getDescription() != null ? t.getDescription() : "—");
                row.put("TYPE", t.getType() != null ? t.getType().getDisplayName() : "—");
                // The AMOUNT column shows the paid amount for PAYMENT rows, matching their totals,
                // and the required amount for every other row.
                boolean isPayment = t.getType() != null && "PAYMENT".equals(t.getType().name());
                row.put("AMOUNT", formatAmount(isPayment ? t.getPaidAmount() : t.getRequiredAmount()));
                transactionRows.add(row);

                // A row with a null type still appears in the table with '—' but adds to no total.
                // The switch has no default, so a type other than FEE_ITEM, PAYMENT or EXPENSE is
                // likewise only listed.
                if (t.getType() != null) {
                    switch (t.getType()) {
                        case FEE_ITEM -> totalFees += t.getRequiredAmount();
                        case PAYMENT -> totalPaid += t.getPaidAmount();
                        case EXPENSE -> totalExpenses += t.getRequiredAmount();
                    }
                }
            }

            // Expenses are shown but left out of the balance. For example, fees 5000, paid 3000
            // and expenses 400 give a balance of 2000, and paying more than the fees gives a
            // negative balance.
            double balance = totalFees - totalPaid;

            // بناء القالب
            ReportTemplate template = ReportTemplate.load("account-statement.html");
            // STATUS_TEXT and STATUS_BADGE are fixed strings, so every statement shows the same
            // status whatever the lawsuit's state.
            String html = template
                    .set("OFFICE_NAME", AppSettings.getOfficeName())
                    .set("OFFICE_PHONE", AppSettings.getOfficePhone())
                    .set("OFFICE_ADDRESS", AppSettings.getOfficeAddress())
                    .set("REPORT_DATE", LocalDate.now().format(fmt))
                    .set("CLIENT_NAME", getClientName(lawsuit))
                    .set("CASE_NUMBER", lawsuit.getCaseNumber() != null ? lawsuit.getCaseNumber() : "—")
                    .set("COURT_NAME", lawsuit.getCourtName() != null ? lawsuit.getCourtName() : "—")
                    .set("STATUS_TEXT", "جارية")
                    .set("STATUS_BADGE", "badge-success")
                    .set("TOTAL_FEES", formatAmount(totalFees))
                    .set("TOTAL_PAID", formatAmount(totalPaid))
                    .set("TOTAL_EXPENSES", formatAmount(totalExpenses))
                    .set("BALANCE", formatAmount(balance))
                    .set("FOOTER_MESSAGE", AppSettings.getPdfMessage())
                    .loop("TRANSACTIONS", transactionRows)
                    .render();

            String title = "كشف حساب — " + getClientName(lawsuit);
            ReportPreviewWindow.show(title, html);

        } catch (Exception e) {
            // The lawsuit id goes into the placeholder and the exception, as the last argument, is
            // logged with its stack trace.
            logger.error("فشل توليد كشف الحساب للقضية {}", lawsuitId, e);
            ErrorDialog.showUnexpected("فشل توليد التقرير", e);
        }
    }

    /**
     * Formats with grouping separators and two decimals in the JVM's default locale, then appends
     * the configured currency. In an English locale, 1234.5 becomes 1,234.50 followed by the
     * currency.
     */
    private static String formatAmount(double amount) {
        return String.format("%,.2f %s", amount, AppSettings.getCurrency());
    }

    /**
     * The first entry of the clients list wins; the single client field is used only when that
     * list is null or empty, and '—' when both are absent.
     */
    private static String getClientName(Lawsuit lawsuit) {
        if (lawsuit.getClients() != null && !lawsuit.getClients().isEmpty()) {
            return lawsuit.getClients().get(0).getName();
        }
        if (lawsuit.getClient() != null) {
            return lawsuit.getClient().getName();
        }
        return "—";
    }
}
