/*
 * Builds a PDF account statement for one fee summary and its transactions, and saves it under a
 * folder on the user's Desktop. generateStatement picks the folder and file name, opens the
 * document, and adds four sections in page order: a coloured title block, a transactions table, a
 * summary grid and a footer note. Each section reuses one font made per document and the shared
 * colour constants. Every string passes through processArabicText before layout, so the text is
 * shaped and reordered before iText places it. The embedded font bytes are loaded once per class
 * and shared by all instances.
 */
package com.example.demo.utilities;

import com.example.demo.model.AccountTransaction;
import com.example.demo.model.UnifiedFeeSummary;
import com.ibm.icu.text.ArabicShaping;
import com.ibm.icu.text.ArabicShapingException;
import com.ibm.icu.text.Bidi;
import com.itextpdf.io.font.PdfEncodings;
import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.borders.SolidBorder;
import com.itextpdf.layout.element.Cell;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.properties.TextAlignment;
import com.itextpdf.layout.properties.UnitValue;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

public class AccountStatementPDFGenerator {

    /**
     * Holds the bundled font bytes, or null when the resource is absent or reading it fails;
     * createArabicFont falls back to a named font when this is null.
     */
    private static byte[] arabicFontBytes;
    private static final DeviceRgb HEADER_BG = new DeviceRgb(156, 39, 176);
    private static final DeviceRgb HEADER_TEXT = new DeviceRgb(255, 255, 255);
    private static final DeviceRgb PRIMARY_COLOR = new DeviceRgb(25, 42, 86);
    private static final DeviceRgb SECONDARY_COLOR = new DeviceRgb(245, 247, 250);
    private static final DeviceRgb SUCCESS_COLOR = new DeviceRgb(15, 107, 54);
    private static final DeviceRgb WARNING_COLOR = new DeviceRgb(192, 57, 43);
    private static final DeviceRgb INFO_COLOR = new DeviceRgb(41, 128, 185);
    private static final DeviceRgb TEXT_COLOR = new DeviceRgb(52, 73, 94);
    private static final DeviceRgb LIGHT_GRAY = new DeviceRgb(240, 240, 240);
    private static final DeviceRgb BORDER_COLOR = new DeviceRgb(200, 200, 200);
    private static final DeviceRgb DEBIT_COLOR = new DeviceRgb(192, 57, 43);
    private static final DeviceRgb CREDIT_COLOR = new DeviceRgb(39, 174, 96);

    static {
        // getResourceAsStream returns null for a missing resource, so the field simply stays null
        // instead of throwing.
        try (var is = AccountStatementPDFGenerator.class.getResourceAsStream("/fonts/amiri.ttf")) {
            if (is != null) arabicFontBytes = is.readAllBytes();
        } catch (IOException e) { arabicFontBytes = null; }
    }

    /**
     * The same formatter is used for table and summary amounts, so both sections show numbers in
     * one format.
     */
    private final DecimalFormat numberFormat = CurrencyManager.getPlainFormatter();
    private final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * Prefers the bundled font, fully embedded so the PDF renders the same anywhere; otherwise
     * tries "Arial" by name. Any IOException from either attempt drops to Helvetica, and only a
     * failure there propagates to the caller.
     */
    private PdfFont createArabicFont() throws IOException {
        try {
            if (arabicFontBytes != null) {
                return PdfFontFactory.createFont(arabicFontBytes, PdfEncodings.IDENTITY_H,
                        PdfFontFactory.EmbeddingStrategy.FORCE_EMBEDDED);
            }
            return PdfFontFactory.createFont("Arial", PdfEncodings.IDENTITY_H,
                    PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED);
        } catch (IOException e) {
            return PdfFontFactory.createFont("Helvetica", PdfEncodings.IDENTITY_H,
                    PdfFontFactory.EmbeddingStrategy.PREFER_NOT_EMBEDDED);
        }
    }

    /**
     * Turns logical-order Arabic into what a left-to-right glyph layout can draw: shaping replaces
     * letters with their joined contextual forms, then Bidi with a right-to-left paragraph level
     * reorders the string into visual order and mirrors paired characters such as brackets. Null
     * or empty input yields "", and a shaping error returns the text unshaped.
     */
    private String processArabicText(String text) {
        if (text == null || text.isEmpty()) return "";
        try {
            ArabicShaping shaping = new ArabicShaping(ArabicShaping.LETTERS_SHAPE);
            String shaped = shaping.shape(text);
            Bidi bidi = new Bidi(shaped, Bidi.DIRECTION_RIGHT_TO_LEFT);
            return bidi.writeReordered(Bidi.DO_MIRRORING);
        } catch (ArabicShapingException e) { return text; }
    }

