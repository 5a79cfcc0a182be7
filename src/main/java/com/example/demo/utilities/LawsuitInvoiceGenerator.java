/*
 * Writes an A4 PDF fee invoice for one lawsuit with right-to-left Arabic text, using iText for
 * layout and ICU for Arabic shaping. generateLawsuitInvoice opens the document and creates one
 * font. It then calls the section builders in a fixed order, because each one appends to the same
 * Document from top to bottom: header, client details, item table, financial summary, signatures
 * and footer. Every visible Arabic string first passes through shape, which joins the letters and
 * puts them in visual order before iText draws them. The font bytes are read once when the class
 * loads and are shared by all later calls, while office details, currency, dates and logo come
 * from AppSettings, DateManager and LogoManager.
 */
package com.example.demo.utilities;

import com.example.demo.model.LawsuitFeeItem;
import com.example.demo.model.LawsuitFeeSummary;
import com.ibm.icu.text.ArabicShaping;
import com.ibm.icu.text.ArabicShapingException;
import com.ibm.icu.text.Bidi;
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
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates lawsuit fee invoices as PDF documents.
 */
public class LawsuitInvoiceGenerator {

    private static final Logger logger = LoggerFactory.getLogger(LawsuitInvoiceGenerator.class);

    /**
     * Colours are RGB components from 0 to 255, built once and reused by every section of every
     * invoice.
     */
    private static final DeviceRgb HEADER_BG = new DeviceRgb(70, 130, 180);
    private static final DeviceRgb HEADER_TEXT = new DeviceRgb(255, 255, 255);
    private static final DeviceRgb PRIMARY_COLOR = new DeviceRgb(25, 42, 86);
    private static final DeviceRgb SECONDARY_COLOR = new DeviceRgb(245, 247, 250);
    private static final DeviceRgb ACCENT_COLOR = new DeviceRgb(41, 128, 185);
    private static final DeviceRgb SUCCESS_COLOR = new DeviceRgb(15, 107, 54);
    private static final DeviceRgb WARNING_COLOR = new DeviceRgb(119, 97, 8);
    private static final DeviceRgb TEXT_COLOR = new DeviceRgb(52, 73, 94);
    private static final DeviceRgb LIGHT_GRAY = new DeviceRgb(240, 240, 240);
    private static final DeviceRgb BORDER_COLOR = new DeviceRgb(200, 200, 200);
    /**
     * Holds the embedded font read by the static block, or null when the resource is missing or
     * unreadable; createArabicFont checks it on each call to choose between embedding and a
     * fallback.
     */
    private static byte[] arabicFontBytes;

