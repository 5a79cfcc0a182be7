/*
 * Renders one lawsuit invoice as an A4 PDF, drawing the header, client details, an itemised table,
 * a vertical financial summary, signature lines and a footer, in that order. The public entry
 * point opens the writer, PDF document and layout document together. It creates the font once per
 * invoice and hands it, with the resolved currency text, to each section builder, which appends
 * its elements to the shared Document. All Arabic text goes through shape() before it reaches a
 * Paragraph, so glyphs arrive already joined and in visual right-to-left order. The font bytes are
 * read once per class load and reused by every invoice.
 */
package com.example.demo.pdfgeneratorguide;

import com.example.demo.model.Expense;
import com.example.demo.model.LawsuitFeeItem;
import com.example.demo.model.LawsuitFeeSummary;
import com.ibm.icu.text.ArabicShaping;
import com.ibm.icu.text.ArabicShapingException;
import com.ibm.icu.text.Bidi;
import com.itextpdf.io.font.PdfEncodings;
import com.itextpdf.io.image.ImageData;
import com.itextpdf.io.image.ImageDataFactory;
import com.itextpdf.kernel.colors.ColorConstants;
import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.kernel.pdf.canvas.draw.SolidLine;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.borders.Border;
import com.itextpdf.layout.borders.SolidBorder;
import com.itextpdf.layout.element.Cell;
import com.itextpdf.layout.element.IBlockElement;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.element.LineSeparator;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.properties.HorizontalAlignment;
import com.itextpdf.layout.properties.TextAlignment;
import com.itextpdf.layout.properties.UnitValue;
import com.itextpdf.layout.properties.VerticalAlignment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * مولد فواتير الدعاوى القضائية
 */
public class LawsuitInvoiceGenerator {
    private static final Logger logger = LoggerFactory.getLogger(LawsuitInvoiceGenerator.class);
    // ألوان
    private static final DeviceRgb HEADER_BG = new DeviceRgb(70, 130, 180);
    private static final DeviceRgb HEADER_TEXT = new DeviceRgb(255, 255, 255);
    private static final DeviceRgb PRIMARY_COLOR = new DeviceRgb(25, 42, 86);
    private static final DeviceRgb GARS_ORANGE_COLOR = new DeviceRgb(232, 146, 31);
    private static final DeviceRgb SECONDARY_COLOR = new DeviceRgb(245, 247, 250);
    private static final DeviceRgb ACCENT_COLOR = new DeviceRgb(41, 128, 185);
    private static final DeviceRgb SUCCESS_COLOR = new DeviceRgb(15, 107, 54);
    private static final DeviceRgb WARNING_COLOR = new DeviceRgb(119, 97, 8);
    private static final DeviceRgb TEXT_COLOR = new DeviceRgb(52, 73, 94);
    private static final DeviceRgb LIGHT_GRAY = new DeviceRgb(240, 240, 240);
    /**
     * Shared by every bordered cell and by the footer separator, so table grid lines all use one
     * colour.
     */
    private static final DeviceRgb BORDER_COLOR = new DeviceRgb(200, 200, 200);

    // كاش لخط عربي
    private static byte[] arabicFontBytes;

    static {
        // Runs once when the class loads. A missing resource or a read failure leaves
        // arabicFontBytes null, which makes createArabicFont take its fallback path instead of
        // failing every invoice.
        try (InputStream fontStream = LawsuitInvoiceGenerator.class.getResourceAsStream("/fonts/amiri.ttf")) {
            if (fontStream != null) {
                arabicFontBytes = fontStream.readAllBytes();
                logger.info("Arabic font loaded successfully for lawsuit invoices.");
            } else {
                logger.warn("Arabic font file not found. Will use fallback font.");
                arabicFontBytes = null;
            }
        } catch (IOException e) {
            logger.warn("Failed to load Arabic font: {}", e.getMessage());
            arabicFontBytes = null;
        }
    }