    public String generateStatement(UnifiedFeeSummary summary, List<AccountTransaction> transactions)
            throws IOException {

        String desktopPath = System.getProperty("user.home") + File.separator + "Desktop";
        // Lawsuit records go to one Desktop subfolder and every other record type to a second one.
        String folderName = summary.getRecordType() == UnifiedFeeSummary.RecordType.LAWSUIT
                ? "كشوفات القضايا" : "كشوفات الشركات";
        String dirPath = desktopPath + File.separator + folderName;
        File dir = new File(dirPath);
        // The mkdirs result is not checked; if the folder cannot be created, the failure surfaces
        // when PdfWriter opens the file.
        if (!dir.exists()) dir.mkdirs();

        // Only the record name is sanitised: each of \ / : * ? " < > | becomes "_", so a name
        // "A/B" contributes "A_B". The date part uses yyyy-MM-dd, so a second statement for the
        // same record on the same day targets the same path.
        String fileName = String.format("كشف-حساب-%s-%s-%s.pdf",
                summary.getRecordTypeDisplay(),
                summary.getName().replaceAll("[\\\\/:*?\"<>|]", "_"),
                LocalDate.now().format(dateFormatter));

        String filePath = dirPath + File.separator + fileName;
        File file = new File(filePath);

        // The resources close in reverse order, so the Document is closed first. Closing it
        // completes and writes the PDF, which means the file is only finished once this block
        // exits.
        try (PdfWriter writer = new PdfWriter(file);
             PdfDocument pdf = new PdfDocument(writer);
             Document document = new Document(pdf, PageSize.A4)) {

            // 36 points on each side is half an inch, at 72 points per inch.
            document.setMargins(36, 36, 36, 36);
            // The font is created inside the block because it is tied to this PDF, and it is
            // passed to every section.
            PdfFont arabicFont = createArabicFont();

            addHeader(document, summary, arabicFont);
            addTransactionsTable(document, transactions, arabicFont);
            addSummarySection(document, summary, arabicFont);
            addFooter(document, arabicFont);
        }

        // The returned path points to a complete file because the try block has already closed the
        // document.
        return filePath;
    }

    private void addHeader(Document document, UnifiedFeeSummary summary, PdfFont font) {
        // A one-column, full-width table holding a single filled cell gives a full-width coloured
        // banner.
        Table headerTable = new Table(UnitValue.createPercentArray(new float[]{1})).useAllAvailableWidth().setMarginBottom(20);
        Cell headerCell = new Cell().setBackgroundColor(HEADER_BG).setPadding(15).setBorder(null);

        headerCell.add(new Paragraph(processArabicText("كشف حساب تفصيلي"))
                .setFont(font).setFontSize(24).setFontColor(HEADER_TEXT).setTextAlignment(TextAlignment.CENTER));
        headerCell.add(new Paragraph(processArabicText(summary.getRecordTypeDisplay() + ": " + summary.getName()))
                .setFont(font).setFontSize(14).setFontColor(HEADER_TEXT).setTextAlignment(TextAlignment.CENTER));
        headerCell.add(new Paragraph(processArabicText("العميل: " + summary.getClientName()))
                .setFont(font).setFontSize(12).setFontColor(HEADER_TEXT).setTextAlignment(TextAlignment.CENTER));
        headerCell.add(new Paragraph(processArabicText("تاريخ الإصدار: " + LocalDate.now().format(dateFormatter)))
                .setFont(font).setFontSize(11).setFontColor(HEADER_TEXT).setTextAlignment(TextAlignment.CENTER));

        headerTable.addCell(headerCell);
        document.add(headerTable);
    }