    static {
        // Runs once at class load and reads the whole font resource into memory, so each invoice
        // can build its own PdfFont from bytes without reopening the resource. A missing resource
        // and a read error both leave the field null instead of failing class loading, so invoices
        // still render with a fallback font.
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
     * Returns a new PdfFont for one document, trying three sources in order. First it uses the
     * preloaded font bytes with Identity-H encoding and forced embedding. If there are no bytes,
     * it calls createFont with the program name Arial. If either call throws IOException, it falls
     * back to Helvetica. If Helvetica also throws, the exception reaches generateLawsuitInvoice,
     * which wraps it. Identity-H maps the shaped presentation forms produced by shape to glyphs by
     * their Unicode values.
     */
    private static PdfFont createArabicFont() throws IOException {
        try {
            if (arabicFontBytes != null) {
                return PdfFontFactory.createFont(arabicFontBytes,
                        "Identity-H",
                        PdfFontFactory.EmbeddingStrategy.FORCE_EMBEDDED);
            }
            // Fallback
            return PdfFontFactory.createFont("Arial", "Identity-H",
                    PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED);

        } catch (IOException e) {
            logger.warn("Fallback to Helvetica: {}", e.getMessage());
            return PdfFontFactory.createFont("Helvetica", "Identity-H",
                    PdfFontFactory.EmbeddingStrategy.PREFER_NOT_EMBEDDED);
        }
    }

    /**
     * Generate lawsuit invoice PDF
     */
    public static void generateLawsuitInvoice(File file, LawsuitFeeSummary summary,
                                              List<LawsuitFeeItem> items) throws IOException {
        // Creates missing parent folders so PdfWriter can open the file; a file given without a
        // parent path has no folder to create and is opened relative to the working directory.
        File parentDir = file.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }

        // The three resources close in reverse order when the block ends, and closing the Document
        // finishes and writes the PDF, so every section has to be added inside this block.
        try (PdfWriter writer = new PdfWriter(file);
             PdfDocument pdf = new PdfDocument(writer);
             Document document = new Document(pdf, PageSize.A4)) {

            // Margins of 36 points, half an inch, on every side of the A4 page.
            document.setMargins(36, 36, 36, 36);
            // One font instance is shared by every section of this document.
            PdfFont arabicFont = createArabicFont();

            // Professional Header with Logo
            addProfessionalHeader(document, summary, arabicFont);

            // Invoice Details Section
            addInvoiceDetailsSection(document, summary, arabicFont);

            // Fees and Payments Table
            List<LawsuitFeeItem> feeItems = items.stream()
                    .filter(item -> !item.isPaid())
                    .collect(Collectors.toList());
            // Items are split by isPaid, keeping input order within each group: unpaid items
            // become fee rows and paid items become payment rows. A null items list throws here,
            // and the catch below wraps that in an IOException.
            List<LawsuitFeeItem> paymentItems = items.stream()
                    .filter(LawsuitFeeItem::isPaid)
                    .collect(Collectors.toList());

            // The item table, with its title and headers, is skipped only when both groups are
            // empty. The summary below is still drawn because it reads its totals from summary,
            // not from the items.
            if (!feeItems.isEmpty() || !paymentItems.isEmpty()) {
                addItemsTable(document, feeItems, paymentItems, arabicFont);
            }

            // Vertical Financial Summary (Under the Table)
            addVerticalFinancialSummary(document, summary, arabicFont);

            // Signatures Section
            addSignatureSection(document, arabicFont);

            // Footer
            addProfessionalFooter(document, arabicFont);

        } catch (Exception e) {
            // Every failure inside the block, including runtime errors such as a null summary, is
            // rethrown as an IOException that carries the absolute path and the original cause.
            // The output file has already been opened by PdfWriter at that point.
            throw new IOException("Failed to generate lawsuit invoice at " + file.getAbsolutePath() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Professional Header with Logo and Office Details
     */
    private static void addProfessionalHeader(Document document, LawsuitFeeSummary summary, PdfFont arabicFont) {
        // Three equal columns, filled left to right below: invoice number, date and case on the
        // left, office details in the centre, logo on the right.
        Table headerTable = new Table(UnitValue.createPercentArray(new float[]{1, 1, 1}));
        headerTable.setWidth(UnitValue.createPercentValue(100));
        headerTable.setBorder(Border.NO_BORDER);
        headerTable.setMarginBottom(5);

        // Left Cell - Invoice Details
        Cell leftCell = new Cell()
                .setBorder(Border.NO_BORDER)
                .setPadding(5)
                .setVerticalAlignment(VerticalAlignment.TOP);

        // The invoice number is derived from the lawsuit id, for example id 42 gives INV-42.
        String invoiceNo = "INV-" + summary.getLawsuitId();
        Paragraph leftP1 = new Paragraph(shape("فاتورة رقم: " + invoiceNo))
                .setFont(arabicFont)
                .setFontSize(9)
                .setBold()
                .setFontColor(PRIMARY_COLOR)
                .setTextAlignment(TextAlignment.LEFT)
                .setMarginBottom(5);
        leftCell.add(leftP1);

        // The printed date is the day the PDF is generated, in DateManager's numeric format, not a
        // case or item date.
        String currentDate = DateManager.getInstance().formatDateNumeric(LocalDate.now());
        Paragraph leftP2 = new Paragraph(shape("التاريخ: " + currentDate))
                .setFont(arabicFont)
                .setFontSize(9)
                .setFontColor(TEXT_COLOR)
                .setTextAlignment(TextAlignment.LEFT)
                .setMarginBottom(5);
        leftCell.add(leftP2);

        // When no case number is stored, the lawsuit id is shown instead, for example id 42 with a
        // null case number prints 42.
        String caseNumber = summary.getCaseNumber() != null ? summary.getCaseNumber() : "" + summary.getLawsuitId();
        // When the case type is null, nothing is shown after the case number. Otherwise the case
        // type is shown after a slash.
        String caseYear = summary.getCaseType();
        Paragraph leftP3 = new Paragraph(shape("قضية رقم: " + caseNumber + (caseYear != null ? " / " + caseYear : "")))
                .setFont(arabicFont)
                .setFontSize(9)
                .setBold()
                .setFontColor(ACCENT_COLOR)
                .setTextAlignment(TextAlignment.LEFT);
        leftCell.add(leftP3);

        // Center Cell - Office Name and Address
        Cell centerCell = new Cell()
                .setBorder(Border.NO_BORDER)
                .setPadding(5)
                .setVerticalAlignment(VerticalAlignment.TOP);

        // The office name has no null check here; shape turns null or blank text into an empty
        // string, so the centre cell then starts with an empty title line.
        String officeName = AppSettings.getOfficeName();
        Paragraph officeParagraph = new Paragraph(shape(officeName))
                .setFont(arabicFont)
                .setFontSize(14)
                .setBold()
                .setFontColor(PRIMARY_COLOR)
                .setTextAlignment(TextAlignment.CENTER)
                .setMarginBottom(3);
        centerCell.add(officeParagraph);

        String officeAddress = AppSettings.getOfficeAddress();
        // Address and phone lines are added only when they hold non-blank text, so the centre cell
        // shrinks instead of showing a bare label.
        if (officeAddress != null && !officeAddress.trim().isEmpty()) {
            Paragraph addressP = new Paragraph(shape("العنوان: " + officeAddress))
                    .setFont(arabicFont)
                    .setFontSize(8)
                    .setFontColor(TEXT_COLOR)
                    .setTextAlignment(TextAlignment.CENTER)
                    .setMarginBottom(2);
            centerCell.add(addressP);
        }

        String officePhone = AppSettings.getOfficePhone();
        if (officePhone != null && !officePhone.trim().isEmpty()) {
            Paragraph phoneP = new Paragraph(shape("هاتف: " + officePhone))
                    .setFont(arabicFont)
                    .setFontSize(8)
                    .setFontColor(TEXT_COLOR)
                    .setTextAlignment(TextAlignment.CENTER);
            centerCell.add(phoneP);
        }

        // Right Cell - Logo
        Cell rightCell = new Cell()
                .setBorder(Border.NO_BORDER)
                .setPadding(5)
                .setVerticalAlignment(VerticalAlignment.TOP)
                .setHorizontalAlignment(HorizontalAlignment.RIGHT);

        // A null logo and any exception while reading or decoding it both lead to the same text
        // placeholder. The header therefore always gets its third cell, and a bad image does not
        // stop the invoice.
        try {
            byte[] logoBytes = LogoManager.getVerticalLogoBytes();
            if (logoBytes != null) {
                ImageData imageData = ImageDataFactory.create(logoBytes);
                Image logo = new Image(imageData);
                // Width is fixed at 70 points, and auto-scaling lets iText shrink the image to fit
                // the cell if that space is smaller.
                logo.setWidth(70);
                logo.setAutoScale(true);
                logo.setHorizontalAlignment(HorizontalAlignment.RIGHT);
                rightCell.add(logo);
            } else {
                Paragraph logoText = new Paragraph(shape("الشعار"))
                        .setFont(arabicFont)
                        .setFontSize(10)
                        .setFontColor(PRIMARY_COLOR)
                        .setTextAlignment(TextAlignment.CENTER);
                rightCell.add(logoText);
            }
        } catch (Exception e) {
            logger.warn("Failed to load logo: {}", e.getMessage());
            Paragraph logoText = new Paragraph(shape("الشعار"))
                    .setFont(arabicFont)
                    .setFontSize(10)
                    .setFontColor(PRIMARY_COLOR)
                    .setTextAlignment(TextAlignment.CENTER);
            rightCell.add(logoText);
        }

        // The order of these calls sets the column positions, because the Table fills cells left
        // to right.
        headerTable.addCell(leftCell);
        headerTable.addCell(centerCell);
        headerTable.addCell(rightCell);
        document.add(headerTable);

        // Decorative line under header
        LineSeparator separator = new LineSeparator(new SolidLine(1));
        // The 1-point accent rule is added after the header table, so it runs across the full
        // width beneath it.
        separator.setStrokeColor(ACCENT_COLOR);
        document.add(separator);
    }

    /**
     * Invoice Details Section (Client Info Only)
     */
    private static void addInvoiceDetailsSection(Document document, LawsuitFeeSummary summary, PdfFont arabicFont) {
        // The empty paragraph works only as a vertical spacer through its margins; the later
        // sections use the same pattern.
        document.add(new Paragraph("").setMarginTop(3).setMarginBottom(3));

        Paragraph sectionTitle = new Paragraph(shape("بيانات الموكل"))
                .setFont(arabicFont)
                .setFontSize(10)
                .setBold()
                .setFontColor(PRIMARY_COLOR)
                .setTextAlignment(TextAlignment.RIGHT)
                .setMarginBottom(3);
        document.add(sectionTitle);

        // The value cell is added before the label so that the short label lands in the narrow
        // right column of this 4:1 layout, where right-to-left reading starts.
        Table clientTable = new Table(UnitValue.createPercentArray(new float[]{4, 1}));
        clientTable.setWidth(UnitValue.createPercentValue(100));
        clientTable.setBorder(Border.NO_BORDER);

        clientTable.addCell(createInfoCell(summary.getClientName(), arabicFont, false));
        clientTable.addCell(createInfoCell("اسم الموكل:", arabicFont, true));

        document.add(clientTable);
    }

    /**
     * Builds a borderless, right-aligned 9-point cell in which labels use TEXT_COLOR and values
     * use PRIMARY_COLOR. The text is shaped first, so a null client name gives an empty cell
     * rather than an exception.
     */
    private static Cell createInfoCell(String text, PdfFont font, boolean isLabel) {
        Paragraph para = new Paragraph(shape(text))
                .setFont(font)
                .setFontSize(9)
                .setTextAlignment(TextAlignment.RIGHT);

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
     * Professional Items Table (Fees and Payments)
     */
    private static void addItemsTable(Document document, List<LawsuitFeeItem> feeItems,
                                      List<LawsuitFeeItem> paymentItems, PdfFont arabicFont) {
        document.add(new Paragraph("").setMarginTop(3).setMarginBottom(3));

        Paragraph sectionTitle = new Paragraph(shape("تفاصيل الأتعاب والدفعات"))
                .setFont(arabicFont)
                .setFontSize(10)
                .setBold()
                .setFontColor(PRIMARY_COLOR)
                .setTextAlignment(TextAlignment.RIGHT)
                .setMarginBottom(3);
        document.add(sectionTitle);

        // From left to right the columns are amount, date, description and row number, the reverse
        // of right-to-left reading order, so the number sits at the right edge. Widths are
        // relative, for example the description gets 4 of 8 parts, which is half the table.
        Table table = new Table(UnitValue.createPercentArray(new float[]{2, 1.5f, 4, 0.5f}));
        table.setWidth(UnitValue.createPercentValue(100));
        table.setBorder(new SolidBorder(BORDER_COLOR, 0.5f));

        // Headers
        String[] headers = {"المبلغ", "التاريخ", "الوصف", "م"};
        // Header cells are repeated at the top of each page if the table breaks across pages.
        for (String header : headers) {
            Cell headerCell = new Cell()
                    .add(new Paragraph(shape(header))
                            .setFont(arabicFont)
                            .setFontSize(8)
                            .setBold()
                            .setTextAlignment(TextAlignment.CENTER))
                    .setBackgroundColor(ACCENT_COLOR)
                    .setFontColor(HEADER_TEXT)
                    .setPadding(5)
                    .setBorder(new SolidBorder(BORDER_COLOR, 0.5f));
            table.addHeaderCell(headerCell);
        }

        // The row counter is not reset between the two groups, so numbering runs on: with three
        // fees, the first payment is row 4.
        int index = 1;
        double totalFees = 0;
        double totalPayments = 0;

        // Fees
        if (!feeItems.isEmpty()) {
            // The group title spans all four columns as a single row and is drawn only when the
            // group has items.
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

            // Each row adds exactly four cells to match the column count; any other number would
            // shift every later row.
            for (LawsuitFeeItem item : feeItems) {
                addItemRow(table, item, index++, arabicFont, false);
                totalFees += item.getAmount();
            }
        }

        // Payments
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

            // Payments use the same row builder with isPayment set to true, which changes only how
            // the amount text looks.
            for (LawsuitFeeItem payment : paymentItems) {
                addItemRow(table, payment, index++, arabicFont, true);
                totalPayments += payment.getAmount();
            }
        }

        document.add(table);
    }

    private static void addItemRow(Table table, LawsuitFeeItem item, int index,
                                   PdfFont font, boolean isPayment) {
        String currency = AppSettings.getCurrency();
        // Rows are striped by number, continuing across both groups: odd rows, starting with row
        // 1, get LIGHT_GRAY and even rows get white.
        DeviceRgb rowColor = index % 2 == 0 ? new DeviceRgb(255, 255, 255) : LIGHT_GRAY;

        // The amount always shows two decimals followed by the currency from AppSettings, for
        // example 1500 with currency X gives 1500.00 X, and a payment becomes (1500.00 X).
        // String.format uses the default locale here, so the decimal separator follows that
        // locale.
        String amount = String.format("%.2f %s", item.getAmount(), currency);
        if (isPayment) {
            amount = "(" + amount + ")";
        }

        table.addCell(createTableCell(amount, font, rowColor, false));

        // Items without a date show a dash in the date column.
        String date = item.getItemDate() != null
                ? DateManager.getInstance().formatDateNumeric(item.getItemDate())
                : "-";
        table.addCell(createTableCell(date, font, rowColor, false));
        // The description goes through shape like every other cell, so a null description gives an
        // empty cell.
        table.addCell(createTableCell(item.getDescription(), font, rowColor, false));
        table.addCell(createTableCell(String.valueOf(index), font, rowColor, false));
    }

    /**
     * Makes a centred 7-point cell with a thin border and the given stripe colour; the bold flag
     * adds weight only, and every caller shown passes false.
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
     * Vertical Financial Summary (Under the Table) - Compact Version
     */
    private static void addVerticalFinancialSummary(Document document, LawsuitFeeSummary summary, PdfFont arabicFont) {
        // A zero-margin empty paragraph places the summary directly under the item table.
        document.add(new Paragraph("").setMarginTop(0).setMarginBottom(0));

        String currency = AppSettings.getCurrency();

        // Create a table with 4 columns for compact layout
        Table summaryTable = new Table(UnitValue.createPercentArray(new float[]{2, 1.5f, 4, 0.5f}));
        // Uses the same relative widths as the item table, so each value sits under the amount
        // column and each label under the date column, while the two-column blank cell fills the
        // description and number columns.
        summaryTable.setWidth(UnitValue.createPercentValue(100));
        summaryTable.setBorder(new SolidBorder(BORDER_COLOR, 0.5f));

        // Row 1: Total Fees
        summaryTable.addCell(createSummaryCell(
                String.format("%.2f %s", summary.getTotalFees(), currency),
                arabicFont, PRIMARY_COLOR, LIGHT_GRAY, true));
        summaryTable.addCell(createSummaryCell(
                "إجمالي الأتعاب",
                arabicFont, TEXT_COLOR, SECONDARY_COLOR, true));
        // Each row has to total four columns (value, label and this blank cell spanning two); a
        // different span would shift the rows that follow.
        Cell mergedCell1 = new Cell(1, 2)
                .setBorder(new SolidBorder(BORDER_COLOR, 0.5f))
                .setBackgroundColor(ColorConstants.WHITE);
        summaryTable.addCell(mergedCell1);

        // Row 2: Paid Fees
        summaryTable.addCell(createSummaryCell(
                String.format("%.2f %s", summary.getPaidFees(), currency),
                arabicFont, SUCCESS_COLOR, new DeviceRgb(240, 255, 240), true));
        summaryTable.addCell(createSummaryCell(
                "المبلغ المدفوع",
                arabicFont, TEXT_COLOR, SECONDARY_COLOR, true));
        Cell mergedCell2 = new Cell(1, 2)
                .setBorder(new SolidBorder(BORDER_COLOR, 0.5f))
                .setBackgroundColor(ColorConstants.WHITE);
        summaryTable.addCell(mergedCell2);

        // Row 3: Remaining
        double remaining = summary.getRemainingFees();
        // A positive remaining amount is shown in the warning colours, and zero or a negative
        // amount in the success colours, for example 150.00 gives warning and 0.00 gives success.
        DeviceRgb remainingColor = remaining > 0 ? WARNING_COLOR : SUCCESS_COLOR;
        DeviceRgb remainingBgColor = remaining > 0 ? new DeviceRgb(255, 250, 240) : new DeviceRgb(240, 255, 240);

        summaryTable.addCell(createSummaryCell(
                String.format("%.2f %s", remaining, currency),
                arabicFont, remainingColor, remainingBgColor, true));
        summaryTable.addCell(createSummaryCell(
                "المبلغ المتبقي",
                arabicFont, TEXT_COLOR, SECONDARY_COLOR, true));
        Cell mergedCell3 = new Cell(1, 2)
                .setBorder(new SolidBorder(BORDER_COLOR, 0.5f))
                .setBackgroundColor(ColorConstants.WHITE);
        summaryTable.addCell(mergedCell3);

        document.add(summaryTable);
    }

    /**
     * Create a financial summary cell with text and background colors
     */
    private static Cell createSummaryCell(String text, PdfFont font, DeviceRgb textColor, DeviceRgb bgColor, boolean isBold) {
        // The bold flag sets both weight and size, 9 points for bold and 8 otherwise. Text and
        // fill colours are both passed in, unlike the four-argument overload, which leaves the
        // text colour unset.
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
     * Create a financial summary cell with a background color only
     */
    private static Cell createSummaryCell(String text, PdfFont font, DeviceRgb bgColor, boolean isBold) {
        // In this four-argument variant the text is 7 points in the default colour, with 3-point
        // padding, the same style as the item table cells.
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
     * Builds a right-aligned 9-point label cell on LIGHT_GRAY with 8-point padding and a thin
     * border.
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
     * Builds a bold, centred 10-point value cell in the given colour on a white background with
     * 8-point padding.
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
     * Signatures Section
     */
    private static void addSignatureSection(Document document, PdfFont arabicFont) {
        document.add(new Paragraph("").setMarginTop(10).setMarginBottom(5));

        // Two equal columns, with the client signature on the left and the lawyer signature on the
        // right. Each column has a caption, then a 20-point gap, then a dotted line to sign on.
        Table signatureTable = new Table(UnitValue.createPercentArray(new float[]{1, 1}));
        signatureTable.setWidth(UnitValue.createPercentValue(100));
        signatureTable.setBorder(Border.NO_BORDER);

        Cell clientSignature = new Cell()
                .setBorder(Border.NO_BORDER)
                .setPadding(10);
        clientSignature.add(new Paragraph(shape("توقيع الموكل"))
                .setFont(arabicFont)
                .setFontSize(8)
                .setTextAlignment(TextAlignment.CENTER)
                .setMarginBottom(20));
        // The dotted line is not passed through shape because it contains no Arabic letters.
        clientSignature.add(new Paragraph("................................")
                .setFont(arabicFont)
                .setFontSize(8)
                .setTextAlignment(TextAlignment.CENTER));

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
     * Footer
     */
    private static void addProfessionalFooter(Document document, PdfFont arabicFont) {
        document.add(new Paragraph("").setMarginTop(5));

        LineSeparator footerSeparator = new LineSeparator(new SolidLine(0.5f));
        footerSeparator.setStrokeColor(BORDER_COLOR);
        document.add(footerSeparator);

        // The footer is added to the normal flow after the signatures rather than fixed to the
        // page bottom, so it follows wherever the content ends.
        Paragraph footer = new Paragraph(shape("شكراً لثقتكم بنا - نسعى دائماً لتقديم أفضل الخدمات القانونية"))
                .setFont(arabicFont)
                .setFontSize(7)
                .setTextAlignment(TextAlignment.CENTER)
                .setFontColor(TEXT_COLOR)
                .setMarginTop(3);
        document.add(footer);
    }

    /**
     * Prepares Arabic text for iText's plain layout, which neither joins letters nor reorders
     * right-to-left runs. ArabicShaping replaces letters with their joined presentation forms.
     * Bidi, with a right-to-left base direction, then writes the text in visual order and mirrors
     * paired characters such as parentheses. Null, empty and whitespace-only input returns an
     * empty string, which callers rely on for optional values. If shaping fails, the error is
     * logged and the original text is returned unshaped, so rendering still continues.
     */
    private static String shape(String text) {
        if (text == null || text.trim().isEmpty()) return "";
        try {
            ArabicShaping shaping = new ArabicShaping(ArabicShaping.LETTERS_SHAPE);
            String shapedText = shaping.shape(text);
            Bidi bidi = new Bidi(shapedText, Bidi.DIRECTION_RIGHT_TO_LEFT);
            return bidi.writeReordered(Bidi.DO_MIRRORING);
        } catch (ArabicShapingException e) {
            logger.warn("Arabic shaping error for text: {}", text, e);
            return text;
        }
    }
}