    /**
     * Builds a new PdfFont for each invoice from the cached bytes, because iText binds a PdfFont
     * to the document it is used in. The embedded font is tried first, then a font named "Arial",
     * then the Helvetica standard font. An IOException from the Helvetica attempt is not caught
     * here and propagates to the caller.
     */
    private static PdfFont createArabicFont() throws IOException {
        try {
            if (arabicFontBytes != null) {
                return PdfFontFactory.createFont(
                        arabicFontBytes,
                        PdfEncodings.IDENTITY_H,
                        PdfFontFactory.EmbeddingStrategy.FORCE_EMBEDDED
                );
            }
            // Reached only when the bundled font could not be read at class load. This call can
            // itself throw IOException, which sends control to the Helvetica branch below.
            return PdfFontFactory.createFont(
                    "Arial",
                    PdfEncodings.IDENTITY_H,
                    PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED
            );
        } catch (IOException e) {
            // This branch also catches IOException from the embedded-bytes attempt, so a corrupt
            // font file lands here as well.
            logger.warn("Fallback to Helvetica: {}", e.getMessage());
            return PdfFontFactory.createFont(
                    "Helvetica",
                    PdfEncodings.IDENTITY_H,
                    PdfFontFactory.EmbeddingStrategy.PREFER_NOT_EMBEDDED
            );
        }
    }

    /**
     * يُنشئ فاتورة دعوى قضائية بصيغة PDF.
     */
    public static void generateLawsuitInvoice(File file, LawsuitFeeSummary summary, List<LawsuitFeeItem> items) throws IOException {
        // Passing null expenses omits the expense rows and the expense summary row, and
        // totalExpenses stays 0 in the balance calculation.
        generateLawsuitInvoice(file, summary, items, null);
    }

    /**
     * items must not be null, because it is streamed without a check, while expenses may be null.
     * Any failure, including one raised while the resources close, is rethrown as an IOException
     * that carries the target path.
     */
    public static void generateLawsuitInvoice(File file, LawsuitFeeSummary summary, List<LawsuitFeeItem> items, List<Expense> expenses) throws IOException {
        // Ensure parent directory exists
        File parentDir = file.getParentFile();
        // PdfWriter cannot open a file in a directory that does not exist, so missing parent
        // directories are created first. A bare file name has no parent, and this step is skipped.
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }

        // The resources close in reverse order, Document first, and that close is what finishes
        // writing the PDF. The file is only complete once this block exits normally.
        try (PdfWriter writer = new PdfWriter(file);
             PdfDocument pdf = new PdfDocument(writer);
             Document document = new Document(pdf, PageSize.A4)) {

            // Margins are 15 points on each side, which keeps the whole invoice compact on one A4
            // page for typical item counts.
            document.setMargins(15, 15, 15, 15);

            PdfFont arabicFont = createArabicFont();

            // Get currency from summary for display
            String currency = summary.getCurrency();
            // A null or empty currency is replaced with "$". Every amount string in the table and
            // the summary is built from this one value.
            if (currency == null || currency.isEmpty()) {
                currency = "$"; // Default fallback
            }

            // 1. الترويسة الاحترافية
            addProfessionalHeader(document, summary, arabicFont);

            // 2. معلومات الفاتورة
            addInvoiceDetailsSection(document, summary, arabicFont);

            // 3. جدول التفاصيل
            List<LawsuitFeeItem> feeItems = items.stream()
                    .filter(item -> !item.isPaid())
                    .collect(Collectors.toList());
            // Items are split on isPaid, so each item appears exactly once: unpaid items become
            // fee rows and paid items become payment rows. Both lists keep the input order.
            List<LawsuitFeeItem> paymentItems = items.stream()
                    .filter(item -> item.isPaid())
                    .collect(Collectors.toList());

            // Check if there's any data to show
            if (!feeItems.isEmpty() || !paymentItems.isEmpty() || (expenses != null && !expenses.isEmpty())) {
                addItemsTable(document, feeItems, paymentItems, expenses, arabicFont, currency);
            }

            // 4. الملخص المالي عمودي
            double totalExpenses = 0;
            // Expense totals are summed here from the list, while fee and paid totals come from
            // the summary object. The table rows and the summary figures are therefore computed
            // independently.
            if (expenses != null) {
                totalExpenses = expenses.stream().mapToDouble(Expense::getAmount).sum();
            }
            // The remaining sections are appended in the order called, and each one adds its own
            // top spacing.
            addVerticalFinancialSummary(document, summary, totalExpenses, arabicFont, currency);

            // 5. التوقيعات
            addSignatureSection(document, arabicFont);

            // 6. الفوتر
            addProfessionalFooter(document, arabicFont);
        } catch (Exception e) {
            // Wrapping keeps the method's checked-exception contract at IOException while keeping
            // the cause. Unchecked errors such as a null items list also end up here.
            throw new IOException("Failed to generate lawsuit invoice at " + file.getAbsolutePath() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Builds a borderless three-column row of equal width. Cells fill left to right: invoice and
     * case identifiers, then the office name and phone, then the logo. An accent-coloured rule is
     * drawn under the row.
     */
    private static void addProfessionalHeader(Document document, LawsuitFeeSummary summary, PdfFont arabicFont) {
        Table headerTable = new Table(UnitValue.createPercentArray(new float[]{1, 1, 1}));
        headerTable.setWidth(UnitValue.createPercentValue(100));
        headerTable.setBorder(Border.NO_BORDER);
        headerTable.setMarginBottom(5);

        // الجانب الأيسر - معلومات الفاتورة والقضية
        Cell leftCell = new Cell().setBorder(Border.NO_BORDER).setPadding(5).setVerticalAlignment(VerticalAlignment.TOP);

        // The invoice number is derived from the lawsuit id, so lawsuit 42 gives "INV-42".
        // Regenerating an invoice for the same lawsuit reuses the same number.
        String invoiceNo = "INV-" + summary.getLawsuitId();
        leftCell.add(new Paragraph(shape("فاتورة رقم: " + invoiceNo))
                .setFont(arabicFont)
                .setFontSize(9)
                .setBold()
                .setFontColor(PRIMARY_COLOR)
                .setTextAlignment(TextAlignment.LEFT)
                .setMarginBottom(5));

        // The printed date is the day of generation, not any date stored in the summary, so
        // regenerating later changes it.
        String currentDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
        leftCell.add(new Paragraph(shape("التاريخ: " + currentDate))
                .setFont(arabicFont)
                .setFontSize(9)
                .setFontColor(TEXT_COLOR)
                .setTextAlignment(TextAlignment.LEFT)
                .setMarginBottom(5));

        // Falls back to the lawsuit id as text when no case number is stored, for example "42".
        String caseNumber = summary.getCaseNumber() != null ? summary.getCaseNumber() : summary.getLawsuitId() + "";
        // When the case type is null, nothing is shown after the case number. Otherwise the case
        // type is shown after a slash.
        String caseYear = summary.getCaseType();
        leftCell.add(new Paragraph(shape("قضية رقم: " + caseNumber + (caseYear != null ? " / " + caseYear : "")))
                .setFont(arabicFont)
                .setFontSize(9)
                .setBold()
                .setFontColor(ACCENT_COLOR)
                .setTextAlignment(TextAlignment.LEFT));

        // Center Cell
        Cell centerCell = new Cell().setBorder(Border.NO_BORDER).setPadding(5).setVerticalAlignment(VerticalAlignment.TOP);
        centerCell.add(new Paragraph(shape("دار العدالة للمحاماة"))
                .setFont(arabicFont)
                .setFontSize(24)
                .setBold()
                .setFontColor(GARS_ORANGE_COLOR)
                .setTextAlignment(TextAlignment.CENTER)
                .setMarginBottom(5));

        // Only the label is shaped. The digits are concatenated unshaped in front of it, so the
        // number keeps its written order.
        centerCell.add(new Paragraph("  " + "+000 000 000 000 " + shape("  هاتف: "))
                .setFont(arabicFont)
                .setFontSize(10)
                .setFontColor(TEXT_COLOR)
                .setTextAlignment(TextAlignment.CENTER));

        // The Right Cell (logo)
        Cell rightCell = new Cell().setBorder(Border.NO_BORDER).setPadding(5)
                .setVerticalAlignment(VerticalAlignment.TOP)
                .setHorizontalAlignment(HorizontalAlignment.RIGHT);

        // Records whether a real image made it into the cell, so the placeholder text below is
        // added only when none did.
        boolean logoAdded = false;
        try {
            // Both a missing resource, which gives a null stream, and a decoding failure leave
            // logoAdded false. The image is forced to 70 by 80 points whatever its native aspect
            // ratio.
            InputStream logoStream = LawsuitInvoiceGenerator.class.getResourceAsStream("/com/example/demo/icons/logoransparent.png");
            if (logoStream != null) {
                byte[] logoBytes = logoStream.readAllBytes();
                ImageData imageData = ImageDataFactory.create(logoBytes);
                Image logo = new Image(imageData);
                logo.setWidth(70);
                logo.setHeight(80);
                logo.setHorizontalAlignment(HorizontalAlignment.RIGHT);
                rightCell.add(logo);
                logoAdded = true;
                logoStream.close();
            }
        } catch (Exception e) {
            logger.warn("Failed to load logo: {}", e.getMessage());
        }

        // This keeps the right-hand column from being empty, so the three-column layout does not
        // collapse when there is no logo.
        if (!logoAdded) {
            rightCell.add(new Paragraph(shape("الشعار"))
                    .setFont(arabicFont)
                    .setFontSize(10)
                    .setFontColor(PRIMARY_COLOR)
                    .setTextAlignment(TextAlignment.CENTER));
        }

        // Cells go into the table in reading order, left to right. Changing this order moves the
        // logo and the info block to other sides.
        headerTable.addCell(leftCell);
        headerTable.addCell(centerCell);
        headerTable.addCell(rightCell);

        document.add(headerTable);

        // Full-width one-point rule in the accent colour that separates the header from the body.
        LineSeparator separator = new LineSeparator(new com.itextpdf.kernel.pdf.canvas.draw.SolidLine(1));
        separator.setStrokeColor(ACCENT_COLOR);
        document.add(separator);
    }
    /**
     * Adds a section title and one client row. In the 4:1 table the value goes in first and wider,
     * and the label second, so the label sits on the right as right-to-left readers expect.
     */
    private static void addInvoiceDetailsSection(Document document, LawsuitFeeSummary summary, PdfFont arabicFont) {
        document.add(new Paragraph("").setMarginTop(3).setMarginBottom(3));

        Paragraph sectionTitle = new Paragraph(shape("بيانات الموكل"))
                .setFont(arabicFont)
                .setFontSize(10)
                .setBold()
                .setFontColor(PRIMARY_COLOR)
                .setTextAlignment(TextAlignment.RIGHT)
                .setMarginBottom(3);
        document.add(sectionTitle);

        Table clientTable = new Table(UnitValue.createPercentArray(new float[]{4, 1}));
        clientTable.setWidth(UnitValue.createPercentValue(100));
        clientTable.setBorder(Border.NO_BORDER);

        // A null client name is turned into an empty string by shape, which leaves a blank value
        // cell rather than throwing.
        clientTable.addCell(createInfoCell(summary.getClientName(), arabicFont, false));
        clientTable.addCell(createInfoCell("اسم الموكل:", arabicFont, true));

        document.add(clientTable);
    }

    /**
     * Label and value cells differ only in colour. Both are right-aligned, 9-point, borderless and
     * lightly padded.
     */
    private static Cell createInfoCell(String text, PdfFont font, boolean isLabel) {
        Paragraph para = new Paragraph(shape(text)).setFont(font).setFontSize(9).setTextAlignment(TextAlignment.RIGHT);
        if (isLabel) {
            para.setFontColor(TEXT_COLOR);
        } else {
            para.setFontColor(PRIMARY_COLOR);
        }
        return new Cell()
                .add(para)
                .setBorder(Border.NO_BORDER)
                .setPadding(2);
    }

    /**
     * Builds one table with up to three sections in a fixed order: fees, expenses, then received
     * payments. A section's title row and its rows appear only when that section has entries.
     */
    private static void addItemsTable(Document document, List<LawsuitFeeItem> feeItems,
                                      List<LawsuitFeeItem> paymentItems, List<Expense> expenses, PdfFont arabicFont, String currency) {
        document.add(new Paragraph("").setMarginTop(3).setMarginBottom(3));

        Paragraph sectionTitle = new Paragraph(shape("تفاصيل الأتعاب والمصروفات والدفعات"))
                .setFont(arabicFont)
                .setFontSize(10)
                .setBold()
                .setFontColor(PRIMARY_COLOR)
                .setTextAlignment(TextAlignment.RIGHT)
                .setMarginBottom(3);
        document.add(sectionTitle);

        // The column widths 2, 1.5, 4 and 0.5 hold amount, date, description and row number from
        // left to right, so the number column ends up on the right. The summary table reuses these
        // widths so its columns line up underneath.
        Table table = new Table(UnitValue.createPercentArray(new float[]{2, 1.5f, 4, 0.5f}));
        table.setWidth(UnitValue.createPercentValue(100));
        table.setBorder(new SolidBorder(BORDER_COLOR, 0.5f));

        // Headers follow the column order above. addHeaderCell repeats them at the top of each
        // page when the table spans pages.
        String[] headers = {"المبلغ", "التاريخ", "الوصف", "م"};
        for (String header : headers) {
            Cell headerCell = new Cell()
                    .add(new Paragraph(shape(header)).setFont(arabicFont).setFontSize(8).setBold()
                            .setTextAlignment(TextAlignment.CENTER))
                    .setBackgroundColor(ACCENT_COLOR)
                    .setFontColor(HEADER_TEXT)
                    .setPadding(5)
                    .setBorder(new SolidBorder(BORDER_COLOR, 0.5f));
            table.addHeaderCell(headerCell);
        }

        // One counter runs across all three sections, so numbering and the row shading continue
        // across them. For example, two fees and one expense give the expense row number 3.
        int index = 1;
        if (!feeItems.isEmpty()) {
            Cell feeTitleCell = new Cell(1, 4)
                    .add(new Paragraph(shape("الأتعاب"))
                            .setFont(arabicFont)
                            .setFontSize(8)
                            .setBold()
                            .setTextAlignment(TextAlignment.CENTER))
                    .setBackgroundColor(SECONDARY_COLOR)
                    .setPadding(3)
                    .setBorder(new SolidBorder(BORDER_COLOR, 0.5f));
            table.addCell(feeTitleCell);

            for (LawsuitFeeItem item : feeItems) {
                addItemRow(table, item, index++, arabicFont, false, currency);
            }
        }

        // Expenses sit between fees and payments so every charge is listed before the money
        // received.
        if (expenses != null && !expenses.isEmpty()) {
            Cell expenseTitleCell = new Cell(1, 4)
                    .add(new Paragraph(shape("المصروفات"))
                            .setFont(arabicFont)
                            .setFontSize(8)
                            .setBold()
                            .setTextAlignment(TextAlignment.CENTER))
                    .setBackgroundColor(new DeviceRgb(255, 243, 224))
                    .setPadding(3)
                    .setBorder(new SolidBorder(BORDER_COLOR, 0.5f));
            table.addCell(expenseTitleCell);

            for (Expense expense : expenses) {
                addExpenseRow(table, expense, index++, arabicFont, currency);
            }
        }

        // Payment rows use the same row builder as fees, with the payment flag that wraps each
        // amount in parentheses.
        if (!paymentItems.isEmpty()) {
            Cell paymentTitleCell = new Cell(1, 4)
                    .add(new Paragraph(shape("الدفعات المستلمة"))
                            .setFont(arabicFont)
                            .setFontSize(8)
                            .setBold()
                            .setTextAlignment(TextAlignment.CENTER))
                    .setBackgroundColor(new DeviceRgb(230, 255, 230))
                    .setPadding(3)
                    .setBorder(new SolidBorder(BORDER_COLOR, 0.5f));
            table.addCell(paymentTitleCell);

            for (LawsuitFeeItem payment : paymentItems) {
                addItemRow(table, payment, index++, arabicFont, true, currency);
            }
        }

        document.add(table);
    }

    private static void addExpenseRow(Table table, Expense expense, int index, PdfFont font, String currency) {
        // Odd indexes get light grey and even ones white, so the first row, index 1, is grey. This
        // uses the same rule as addItemRow, so shading alternates evenly where the sections meet.
        DeviceRgb rowColor = (index % 2 == 0) ? new DeviceRgb(255, 255, 255) : LIGHT_GRAY;
        // Two decimals followed by the currency text, so 1500.5 with "$" becomes "1500.50 $".
        String amount = String.format("%.2f %s", expense.getAmount(), currency);
        table.addCell(createTableCell(amount, font, rowColor, false));
        // A missing date or description is shown as "-" so no cell is left blank.
        String date = expense.getExpenseDate() != null ?
                expense.getExpenseDate().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")) : "-";
        table.addCell(createTableCell(date, font, rowColor, false));
        table.addCell(createTableCell(expense.getDescription() != null ? expense.getDescription() : "-", font, rowColor, false));
        table.addCell(createTableCell(String.valueOf(index), font, rowColor, false));
    }

    /**
     * Writes one four-cell row for a fee or a payment in the shared column order. The only
     * difference for a payment is the parentheses, so 250.0 with "$" becomes "(250.00 $)".
     */
    private static void addItemRow(Table table, LawsuitFeeItem item, int index, PdfFont font, boolean isPayment, String currency) {
        DeviceRgb rowColor = (index % 2 == 0) ? new DeviceRgb(255, 255, 255) : LIGHT_GRAY;
        String amount = String.format("%.2f %s", item.getAmount(), currency);
        if (isPayment) {
            amount = "(" + amount + ")";
        }
        table.addCell(createTableCell(amount, font, rowColor, false));
        String date = item.getItemDate() != null ? item.getItemDate().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")) : "-";
        table.addCell(createTableCell(date, font, rowColor, false));
        // Unlike the expense row, a null description here is not replaced with "-". shape turns it
        // into an empty string, so the cell is blank.
        table.addCell(createTableCell(item.getDescription(), font, rowColor, false));
        table.addCell(createTableCell(String.valueOf(index), font, rowColor, false));
    }

    /**
     * Every table cell passes its text through shape, including numbers and dates. Cells are
     * centred at 7 points with a thin grey border.
     */
    private static Cell createTableCell(String text, PdfFont font, DeviceRgb bgColor, boolean isBold) {
        Paragraph para = new Paragraph(shape(text))
                .setFont(font)
                .setFontSize(7)
                .setTextAlignment(TextAlignment.CENTER);
        if (isBold) {
            para.setBold();
        }

        return new Cell()
                .add(para)
                .setBackgroundColor(bgColor)
                .setPadding(3)
                .setBorder(new SolidBorder(BORDER_COLOR, 0.5f));
    }

    /**
     * Draws five or six rows in the same column grid as the items table: value, then label, then a
     * blank merged cell over the description and number columns. The balance and due figures are
     * derived here from the summary totals and the summed expenses.
     */
    private static void addVerticalFinancialSummary(Document document, LawsuitFeeSummary summary, double totalExpenses, PdfFont arabicFont, String currency) {
        document.add(new Paragraph("").setMarginTop(0).setMarginBottom(0));

        // These widths must stay equal to the items table's widths, or the value and label columns
        // will no longer sit under the amount and date columns.
        Table summaryTable = new Table(UnitValue.createPercentArray(new float[]{2, 1.5f, 4, 0.5f}));
        summaryTable.setWidth(UnitValue.createPercentValue(100));
        summaryTable.setBorder(new SolidBorder(BORDER_COLOR, 0.5f));

        // 1. Fees
        summaryTable.addCell(createSummaryCell(String.format("%.2f %s", summary.getTotalFees(), currency), arabicFont, PRIMARY_COLOR, LIGHT_GRAY, true));
        summaryTable.addCell(createSummaryCell("إجمالي الأتعاب", arabicFont, TEXT_COLOR, SECONDARY_COLOR, true));
        // Each merged cell spans two columns, which fills the row so the next value starts a new
        // row.
        Cell mergedCell1 = new Cell(1, 2).setBorder(new SolidBorder(BORDER_COLOR, 0.5f)).setBackgroundColor(ColorConstants.WHITE);
        summaryTable.addCell(mergedCell1);

        // 2. Expenses
        if (totalExpenses > 0) {
            summaryTable.addCell(createSummaryCell(String.format("%.2f %s", totalExpenses, currency), arabicFont, new DeviceRgb(230, 81, 0), new DeviceRgb(255, 243, 224), true));
            summaryTable.addCell(createSummaryCell("إجمالي المصروفات", arabicFont, TEXT_COLOR, SECONDARY_COLOR, true));
            Cell mergedCellExp = new Cell(1, 2).setBorder(new SolidBorder(BORDER_COLOR, 0.5f)).setBackgroundColor(ColorConstants.WHITE);
            summaryTable.addCell(mergedCellExp);
        }

        // 3. Paid Payments
        summaryTable.addCell(createSummaryCell(String.format("%.2f %s", summary.getPaidFees(), currency), arabicFont, SUCCESS_COLOR, new DeviceRgb(240, 255, 240), true));
        summaryTable.addCell(createSummaryCell("المبلغ المدفوع", arabicFont, TEXT_COLOR, SECONDARY_COLOR, true));
        Cell mergedCell2 = new Cell(1, 2).setBorder(new SolidBorder(BORDER_COLOR, 0.5f)).setBackgroundColor(ColorConstants.WHITE);
        summaryTable.addCell(mergedCell2);

        // 4. Balance & Due
        double diff = summary.getPaidFees() - (summary.getTotalFees() + totalExpenses);

        // diff is paid minus everything charged. With fees 1000, expenses 200 and paid 1500, diff
        // is 300, so balance is 300 and due is 0. With paid 900, diff is -300, so balance is 0 and
        // due is 300. At most one of the two is ever non-zero.
        double balance = (diff > 0) ? diff : 0.0;
        double due = (diff < 0) ? Math.abs(diff) : 0.0;

        // The 0.01 threshold treats sub-cent leftovers as zero for colouring. A diff of 0.004
        // prints as "0.00" in grey.
        DeviceRgb balanceColor = (balance > 0.01) ? new DeviceRgb(21, 101, 192) : new DeviceRgb(158, 158, 158);
        DeviceRgb balanceBgColor = (balance > 0.01) ? new DeviceRgb(227, 242, 253) : LIGHT_GRAY;
        summaryTable.addCell(createSummaryCell(String.format("%.2f %s", balance, currency), arabicFont, balanceColor, balanceBgColor, true));
        summaryTable.addCell(createSummaryCell("الرصيد (للعميل)", arabicFont, TEXT_COLOR, SECONDARY_COLOR, true));
        Cell mergedCell3 = new Cell(1, 2).setBorder(new SolidBorder(BORDER_COLOR, 0.5f)).setBackgroundColor(ColorConstants.WHITE);
        summaryTable.addCell(mergedCell3);

        DeviceRgb dueColor = (due > 0.01) ? new DeviceRgb(198, 40, 40) : new DeviceRgb(158, 158, 158);
        DeviceRgb dueBgColor = (due > 0.01) ? new DeviceRgb(255, 235, 238) : LIGHT_GRAY;
        summaryTable.addCell(createSummaryCell(String.format("%.2f %s", due, currency), arabicFont, dueColor, dueBgColor, true));
        summaryTable.addCell(createSummaryCell("المستحق (على العميل)", arabicFont, TEXT_COLOR, SECONDARY_COLOR, true));
        Cell mergedCell4 = new Cell(1, 2).setBorder(new SolidBorder(BORDER_COLOR, 0.5f)).setBackgroundColor(ColorConstants.WHITE);
        summaryTable.addCell(mergedCell4);

        // 5. Status
        String statusText;
        DeviceRgb statusColor;
        DeviceRgb statusBgColor;

        // Balance is checked first, but only one of the two can be non-zero. When both are at most
        // 0.01 the status reads fully settled, which also covers an exact zero difference.
        if (balance > 0.01) {
            statusText = "رصيد لصالح العميل";
            statusColor = new DeviceRgb(21, 101, 192);
            statusBgColor = new DeviceRgb(227, 242, 253);
        } else if (due > 0.01) {
            statusText = "مستحق على العميل";
            statusColor = new DeviceRgb(198, 40, 40);
            statusBgColor = new DeviceRgb(255, 235, 238);
        } else {
            statusText = "مسدد بالكامل";
            statusColor = SUCCESS_COLOR;
            statusBgColor = new DeviceRgb(232, 245, 233);
        }

        summaryTable.addCell(createSummaryCell(statusText, arabicFont, statusColor, statusBgColor, true));
        summaryTable.addCell(createSummaryCell("الحالة", arabicFont, TEXT_COLOR, SECONDARY_COLOR, true));
        Cell mergedCell5 = new Cell(1, 2).setBorder(new SolidBorder(BORDER_COLOR, 0.5f)).setBackgroundColor(ColorConstants.WHITE);
        summaryTable.addCell(mergedCell5);

        document.add(summaryTable);
    }

    /**
     * Every summary cell goes through this version, and all callers pass isBold true, so summary
     * text is 9-point bold with a caller-chosen text colour and background.
     */
    private static Cell createSummaryCell(String text, PdfFont font, DeviceRgb textColor, DeviceRgb bgColor, boolean isBold) {
        Paragraph para = new Paragraph(shape(text))
                .setFont(font)
                .setFontSize(isBold ? 9 : 8)
                .setFontColor(textColor)
                .setTextAlignment(TextAlignment.CENTER);

        if (isBold) {
            para.setBold();
        }

        return new Cell()
                .add(para)
                .setBackgroundColor(bgColor)
                .setPadding(5)
                .setBorder(new SolidBorder(BORDER_COLOR, 0.5f));
    }

    /**
     * Overload without a text colour. It uses the same 7-point size and 3-point padding as the
     * item table cells.
     */
    private static Cell createSummaryCell(String text, PdfFont font, DeviceRgb bgColor, boolean isBold) {
        Paragraph para = new Paragraph(shape(text))
                .setFont(font)
                .setFontSize(7)
                .setTextAlignment(TextAlignment.CENTER);

        if (isBold) {
            para.setBold();
        }

        return new Cell()
                .add(para)
                .setBackgroundColor(bgColor)
                .setPadding(3)
                .setBorder(new SolidBorder(BORDER_COLOR, 0.5f));
    }

    /**
     * Right-aligned label cell on a light grey background with extra padding.
     */
    private static Cell createSummaryLabelCell(String text, PdfFont font) {
        return new Cell()
                .add(new Paragraph(shape(text))
                        .setFont(font)
                        .setFontSize(9)
                        .setTextAlignment(TextAlignment.RIGHT))
                .setBackgroundColor(LIGHT_GRAY)
                .setPadding(8)
                .setBorder(new SolidBorder(BORDER_COLOR, 0.5f));
    }

    /**
     * Centred, bold, coloured value cell on white with the same padding as the label cell.
     */
    private static Cell createSummaryValueCell(String text, PdfFont font, DeviceRgb color) {
        return new Cell()
                .add(new Paragraph(shape(text))
                        .setFont(font)
                        .setFontSize(10)
                        .setBold()
                        .setFontColor(color)
                        .setTextAlignment(TextAlignment.CENTER))
                .setBackgroundColor(ColorConstants.WHITE)
                .setPadding(8)
                .setBorder(new SolidBorder(BORDER_COLOR, 0.5f));
    }

    /**
     * Two equal, borderless columns with the client's signature on the left and the lawyer's on
     * the right. Each has a caption, then a 20-point gap, then a dotted line to sign on.
     */
    private static void addSignatureSection(Document document, PdfFont arabicFont) {
        document.add(new Paragraph("").setMarginTop(10).setMarginBottom(5));

        Table signatureTable = new Table(UnitValue.createPercentArray(new float[]{1, 1}));
        signatureTable.setWidth(UnitValue.createPercentValue(100));
        signatureTable.setBorder(Border.NO_BORDER);

        // توقيع الموكل
        Cell clientSignature = new Cell()
                .setBorder(Border.NO_BORDER)
                .setPadding(10);

        clientSignature.add(new Paragraph(shape("توقيع الموكل"))
                .setFont(arabicFont)
                .setFontSize(8)
                .setTextAlignment(TextAlignment.CENTER)
                .setMarginBottom(20));

        // The dotted line is not passed through shape because it holds no Arabic letters and needs
        // no reordering.
        clientSignature.add(new Paragraph("................................")
                .setFont(arabicFont)
                .setFontSize(8)
                .setTextAlignment(TextAlignment.CENTER));

        // توقيع المحامي
        Cell lawyerSignature = new Cell()
                .setBorder(Border.NO_BORDER)
                .setPadding(10);

        lawyerSignature.add(new Paragraph(shape("توقيع المحامي"))
                .setFont(arabicFont)
                .setFontSize(8)
                .setTextAlignment(TextAlignment.CENTER)
                .setMarginBottom(20));

        lawyerSignature.add(new Paragraph("................................")
                .setFont(arabicFont)
                .setFontSize(8)
                .setTextAlignment(TextAlignment.CENTER));

        signatureTable.addCell(clientSignature);
        signatureTable.addCell(lawyerSignature);

        document.add(signatureTable);
    }

    /**
     * Closes the document with a thin grey rule and a small centred thank-you line. It is added
     * last, so it follows the content rather than sitting at a fixed page position.
     */
    private static void addProfessionalFooter(Document document, PdfFont arabicFont) {
        document.add(new Paragraph("").setMarginTop(5));

        // Half-point rule in the border grey, lighter than the one-point accent rule under the
        // header, which sets the footer apart.
        LineSeparator footerSeparator = new LineSeparator(new com.itextpdf.kernel.pdf.canvas.draw.SolidLine(0.5f));
        footerSeparator.setStrokeColor(BORDER_COLOR);
        document.add(footerSeparator);

        Paragraph footer = new Paragraph(shape("شكراً لثقتكم بنا - نسعى دائماً لتقديم أفضل الخدمات القانونية"))
                .setFont(arabicFont)
                .setFontSize(7)
                .setTextAlignment(TextAlignment.CENTER)
                .setFontColor(TEXT_COLOR)
                .setMarginTop(3);

        document.add(footer);
    }

    /**
     * Converts logical-order text into what the layout should draw. It first replaces Arabic
     * letters with their joined contextual forms, then reorders the whole string into visual
     * right-to-left order with mirrored brackets. Null or blank input returns an empty string, so
     * callers never get null back.
     */
    private static String shape(String text) {
        if (text == null || text.trim().isEmpty()) {
            return "";
        }
        try {
            // LETTERS_SHAPE picks the initial, medial, final or isolated form of each letter,
            // because the layout engine draws each character as a separate glyph.
            ArabicShaping shaping = new ArabicShaping(ArabicShaping.LETTERS_SHAPE);
            String shapedText = shaping.shape(text);
            // With a right-to-left base direction, the returned string is in the order it will
            // appear on the page. Mirroring flips paired characters such as parentheses so they
            // still face the right way after reordering.
            Bidi bidi = new Bidi(shapedText, Bidi.DIRECTION_RIGHT_TO_LEFT);
            return bidi.writeReordered(Bidi.DO_MIRRORING);
        } catch (ArabicShapingException e) {
            // On a shaping failure the original, unshaped text is returned, so the invoice is
            // still produced, only with unjoined letters.
            logger.warn("Arabic shaping error for text: {}", text, e);
            return text;
        }
    }
}