    private void addTransactionsTable(Document document,
                                      List<AccountTransaction> transactions, PdfFont font) {

        // The section titles are right-aligned, unlike the centred cell text.
        document.add(new Paragraph(processArabicText("حركة الحساب"))
                .setFont(font).setFontSize(14).setFontColor(PRIMARY_COLOR)
                .setBold().setTextAlignment(TextAlignment.RIGHT).setMarginBottom(10));

        // The seven relative widths give the description column about 2.5 times the share of the
        // narrow columns.
        Table table = new Table(UnitValue.createPercentArray(new float[]{1.2f, 1.0f, 2.5f, 1.0f, 1.0f, 1.2f, 1.2f}))
                .useAllAvailableWidth().setMarginBottom(20);

        String[] headers = {"التاريخ", "النوع", "الوصف", "المطلوب", "المدفوع", "المستحق", "الرصيد"};
        for (String header : headers) {
            Cell cell = new Cell().setBackgroundColor(PRIMARY_COLOR).setPadding(8)
                    .add(new Paragraph(processArabicText(header))
                            .setFont(font).setFontSize(10).setFontColor(HEADER_TEXT)
                            .setTextAlignment(TextAlignment.CENTER));
            // Header cells are repeated at the top of each page when the table breaks across
            // pages.
            table.addHeaderCell(cell);
        }

        // Cells fill the seven columns row by row, so each transaction must add exactly seven
        // cells or later rows shift. An empty list leaves only the header row, and a null list
        // throws NullPointerException here.
        for (AccountTransaction trans : transactions) {
            table.addCell(createCell(font, trans.getDate() != null ? trans.getDate().format(dateFormatter) : "-", TEXT_COLOR));
            table.addCell(createTypeCell(font, trans.getTypeDisplay()));
            table.addCell(createCell(font, trans.getDescription(), TEXT_COLOR));

            // المطلوب (أحمر)
            String requiredStr = trans.getRequiredAmount() > 0.01
                    ? numberFormat.format(trans.getRequiredAmount()) : "";
            Cell requiredCell = new Cell().setPadding(5).setBorder(new SolidBorder(LIGHT_GRAY, 0.5f))
                    .add(new Paragraph(processArabicText(requiredStr))
                            .setFont(font).setFontSize(9)
                            .setFontColor(requiredStr.isEmpty() ? TEXT_COLOR : DEBIT_COLOR)
                            .setTextAlignment(TextAlignment.CENTER));
            table.addCell(requiredCell);

            // المدفوع (أخضر)
            String paidStr = trans.getPaidAmount() > 0.01
                    ? numberFormat.format(trans.getPaidAmount()) : "";
            Cell paidCell = new Cell().setPadding(5).setBorder(new SolidBorder(LIGHT_GRAY, 0.5f))
                    .add(new Paragraph(processArabicText(paidStr))
                            .setFont(font).setFontSize(9)
                            .setFontColor(paidStr.isEmpty() ? TEXT_COLOR : CREDIT_COLOR)
                            .setTextAlignment(TextAlignment.CENTER));
            table.addCell(paidCell);

            // المستحق (أحمر عريض)
            String dueStr = trans.getCurrentDue() > 0.01
                    ? numberFormat.format(trans.getCurrentDue()) : "0.00";
            Cell dueCell = new Cell().setPadding(5).setBorder(new SolidBorder(LIGHT_GRAY, 0.5f))
                    .add(new Paragraph(processArabicText(dueStr))
                            .setFont(font).setFontSize(9)
                            .setFontColor(trans.getCurrentDue() > 0.01 ? DEBIT_COLOR : TEXT_COLOR)
                            .setBold().setTextAlignment(TextAlignment.CENTER));
            table.addCell(dueCell);

            // الرصيد (أزرق عريض)
            String balStr = trans.getCurrentBalance() > 0.01
                    ? numberFormat.format(trans.getCurrentBalance()) : "0.00";
            Cell balCell = new Cell().setPadding(5).setBorder(new SolidBorder(LIGHT_GRAY, 0.5f))
                    .add(new Paragraph(processArabicText(balStr))
                            .setFont(font).setFontSize(9)
                            .setFontColor(trans.getCurrentBalance() > 0.01 ? INFO_COLOR : TEXT_COLOR)
                            .setBold().setTextAlignment(TextAlignment.CENTER));
            table.addCell(balCell);
        }

        document.add(table);
    }

    /**
     * A null text becomes an empty cell because processArabicText maps null to "".
     */
    private Cell createCell(PdfFont font, String text, DeviceRgb color) {
        return new Cell().setPadding(5).setBorder(new SolidBorder(LIGHT_GRAY, 0.5f))
                .add(new Paragraph(processArabicText(text))
                        .setFont(font).setFontSize(9).setFontColor(color)
                        .setTextAlignment(TextAlignment.CENTER));
    }

