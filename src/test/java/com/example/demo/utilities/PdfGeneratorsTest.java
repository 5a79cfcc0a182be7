package com.example.demo.utilities;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.AccountTransaction;
import com.example.demo.model.Client;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LawsuitFeeItem;
import com.example.demo.model.LawsuitFeeSummary;
import com.example.demo.model.LawsuitPayment;
import com.example.demo.model.UnifiedFeeSummary;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The PDFs the program writes (account statement, unified invoice, lawsuit invoice, sessions
 * report): each opens with OpenPDF's reader and holds the amounts/dates given. Arabic words are
 * shaped and reordered before drawing, so only digits are checked.
 */
class PdfGeneratorsTest {

    private static final LegalDAO dao = new LegalDAOImpl();
    private static Client client;
    private static Lawsuit lawsuit;

    @BeforeAll
    static void database() throws Exception {
        AppPaths.ensureAppFoldersExist();
        DatabaseManager.initializeDatabaseSchema();
        client = new Client();
        client.setName("موكل فاتورة " + System.nanoTime());
        dao.addClient(client);
        lawsuit = new Lawsuit();
        lawsuit.setClient(client);
        lawsuit.setCaseNumber(String.valueOf(700000 + System.nanoTime() % 100000));
        lawsuit.setCaseYear(2024);
        lawsuit.setCourtName("محكمة");
        dao.addLawsuit(lawsuit);
    }

    private static String text(File pdf) throws Exception {
        assertTrue(pdf.isFile() && Files.size(pdf.toPath()) > 0, pdf + " not written");
        try (PdfReader reader = new PdfReader(pdf.getPath())) {
            PdfTextExtractor extractor = new PdfTextExtractor(reader);
            StringBuilder sb = new StringBuilder();
            for (int p = 1; p <= reader.getNumberOfPages(); p++) sb.append(extractor.getTextFromPage(p)).append('\n');
            return sb.toString();
        }
    }

    private static void assertHas(String text, String... parts) {
        for (String part : parts) assertTrue(text.contains(part), "missing " + part + " in:\n" + text);
    }

    @Test
    void accountStatementHoldsTransactionsAndTotals() throws Exception {
        UnifiedFeeSummary summary = new UnifiedFeeSummary(UnifiedFeeSummary.RecordType.LAWSUIT, lawsuit.getId(),
                "قضية " + lawsuit.getCaseNumber(), null, client.getName(), client.getId());
        summary.calculateTotals(4321, 0, 1234);
        AccountTransaction fee = new AccountTransaction();
        fee.setDate(LocalDate.of(2024, 3, 17));
        fee.setType(AccountTransaction.TransactionType.FEE_ITEM);
        fee.setDescription("أتعاب");
        fee.setRequiredAmount(4321);
        fee.setCurrentDue(4321);
        AccountTransaction pay = new AccountTransaction();
        pay.setDate(LocalDate.of(2024, 4, 2));
        pay.setType(AccountTransaction.TransactionType.PAYMENT);
        pay.setDescription("دفعة");
        pay.setPaidAmount(1234);
        pay.setCurrentDue(3087);

        String path = new AccountStatementPDFGenerator().generateStatement(summary, List.of(fee, pay));

        assertHas(text(new File(path)), "4,321", "1,234", "3,087", "2024-03-17", "2024-04-02");
    }

    @Test
    void unifiedInvoiceHoldsStoredItemsAndTotals() throws Exception {
        LawsuitFeeItem item = new LawsuitFeeItem(lawsuit.getId(), client.getId(), "أتعاب", 5678,
                LocalDate.of(2024, 5, 9), null, "مستحق", null);
        dao.addLawsuitFeeItem(item);
        LawsuitPayment payment = new LawsuitPayment();
        payment.setLawsuitId(lawsuit.getId());
        payment.setAmount(2345);
        payment.setPaymentDate(LocalDate.of(2024, 6, 1));
        payment.setNotes("دفعة");
        dao.addLawsuitPayment(payment);
        UnifiedFeeSummary summary = new UnifiedFeeSummary(UnifiedFeeSummary.RecordType.LAWSUIT, lawsuit.getId(),
                "قضية " + lawsuit.getCaseNumber(), null, client.getName(), client.getId());
        summary.calculateTotals(5678, 0, 2345);

        String path = new UnifiedInvoiceGenerator().generateInvoice(summary);

        assertHas(text(new File(path)), "5,678", "(2,345", "3,333", "2024/05/09", "2024/06/01");
    }

    @Test
    void lawsuitInvoiceHoldsItemsAndTotals() throws Exception {
        LawsuitFeeSummary summary = new LawsuitFeeSummary(lawsuit.getId(), lawsuit.getCaseNumber(), "موضوع",
                client.getName(), client.getId());
        summary.setTotalFees(9876);
        summary.setPaidFees(1111);
        List<LawsuitFeeItem> items = List.of(
                new LawsuitFeeItem(lawsuit.getId(), client.getId(), "أتعاب", 7000, null, null, "مستحق", null),
                new LawsuitFeeItem(lawsuit.getId(), client.getId(), "مقدم", 1111, null, null, "مدفوع", null));
        File file = AppPaths.REPORTS_DIR.resolve("invoice-" + System.nanoTime() + ".pdf").toFile();

        LawsuitInvoiceGenerator.generateLawsuitInvoice(file, summary, items);

        assertHas(text(file), "9876.00", "7000.00", "1111.00", "8765.00", "INV-" + lawsuit.getId());
    }

    @Test
    void sessionsReportListsTheSessionsGiven() throws Exception {
        JudicialSession first = new JudicialSession(LocalDate.of(2024, 2, 11), "1", "تأجيل");
        JudicialSession second = new JudicialSession(LocalDate.of(2024, 2, 25), "2", "حجز للحكم");
        dao.addSession(first, lawsuit.getId());
        dao.addSession(second, lawsuit.getId());
        DateManager dm = DateManager.getInstance();

        File report = PDFReportGenerator.generateSessionsReport(List.of(first, second),
                LocalDate.of(2024, 2, 1), LocalDate.of(2024, 2, 29));

        String text = text(report);
        assertHas(text, lawsuit.getCaseNumber(), "2024",
                dm.formatDateNumeric(first.getDate()).replaceAll("[^0-9/]", ""),
                dm.formatDateNumeric(second.getDate()).replaceAll("[^0-9/]", ""));
    }
}