    /**
     * The three known type labels get their own background and text colours, and any other label
     * falls back to gray. A null type throws NullPointerException, because a string switch cannot
     * take null.
     */
    private Cell createTypeCell(PdfFont font, String type) {
        DeviceRgb bgColor, textColor;
        switch (type) {
            case "بند أتعاب": bgColor = new DeviceRgb(227, 242, 253); textColor = new DeviceRgb(25, 118, 210); break;
            case "دفعة": bgColor = new DeviceRgb(232, 245, 233); textColor = new DeviceRgb(56, 142, 60); break;
            case "مصروف": bgColor = new DeviceRgb(255, 243, 224); textColor = new DeviceRgb(245, 124, 0); break;
            default: bgColor = LIGHT_GRAY; textColor = TEXT_COLOR;
        }
        return new Cell().setBackgroundColor(bgColor).setPadding(5).setBorder(new SolidBorder(LIGHT_GRAY, 0.5f))
                .add(new Paragraph(processArabicText(type))
                        .setFont(font).setFontSize(9).setFontColor(textColor)
                        .setTextAlignment(TextAlignment.CENTER));
    }

    private void addSummarySection(Document document, UnifiedFeeSummary summary, PdfFont font) {
        document.add(new Paragraph(processArabicText("ملخص الحساب"))
                .setFont(font).setFontSize(14).setFontColor(PRIMARY_COLOR)
                .setBold().setTextAlignment(TextAlignment.RIGHT).setMarginBottom(10));

        // Cells wrap every three: without VAT, six cells fill two rows; with VAT, seven cells
        // leave a third row holding one cell.
        Table summaryTable = new Table(UnitValue.createPercentArray(new float[]{1, 1, 1}))
                .useAllAvailableWidth().setMarginBottom(20);

        addSummaryCell(summaryTable, font, "إجمالي الأتعاب", numberFormat.format(summary.getTotalFees()), TEXT_COLOR);
        // VAT is shown only above 0.005, so a total that would format as zero is omitted rather
        // than printed as 0.00.
        if (summary.getVatTotal() > 0.005) {
            addSummaryCell(summaryTable, font, "ضريبة القيمة المضافة",
                    numberFormat.format(summary.getVatTotal()), TEXT_COLOR);
        }
        addSummaryCell(summaryTable, font, "إجمالي المدفوع", numberFormat.format(summary.getTotalPaid()), SUCCESS_COLOR);
        addSummaryCell(summaryTable, font, "المستحق على العميل", numberFormat.format(summary.getDue()), WARNING_COLOR);
        addSummaryCell(summaryTable, font, "إجمالي المصروفات", numberFormat.format(summary.getTotalExpenses()), TEXT_COLOR);
        addSummaryCell(summaryTable, font, "أرباح المكتب المتوقعة", numberFormat.format(summary.getExpectedProfit()), PRIMARY_COLOR);
        addSummaryCell(summaryTable, font, "الرصيد للعميل", numberFormat.format(summary.getBalance()), INFO_COLOR);

        document.add(summaryTable);
    }

    /**
     * Each cell stacks a small label over a larger bold value coloured by the caller, so the
     * figures stand out in the grid.
     */
    private void addSummaryCell(Table table, PdfFont font, String label, String value, DeviceRgb valueColor) {
        Cell cell = new Cell().setBackgroundColor(SECONDARY_COLOR).setPadding(10)
                .setBorder(new SolidBorder(BORDER_COLOR, 0.5f));
        cell.add(new Paragraph(processArabicText(label))
                .setFont(font).setFontSize(10).setFontColor(TEXT_COLOR).setTextAlignment(TextAlignment.CENTER));
        cell.add(new Paragraph(processArabicText(value))
                .setFont(font).setFontSize(14).setFontColor(valueColor)
                .setBold().setTextAlignment(TextAlignment.CENTER));
        table.addCell(cell);
    }

    private void addFooter(Document document, PdfFont font) {
        // The footer comes after the summary table and is spaced 20 points below it.
        document.add(new Paragraph(processArabicText("* هذا كشف حساب رسمي صادر من النظام"))
                .setFont(font).setFontSize(10).setFontColor(TEXT_COLOR)
                .setTextAlignment(TextAlignment.CENTER).setMarginTop(20));
    }
}
