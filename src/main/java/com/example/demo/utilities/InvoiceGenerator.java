/*
 * Renders a lawsuit fee invoice as an A4 PDF with iText, laying out Arabic text that shape() has
 * already joined and reordered right to left. generateLawsuitInvoice is the entry point for
 * rendering: it opens the writer, builds one font, then appends sections in a fixed top-to-bottom
 * order (header, client and case details, item table, summary, signatures, footer), with each
 * helper adding tables to the shared Document. Font bytes are read once into a static field when
 * the class loads, while a PdfFont is built for each document. Items are split by their paid flag
 * into charge rows and payment rows. The item table's totals are computed from those rows, whereas
 * the summary block prints the figures already held in LawsuitFeeSummary.
 */
package com.example.demo.utilities;

import com.example.demo.model.LawsuitFeeItem;
import com.example.demo.model.LawsuitFeeSummary;
import com.ibm.icu.text.ArabicShaping;
import com.ibm.icu.text.ArabicShapingException;
import com.ibm.icu.text.Bidi;
import com.itextpdf.io.font.PdfEncodings;
import com.itextpdf.io.font.constants.StandardFonts;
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

public class InvoiceGenerator {

    private static final Logger logger = LoggerFactory.getLogger(InvoiceGenerator.class);
    // Professional color scheme
    private static final DeviceRgb HEADER_BG = new DeviceRgb(70, 130, 180);
    /**
     * White text for the item table's heading row, on HEADER_BG, and for the footer's labels and
     * custom message on the dark PRIMARY_COLOR band.
     */
    private static final DeviceRgb HEADER_TEXT = new DeviceRgb(255, 255, 255);
    private static final DeviceRgb PRIMARY_COLOR = new DeviceRgb(25, 42, 86);      // #192A56
    private static final DeviceRgb SECONDARY_COLOR = new DeviceRgb(245, 247, 250); // #F5F7FA
    private static final DeviceRgb ACCENT_COLOR = new DeviceRgb(41, 128, 185);     // #2980B9
    /**
     * Used for payment amounts, the payments total, the fully-paid status and the third segment of
     * the header colour bar.
     */
    private static final DeviceRgb SUCCESS_COLOR = new DeviceRgb(46, 204, 113);    // #2ECC71
    /**
     * Used only for the status text when the summary is not fully paid.
     */
    private static final DeviceRgb WARNING_COLOR = new DeviceRgb(241, 196, 15);    // #F1C40F
    private static final DeviceRgb TEXT_COLOR = new DeviceRgb(52, 73, 94);         // #34495E
    /**
     * Background of odd-numbered item rows and of the client details cell.
     */
    private static final DeviceRgb LIGHT_GRAY = new DeviceRgb(240, 240, 240);      // #F0F0F0
    private static final DeviceRgb BORDER_COLOR = new DeviceRgb(200, 200, 200);    // #C8C8C8

    /**
     * Raw bytes of the bundled Arabic TTF, read once by the static initializer. Null means the
     * resource was absent or unreadable, and createArabicFont then falls back to a named or
     * standard font.
     */
    private static byte[] arabicFontBytes;

    static {
        // The resource path is absolute from the classpath root. Try-with-resources closes the
        // stream whether reading succeeds or not.
        try (InputStream fontStream = LawsuitInvoiceGenerator.class.getResourceAsStream("/fonts/amiri.ttf")) {
            if (fontStream != null) {
                arabicFontBytes = fontStream.readAllBytes();
                logger.info("Arabic font loaded successfully for lawsuit invoices.");
            } else {
                logger.warn("Arabic font file not found. Will use fallback font.");
                arabicFontBytes = null;
            }
        } catch (IOException e) {
            // A load failure is logged and swallowed so class initialisation still completes;
            // invoices are then produced with a fallback font.
            logger.warn("Failed to load Arabic font: {}", e.getMessage());
            arabicFontBytes = null;
        }
    }

    /**
     * Builds a fresh PdfFont for the document being written. An iText PdfFont belongs to one
     * PdfDocument, so only the bytes are cached statically. IDENTITY_H encoding lets any glyph in
     * the font be addressed, which the shaped Arabic presentation forms need.
     */
    private static PdfFont createArabicFont() throws IOException {
        try {
            if (arabicFontBytes != null) {
                // Bundled bytes are force-embedded, so the PDF carries its own glyphs instead of
                // relying on fonts installed where it is opened.
                return PdfFontFactory.createFont(arabicFontBytes, PdfEncodings.IDENTITY_H,
                        PdfFontFactory.EmbeddingStrategy.FORCE_EMBEDDED);
            }
            // Without bundled bytes, asks iText to resolve a font by the name Arial and embed it
            // where possible.
            return PdfFontFactory.createFont("Arial", PdfEncodings.IDENTITY_H,
                    PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED);
        } catch (IOException e) {
            // Any IOException from either attempt above, including bundled bytes that fail to
            // parse, ends here and yields the standard Helvetica font without embedding.
            logger.warn("Fallback to Helvetica: {}", e.getMessage());
            return PdfFontFactory.createFont(StandardFonts.HELVETICA, PdfEncodings.IDENTITY_H,
                    PdfFontFactory.EmbeddingStrategy.PREFER_NOT_EMBEDDED);
        }
    }

    /**
     * Total VAT amount of the given items: amount × vat_rate per line.
     */
    public static double computeVatTotal(List<LawsuitFeeItem> items) {
        // A null or empty list totals zero, so callers need not check first.
        if (items == null || items.isEmpty()) {
            return 0;
        }
        double total = 0;
        for (LawsuitFeeItem item : items) {
            // The rate is a boxed Double. Null and non-positive rates add nothing, so items
            // without VAT are skipped instead of failing on unboxing.
            Double rate = item.getVatRate();
            if (rate != null && rate > 0) {
                // The rate is applied as a fraction of the amount: an item of 200 at rate 0.15
                // adds 30, and two such items give 60.
                total += item.getAmount() * rate;
            }
        }
        return total;
    }

    /**
     * Writes the whole invoice to file, creating missing parent directories first. The summary
     * supplies header, detail and summary figures, and items supplies the table rows. Any failure
     * while building, such as a layout error, a font error or a null items list, is rethrown as an
     * IOException naming the target path.
     */
    public static void generateLawsuitInvoice(File file, LawsuitFeeSummary summary,
                                              List<LawsuitFeeItem> items) throws IOException {
        File parentDir = file.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            // If directory creation fails, the PdfWriter below cannot open the file, and that
            // failure surfaces through the catch as an IOException.
            parentDir.mkdirs();
        }

        // Resources close in reverse order: Document, then PdfDocument, then writer. Closing the
        // Document finishes and flushes the PDF, so the file is complete only after this block
        // exits normally.
        try (PdfWriter writer = new PdfWriter(file);
             PdfDocument pdf = new PdfDocument(writer);
             Document document = new Document(pdf, PageSize.A4)) {

            // 36 points, half an inch, on every side of the A4 page.
            document.setMargins(36, 36, 36, 36);

            // One font instance serves every section of this document.
            PdfFont arabicFont = createArabicFont();

            // Each helper appends to the same Document flow, so the order of these calls is the
            // order of the sections on the page.
            addProfessionalHeader(document, summary, arabicFont);
            addInvoiceDetailsSection(document, summary, arabicFont);

            // Unpaid items become charge rows and paid items become payment rows. Each item lands
            // in exactly one list, and the original order is kept within each list.
            List<LawsuitFeeItem> feeItems = items.stream()
                    .filter(item -> !item.isPaid())
                    .collect(Collectors.toList());
            List<LawsuitFeeItem> paymentItems = items.stream()
                    .filter(item -> item.isPaid())
                    .collect(Collectors.toList());

            // With no items at all, the table and its total rows are left out entirely; the
            // summary block below still prints.
            if (!feeItems.isEmpty() || !paymentItems.isEmpty()) {
                addItemsTable(document, feeItems, paymentItems, arabicFont);
            }

            addProfessionalSummary(document, summary, arabicFont);
            addSignatureSection(document, arabicFont);
            addProfessionalFooter(document, arabicFont);

        } catch (Exception e) {
            // The catch takes Exception, not only IOException, so runtime errors from iText layout
            // or from the model getters also become this method's checked exception, with the
            // cause kept.
            throw new IOException("Failed to generate lawsuit invoice at " + file.getAbsolutePath() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Draws the top band, a three-column table wrapped in a one-cell white table, followed by a
     * thin three-colour bar. Cells are added invoice box first, then office details, then logo, so
     * in the left-to-right table the logo sits at the right edge.
     */
    private static void addProfessionalHeader(Document document, LawsuitFeeSummary summary,
                                              PdfFont arabicFont) {
        Table headerBackground = new Table(1);
        headerBackground.setWidth(UnitValue.createPercentValue(100));
        headerBackground.setBorder(Border.NO_BORDER);
        headerBackground.setMarginBottom(0);

        Cell bgCell = new Cell()
                .setBorder(Border.NO_BORDER)
                .setBackgroundColor(ColorConstants.WHITE)
                .setPadding(0);

        // Relative widths 1.5:3:1.5 sum to 6, giving the middle office column 50% of the width and
        // each side box 25%.
        Table headerTable = new Table(UnitValue.createPercentArray(new float[]{1.5f, 3, 1.5f}));
        headerTable.setWidth(UnitValue.createPercentValue(100));
        headerTable.setBorder(Border.NO_BORDER);

        Cell logoCell = new Cell()
                .setBorder(new SolidBorder(BORDER_COLOR, 1))
                .setPadding(5)
                .setBackgroundColor(new DeviceRgb(250, 250, 250))
                .setVerticalAlignment(VerticalAlignment.MIDDLE)
                .setHorizontalAlignment(HorizontalAlignment.CENTER);

        // Tracks whether an image went in, so both a null result and an exception fall through to
        // the text placeholder below.
        boolean logoAdded = false;
        try {
            byte[] logoBytes = LogoManager.getVerticalLogoBytes();
            if (logoBytes != null) {
                ImageData imageData = ImageDataFactory.create(logoBytes);
                Image logo = new Image(imageData);
                // Fixed 60-point width, with auto-scale also enabled so the image is fitted to its
                // cell.
                logo.setWidth(60);
                logo.setAutoScale(true);
                logo.setHorizontalAlignment(HorizontalAlignment.CENTER);
                logoCell.add(logo);
                logoAdded = true;
            }
        } catch (Exception e) {
            // Logo errors are logged and not rethrown, so a bad image does not stop the invoice.
            logger.warn("Failed to load logo: {}", e.getMessage());
        }

        if (!logoAdded) {
            // Text placeholder for the logo box, used whenever no image was added.
            logoCell.add(new Paragraph(shape("شعار\nالمكتب"))
                    .setFont(arabicFont)
                    .setFontSize(10)
                    .setBold()
                    .setFontColor(PRIMARY_COLOR)
                    .setTextAlignment(TextAlignment.CENTER));
        }

        Cell officeInfoCell = new Cell()
                .setBorder(Border.NO_BORDER)
                .setPadding(8)
                .setVerticalAlignment(VerticalAlignment.MIDDLE);

        // The office name is shaped even when null or blank, which yields an empty paragraph.
        String officeName = AppSettings.getOfficeName();
        officeInfoCell.add(new Paragraph(shape(officeName))
                .setFont(arabicFont)
                .setFontSize(16)
                .setBold()
                .setFontColor(PRIMARY_COLOR)
                .setTextAlignment(TextAlignment.CENTER)
                .setMarginBottom(3));

        // A one-cell table at 60% width whose bottom border serves as a centred rule under the
        // office name.
        Table separatorLine = new Table(1);
        separatorLine.setWidth(UnitValue.createPercentValue(60));
        separatorLine.setHorizontalAlignment(HorizontalAlignment.CENTER);
        Cell lineCell = new Cell()
                .setBorder(Border.NO_BORDER)
                .setBorderBottom(new SolidBorder(ACCENT_COLOR, 1))
                .setHeight(1)
                .setMarginBottom(3);
        separatorLine.addCell(lineCell);
        officeInfoCell.add(separatorLine);

        String officeAddress = AppSettings.getOfficeAddress();
        String officePhone = AppSettings.getOfficePhone();

        // Address and phone lines are added only when set and non-blank; whitespace-only values
        // count as absent.
        if (officeAddress != null && !officeAddress.trim().isEmpty()) {
            officeInfoCell.add(new Paragraph(shape("📍 " + officeAddress))
                    .setFont(arabicFont)
                    .setFontSize(8)
                    .setFontColor(TEXT_COLOR)
                    .setTextAlignment(TextAlignment.CENTER)
                    .setMarginTop(2));
        }

        if (officePhone != null && !officePhone.trim().isEmpty()) {
            officeInfoCell.add(new Paragraph(shape("📞 " + officePhone))
                    .setFont(arabicFont)
                    .setFontSize(8)
                    .setFontColor(TEXT_COLOR)
                    .setTextAlignment(TextAlignment.CENTER)
                    .setMarginTop(2));
        }

        Cell invoiceInfoCell = new Cell()
                .setBorder(new SolidBorder(ACCENT_COLOR, 1))
                .setPadding(8)
                .setBackgroundColor(new DeviceRgb(240, 248, 255))
                .setVerticalAlignment(VerticalAlignment.MIDDLE);

        invoiceInfoCell.add(new Paragraph(shape("فاتورة أتعاب"))
                .setFont(arabicFont)
                .setFontSize(10)
                .setBold()
                .setFontColor(ACCENT_COLOR)
                .setTextAlignment(TextAlignment.CENTER)
                .setMarginBottom(3));

        // The invoice number is built from the lawsuit id and the current year, not stored:
        // lawsuit 42 gives INV-42- followed by the year, so regenerating in a later year yields a
        // different number.
        String invoiceNo = "INV-" + summary.getLawsuitId() + "-" + LocalDate.now().getYear();
        invoiceInfoCell.add(new Paragraph(shape("رقم: " + invoiceNo))
                .setFont(arabicFont)
                .setFontSize(8)
                .setFontColor(TEXT_COLOR)
                .setTextAlignment(TextAlignment.CENTER)
                .setMarginBottom(2));

        invoiceInfoCell.add(new Paragraph(shape("التاريخ"))
                .setFont(arabicFont)
                .setFontSize(7)
                .setFontColor(TEXT_COLOR)
                .setTextAlignment(TextAlignment.CENTER)
                .setMarginTop(2));

        // The date is added without shape, so the formatter's digit and separator order is kept
        // instead of going through right-to-left reordering.
        invoiceInfoCell.add(new Paragraph(DateManager.getInstance().formatDateNumeric(LocalDate.now()))
                .setFont(arabicFont)
                .setFontSize(9)
                .setBold()
                .setFontColor(PRIMARY_COLOR)
                .setTextAlignment(TextAlignment.CENTER));

        // Add order sets the column order from left to right: invoice box on the left, office
        // details in the centre, logo on the right.
        headerTable.addCell(invoiceInfoCell);
        headerTable.addCell(officeInfoCell);
        headerTable.addCell(logoCell);

        bgCell.add(headerTable);
        headerBackground.addCell(bgCell);
        document.add(headerBackground);

        // Three equal cells, each 2 points high, form a split accent bar. A zero top margin keeps
        // it against the header.
        Table colorBar = new Table(UnitValue.createPercentArray(new float[]{1, 1, 1}));
        colorBar.setWidth(UnitValue.createPercentValue(100));
        colorBar.setMarginTop(0);
        colorBar.setMarginBottom(8);

        Cell bar1 = new Cell().setHeight(2)
                .setBackgroundColor(ACCENT_COLOR)
                .setBorder(Border.NO_BORDER);
        Cell bar2 = new Cell().setHeight(2)
                .setBackgroundColor(PRIMARY_COLOR)
                .setBorder(Border.NO_BORDER);
        Cell bar3 = new Cell().setHeight(2)
                .setBackgroundColor(SUCCESS_COLOR)
                .setBorder(Border.NO_BORDER);

        colorBar.addCell(bar1);
        colorBar.addCell(bar2);
        colorBar.addCell(bar3);
        document.add(colorBar);
    }

    /**
     * Adds a two-column box, with client details on a grey left cell and case details on a white
     * right cell. Each cell holds a nested label/value table with 1:2 widths.
     */
    private static void addInvoiceDetailsSection(Document document, LawsuitFeeSummary summary,
                                                 PdfFont arabicFont) {
        Table infoTable = new Table(UnitValue.createPercentArray(new float[]{1, 1}));
        infoTable.setWidth(UnitValue.createPercentValue(100));
        infoTable.setBorder(new SolidBorder(BORDER_COLOR, 1));

        Cell clientCell = new Cell()
                .setPadding(8)
                .setBackgroundColor(LIGHT_GRAY);

        clientCell.add(new Paragraph(shape("بيانات العميل"))
                .setFont(arabicFont)
                .setFontSize(9)
                .setBold()
                .setFontColor(PRIMARY_COLOR)
                .setMarginBottom(4));

        Table clientTable = new Table(UnitValue.createPercentArray(new float[]{1, 2}));
        clientTable.setBorder(Border.NO_BORDER);

        addInfoRow(clientTable, "اسم الموكل:", summary.getClientName(), arabicFont);
        // The client id is always shown with a leading #.
        addInfoRow(clientTable, "رقم الموكل:", "#" + summary.getClientId(), arabicFont);
        addInfoRow(clientTable, "رقم القضية:", summary.getCaseNumber(), arabicFont);
        // The court row is skipped only for null; an empty court name still adds a row with a
        // blank value.
        if (summary.getCourtName() != null) {
            addInfoRow(clientTable, "المحكمة:", summary.getCourtName(), arabicFont);
        }

        clientCell.add(clientTable);

        Cell caseCell = new Cell()
                .setPadding(8)
                .setBackgroundColor(ColorConstants.WHITE);

        caseCell.add(new Paragraph(shape("بيانات القضية"))
                .setFont(arabicFont)
                .setFontSize(9)
                .setBold()
                .setFontColor(PRIMARY_COLOR)
                .setMarginBottom(4));

        Table caseTable = new Table(UnitValue.createPercentArray(new float[]{1, 2}));
        caseTable.setBorder(Border.NO_BORDER);

        addInfoRow(caseTable, "الموضوع:", summary.getCaseSubject(), arabicFont);
        // Payment status text is printed as the summary gives it, unlike the status cell in the
        // summary block, which is derived from isFullyPaid.
        addInfoRow(caseTable, "حالة الدفع:", summary.getPaymentStatus(), arabicFont);
        // The item count is taken from the summary, not counted from the items list passed to
        // generateLawsuitInvoice.
        addInfoRow(caseTable, "عدد البنود:", String.valueOf(summary.getItemsCount()), arabicFont);
        // The issue date is the date at render time.
        addInfoRow(caseTable, "تاريخ الإصدار:",
                DateManager.getInstance().formatDateNumeric(LocalDate.now()), arabicFont);

        caseCell.add(caseTable);

        infoTable.addCell(clientCell);
        infoTable.addCell(caseCell);
        document.add(infoTable);
    }

    /**
     * Appends one label cell and one value cell, filling exactly one row of a two-column table. A
     * null value becomes an empty cell through shape.
     */
    private static void addInfoRow(Table table, String label, String value, PdfFont font) {
        Cell labelCell = new Cell()
                .setBorder(Border.NO_BORDER)
                .add(new Paragraph(shape(label))
                        .setFont(font)
                        .setFontSize(7)
                        .setFontColor(TEXT_COLOR));

        Cell valueCell = new Cell()
                .setBorder(Border.NO_BORDER)
                .add(new Paragraph(shape(value))
                        .setFont(font)
                        .setFontSize(7)
                        .setBold()
                        .setFontColor(PRIMARY_COLOR));

        table.addCell(labelCell);
        table.addCell(valueCell);
    }

    /**
     * Builds the six-column items table: charge rows, an optional separator, payment rows, then
     * the total rows from addTotalRow. Headers are listed amount first and serial number last, so
     * with left-to-right columns the serial number ends up at the right.
     */
    private static void addItemsTable(Document document, List<LawsuitFeeItem> feeItems,
                                      List<LawsuitFeeItem> paymentItems, PdfFont arabicFont) {
        // A blank paragraph with zero margins serves as a one-line vertical gap before the title.
        document.add(new Paragraph("\n")
                .setMarginTop(0)
                .setMarginBottom(0));

        Paragraph tableTitle = new Paragraph(shape("تفاصيل البنود"))
                .setFont(arabicFont)
                .setFontSize(10)
                .setBold()
                .setFontColor(PRIMARY_COLOR)
                .setTextAlignment(TextAlignment.CENTER)
                .setMarginBottom(5);
        document.add(tableTitle);

        // Relative widths sum to 10.5, so the description gets about 38% of the width and the
        // serial column under 5%.
        Table table = new Table(UnitValue.createPercentArray(new float[]{1.5f, 1.5f, 1.5f, 1.5f, 4f, 0.5f}));
        table.setWidth(UnitValue.createPercentValue(100));
        table.setBorder(new SolidBorder(BORDER_COLOR, 1));

        String[] headers = {"المبلغ", "السعر", "الكمية", "التاريخ", "الوصف", "م"};
        for (String header : headers) {
            Cell headerCell = new Cell()
                    .add(new Paragraph(shape(header))
                            .setFont(arabicFont)
                            .setFontSize(8)
                            .setBold()
                            .setFontColor(HEADER_TEXT)
                            .setTextAlignment(TextAlignment.CENTER))
                    .setBackgroundColor(HEADER_BG)
                    .setPadding(4)
                    .setBorder(new SolidBorder(BORDER_COLOR, 0.5f));
            // Header cells repeat at the top of each page if the table breaks across pages.
            table.addHeaderCell(headerCell);
        }

        // Serial numbering runs on across charges and payments: with 3 charges, the first payment
        // is numbered 4.
        int index = 1;
        double totalAmount = 0;
        for (LawsuitFeeItem item : feeItems) {
            addItemRow(table, item, index++, arabicFont, false);
            // totalAmount sums charge amounts only, before VAT; payments are totalled separately
            // below.
            totalAmount += item.getAmount();
        }

        // The separator row spans all six columns and appears only when both kinds of row are
        // present. A payments-only table starts straight with payment rows.
        if (!feeItems.isEmpty() && !paymentItems.isEmpty()) {
            Cell separatorCell = new Cell(1, 6)
                    .add(new Paragraph(shape("الدفعات المستلمة"))
                            .setFont(arabicFont)
                            .setFontSize(8)
                            .setBold()
                            .setTextAlignment(TextAlignment.CENTER))
                    .setBackgroundColor(SECONDARY_COLOR)
                    .setPadding(3)
                    .setBorder(new SolidBorder(BORDER_COLOR, 0.5f));
            table.addCell(separatorCell);
        }

        double totalPayments = 0;
        for (LawsuitFeeItem payment : paymentItems) {
            // Payment amounts add to totalPayments, which the amount-due row later subtracts.
            addItemRow(table, payment, index++, arabicFont, true);
            totalPayments += payment.getAmount();
        }

        // VAT is computed over unpaid charge rows only; paid items never contribute VAT.
        double vatTotal = computeVatTotal(feeItems);
        addTotalRow(table, totalAmount, totalPayments, vatTotal, arabicFont);

        document.add(table);
    }

    /**
     * Writes one six-cell row in the same column order as the headers. Colours alternate by serial
     * number, with even rows SECONDARY_COLOR and odd rows LIGHT_GRAY. Payment rows show the amount
     * in SUCCESS_COLOR and add a suffix to the description.
     */
    private static void addItemRow(Table table, LawsuitFeeItem item, int index,
                                   PdfFont font, boolean isPayment) {
        DeviceRgb rowColor = index % 2 == 0 ? SECONDARY_COLOR : LIGHT_GRAY;
        DeviceRgb amountColor = isPayment ? SUCCESS_COLOR : TEXT_COLOR;

        // The amount column uses CurrencyManager formatting in bold. The price column repeats the
        // same amount as a plain two-decimal number, and quantity is always 1.
        String amount = CurrencyManager.formatAmount(item.getAmount());
        table.addCell(createDataCell(amount, font, rowColor, amountColor, true));
        table.addCell(createDataCell(String.format("%.2f", item.getAmount()), font, rowColor, TEXT_COLOR, false));
        table.addCell(createDataCell("1", font, rowColor, TEXT_COLOR, false));

        // A missing date shows a dash.
        String date = item.getItemDate() != null ?
                DateManager.getInstance().formatDateNumeric(item.getItemDate()) : "-";
        table.addCell(createDataCell(date, font, rowColor, TEXT_COLOR, false));

        String description = item.getDescription() + (isPayment ? " (دفعة)" : "");
        table.addCell(createDataCell(description, font, rowColor, TEXT_COLOR, false));
        table.addCell(createDataCell(String.valueOf(index), font, rowColor, TEXT_COLOR, false));
    }

    /**
     * Appends the total rows. Each row is an amount cell in the first column plus a label spanning
     * the other five, so every row fills all six columns. The fee total always prints. VAT and
     * gross rows appear only when vatTotal is positive, and the payments row only when
     * totalPayments is positive. The amount-due row always ends the table.
     */
    private static void addTotalRow(Table table, double totalFees, double totalPayments,
                                    double vatTotal, PdfFont font) {
        Cell totalFeesAmountCell = new Cell()
                .add(new Paragraph(shape(CurrencyManager.formatAmount(totalFees)))
                        .setFont(font)
                        .setFontSize(8)
                        .setBold()
                        .setTextAlignment(TextAlignment.CENTER))
                .setBackgroundColor(SECONDARY_COLOR)
                .setPadding(4)
                .setBorder(new SolidBorder(BORDER_COLOR, 0.5f));

        Cell totalFeesLabelCell = new Cell(1, 5)
                .add(new Paragraph(shape("إجمالي الأتعاب"))
                        .setFont(font)
                        .setFontSize(8)
                        .setBold()
                        .setTextAlignment(TextAlignment.RIGHT))
                .setPaddingRight(5)
                .setBackgroundColor(SECONDARY_COLOR)
                .setPadding(4)
                .setBorder(new SolidBorder(BORDER_COLOR, 0.5f));

        table.addCell(totalFeesAmountCell);
        table.addCell(totalFeesLabelCell);

        // VAT row (if any)
        if (vatTotal > 0) {
            Cell vatAmountCell = new Cell()
                    .add(new Paragraph(shape(CurrencyManager.formatAmount(vatTotal)))
                            .setFont(font)
                            .setFontSize(8)
                            .setBold()
                            .setTextAlignment(TextAlignment.CENTER))
                    .setBackgroundColor(SECONDARY_COLOR)
                    .setPadding(4)
                    .setBorder(new SolidBorder(BORDER_COLOR, 0.5f));

            Cell vatLabelCell = new Cell(1, 5)
                    .add(new Paragraph(shape("ضريبة القيمة المضافة"))
                            .setFont(font)
                            .setFontSize(8)
                            .setBold()
                            .setTextAlignment(TextAlignment.RIGHT))
                    .setPaddingRight(5)
                    .setBackgroundColor(SECONDARY_COLOR)
                    .setPadding(4)
                    .setBorder(new SolidBorder(BORDER_COLOR, 0.5f));

            table.addCell(vatAmountCell);
            table.addCell(vatLabelCell);

            // Gross is fees plus VAT: fees of 1000 with VAT of 150 show 1150.
            double grossTotal = totalFees + vatTotal;
            Cell grossAmountCell = new Cell()
                    .add(new Paragraph(shape(CurrencyManager.formatAmount(grossTotal)))
                            .setFont(font)
                            .setFontSize(9)
                            .setBold()
                            .setTextAlignment(TextAlignment.CENTER))
                    .setBackgroundColor(new DeviceRgb(240, 248, 255))
                    .setPadding(4)
                    .setBorder(new SolidBorder(BORDER_COLOR, 0.5f));

            Cell grossLabelCell = new Cell(1, 5)
                    .add(new Paragraph(shape("الإجمالي شامل الضريبة"))
                            .setFont(font)
                            .setFontSize(9)
                            .setBold()
                            .setTextAlignment(TextAlignment.RIGHT))
                    .setPaddingRight(5)
                    .setBackgroundColor(new DeviceRgb(240, 248, 255))
                    .setPadding(4)
                    .setBorder(new SolidBorder(BORDER_COLOR, 0.5f));

            table.addCell(grossAmountCell);
            table.addCell(grossLabelCell);
        }

        if (totalPayments > 0) {
            Cell totalPaymentsAmountCell = new Cell()
                    .add(new Paragraph(shape(CurrencyManager.formatAmount(totalPayments)))
                            .setFont(font)
                            .setFontSize(8)
                            .setBold()
                            .setFontColor(SUCCESS_COLOR)
                            .setTextAlignment(TextAlignment.CENTER))
                    .setBackgroundColor(new DeviceRgb(232, 248, 245))
                    .setPadding(4)
                    .setBorder(new SolidBorder(BORDER_COLOR, 0.5f));

            Cell totalPaymentsLabelCell = new Cell(1, 5)
                    .add(new Paragraph(shape("إجمالي المدفوعات"))
                            .setFont(font)
                            .setFontSize(8)
                            .setBold()
                            .setTextAlignment(TextAlignment.RIGHT))
                    .setPaddingRight(5)
                    .setBackgroundColor(new DeviceRgb(232, 248, 245))
                    .setPadding(4)
                    .setBorder(new SolidBorder(BORDER_COLOR, 0.5f));

            table.addCell(totalPaymentsAmountCell);
            table.addCell(totalPaymentsLabelCell);
        }

        // Amount due subtracts payments from fees plus VAT, even when no VAT row was shown. Fees
        // 1000, VAT 150 and payments 400 give 750. If payments exceed fees plus VAT, the result is
        // negative and printed as such.
        double remaining = totalFees + vatTotal - totalPayments;
        Cell remainingAmountCell = new Cell()
                .add(new Paragraph(shape(CurrencyManager.formatAmount(remaining)))
                        .setFont(font)
                        .setFontSize(9)
                        .setBold()
                        .setFontColor(ColorConstants.WHITE)
                        .setTextAlignment(TextAlignment.CENTER))
                .setBackgroundColor(PRIMARY_COLOR)
                .setPadding(5)
                .setBorder(new SolidBorder(BORDER_COLOR, 0.5f));

        Cell remainingLabelCell = new Cell(1, 5)
                .add(new Paragraph(shape("المبلغ المستحق"))
                        .setFont(font)
                        .setFontSize(9)
                        .setBold()
                        .setFontColor(ColorConstants.WHITE)
                        .setTextAlignment(TextAlignment.RIGHT))
                .setPaddingRight(5)
                .setBackgroundColor(PRIMARY_COLOR)
                .setPadding(5)
                .setBorder(new SolidBorder(BORDER_COLOR, 0.5f));

        table.addCell(remainingAmountCell);
        table.addCell(remainingLabelCell);
    }

    /**
     * Shared builder for the item rows' cells: shaped, centred 7-point text on the given
     * background with a thin border. isBold is set only for the amount column.
     */
    private static Cell createDataCell(String text, PdfFont font, DeviceRgb bgColor,
                                       DeviceRgb textColor, boolean isBold) {
        Paragraph para = new Paragraph(shape(text))
                .setFont(font)
                .setFontSize(7)
                .setFontColor(textColor)
                .setTextAlignment(TextAlignment.CENTER);
        if (isBold) para.setBold();

        return new Cell()
                .add(para)
                .setBackgroundColor(bgColor)
                .setPadding(3)
                .setBorder(new SolidBorder(BORDER_COLOR, 0.5f));
    }

    /**
     * Prints the summary block from the LawsuitFeeSummary figures, not from the item-table totals.
     * The four-column table fills two cells at a time: three label/value pairs plus the status
     * pair make eight cells, which is two full rows.
     */
    private static void addProfessionalSummary(Document document, LawsuitFeeSummary summary,
                                               PdfFont arabicFont) {
        document.add(new Paragraph("\n")
                .setMarginTop(0)
                .setMarginBottom(0));

        Table summaryTable = new Table(UnitValue.createPercentArray(new float[]{1, 1, 1, 1}));
        summaryTable.setWidth(UnitValue.createPercentValue(100));
        summaryTable.setBorder(new SolidBorder(BORDER_COLOR, 1));

        addSummaryItem(summaryTable, "إجمالي الأتعاب",
                summary.getTotalFees(), arabicFont, SECONDARY_COLOR);
        addSummaryItem(summaryTable, "المدفوع",
                summary.getPaidFees(), arabicFont, new DeviceRgb(232, 248, 245));
        // A remaining amount above zero gets its own background; zero or below shares the paid
        // colour.
        addSummaryItem(summaryTable, "المتبقي",
                summary.getRemainingFees(), arabicFont,
                summary.getRemainingFees() > 0 ? new DeviceRgb(255, 243, 224) :
                        new DeviceRgb(232, 248, 245));

        // Status depends only on isFullyPaid, regardless of the remaining amount shown beside it.
        String status = summary.isFullyPaid() ? "مسدد بالكامل" : "غير مسدد";
        DeviceRgb statusColor = summary.isFullyPaid() ? SUCCESS_COLOR : WARNING_COLOR;

        Cell statusLabelCell = new Cell()
                .add(new Paragraph(shape("الحالة"))
                        .setFont(arabicFont)
                        .setFontSize(8)
                        .setBold()
                        .setTextAlignment(TextAlignment.CENTER))
                .setBackgroundColor(SECONDARY_COLOR)
                .setPadding(4)
                .setBorder(new SolidBorder(BORDER_COLOR, 0.5f));

        Cell statusValueCell = new Cell()
                .add(new Paragraph(shape(status))
                        .setFont(arabicFont)
                        .setFontSize(8)
                        .setBold()
                        .setFontColor(statusColor)
                        .setTextAlignment(TextAlignment.CENTER))
                .setBackgroundColor(ColorConstants.WHITE)
                .setPadding(4)
                .setBorder(new SolidBorder(BORDER_COLOR, 0.5f));

        summaryTable.addCell(statusLabelCell);
        summaryTable.addCell(statusValueCell);

        document.add(summaryTable);
    }

    /**
     * Adds two side-by-side signature blocks, each a caption over a signing line. Each line is a
     * one-cell table at 70% width with only a top border, centred in its cell.
     */
    private static void addSignatureSection(Document document, PdfFont arabicFont) {
        // The 5-point top margin adds slightly more space than the other spacer paragraphs, which
        // use zero.
        document.add(new Paragraph("\n")
                .setMarginTop(5)
                .setMarginBottom(0));

        Table signatureTable = new Table(UnitValue.createPercentArray(new float[]{1, 1}));
        signatureTable.setWidth(UnitValue.createPercentValue(100));
        signatureTable.setBorder(Border.NO_BORDER);

        Cell lawyerSignature = new Cell()
                .setBorder(Border.NO_BORDER)
                .setPadding(8);

        lawyerSignature.add(new Paragraph(shape("توقيع المحامي"))
                .setFont(arabicFont)
                .setFontSize(8)
                .setTextAlignment(TextAlignment.CENTER)
                .setMarginBottom(15));

        Table signLine1 = new Table(1);
        signLine1.setWidth(UnitValue.createPercentValue(70));
        signLine1.setHorizontalAlignment(HorizontalAlignment.CENTER);
        Cell line1 = new Cell().setBorder(Border.NO_BORDER)
                .setBorderTop(new SolidBorder(ColorConstants.BLACK, 1))
                .setHeight(1);
        signLine1.addCell(line1);
        lawyerSignature.add(signLine1);

        Cell clientSignature = new Cell()
                .setBorder(Border.NO_BORDER)
                .setPadding(8);

        clientSignature.add(new Paragraph(shape("توقيع العميل"))
                .setFont(arabicFont)
                .setFontSize(8)
                .setTextAlignment(TextAlignment.CENTER)
                .setMarginBottom(15));

        Table signLine2 = new Table(1);
        signLine2.setWidth(UnitValue.createPercentValue(70));
        signLine2.setHorizontalAlignment(HorizontalAlignment.CENTER);
        Cell line2 = new Cell().setBorder(Border.NO_BORDER)
                .setBorderTop(new SolidBorder(ColorConstants.BLACK, 1))
                .setHeight(1);
        signLine2.addCell(line2);
        clientSignature.add(signLine2);

        signatureTable.addCell(lawyerSignature);
        signatureTable.addCell(clientSignature);

        document.add(signatureTable);
    }

    /**
     * Adds the dark footer band with office contact details, a rule, an optional custom message
     * and fixed notices, then a separate light panel below it.
     */
    private static void addProfessionalFooter(Document document, PdfFont arabicFont) {
        document.add(new Paragraph("\n")
                .setMarginTop(0)
                .setMarginBottom(0));

        Table footerTable = new Table(1);
        footerTable.setWidth(UnitValue.createPercentValue(100));
        footerTable.setMarginTop(20);

        Cell footerCell = new Cell()
                .setBorder(Border.NO_BORDER)
                .setBackgroundColor(PRIMARY_COLOR)
                .setPadding(8);

        // Address and phone cells are added even when left empty, so each keeps its place in the
        // row.
        Table contactTable = new Table(UnitValue.createPercentArray(new float[]{1, 1, 1}));
        contactTable.setBorder(Border.NO_BORDER);

        Cell addressCell = new Cell()
                .setBorder(Border.NO_BORDER)
                .setPadding(5);

        // As in the header, the address block appears only for a non-blank value; otherwise the
        // cell stays empty.
        String officeAddress = AppSettings.getOfficeAddress();
        if (officeAddress != null && !officeAddress.trim().isEmpty()) {
            addressCell.add(new Paragraph(shape("العنوان"))
                    .setFont(arabicFont)
                    .setFontSize(7)
                    .setFontColor(HEADER_TEXT)
                    .setTextAlignment(TextAlignment.CENTER)
                    .setMarginBottom(2));
            addressCell.add(new Paragraph(shape(officeAddress))
                    .setFont(arabicFont)
                    .setFontSize(6)
                    .setFontColor(new DeviceRgb(220, 220, 220))
                    .setTextAlignment(TextAlignment.CENTER));
        }

        Cell phoneCell = new Cell()
                .setBorder(Border.NO_BORDER)
                .setPadding(5);

        String officePhone = AppSettings.getOfficePhone();
        if (officePhone != null && !officePhone.trim().isEmpty()) {
            phoneCell.add(new Paragraph(shape("الهاتف"))
                    .setFont(arabicFont)
                    .setFontSize(7)
                    .setFontColor(HEADER_TEXT)
                    .setTextAlignment(TextAlignment.CENTER)
                    .setMarginBottom(2));
            phoneCell.add(new Paragraph(shape(officePhone))
                    .setFont(arabicFont)
                    .setFontSize(6)
                    .setFontColor(new DeviceRgb(220, 220, 220))
                    .setTextAlignment(TextAlignment.CENTER));
        }

        contactTable.addCell(addressCell);
        contactTable.addCell(phoneCell);

        footerCell.add(contactTable);

        // Blank paragraphs above and below give the separator line space inside the dark cell.
        footerCell.add(new Paragraph("\n"));
        LineSeparator footerSeparator = new LineSeparator(new SolidLine(0.5f));
        footerSeparator.setStrokeColor(new DeviceRgb(100, 100, 100));
        footerCell.add(footerSeparator);
        footerCell.add(new Paragraph("\n"));

        // Optional message from settings; a null or blank value skips it.
        String customMessage = AppSettings.getPdfMessage();
        if (customMessage != null && !customMessage.trim().isEmpty()) {
            footerCell.add(new Paragraph(shape(customMessage))
                    .setFont(arabicFont)
                    .setFontSize(7)
                    .setFontColor(HEADER_TEXT)
                    .setTextAlignment(TextAlignment.CENTER)
                    .setMarginBottom(5));
        }

        footerCell.add(new Paragraph(shape("هذه الفاتورة صادرة إلكترونياً ومعتمدة دون الحاجة إلى توقيع أو ختم"))
                .setFont(arabicFont)
                .setFontSize(6)
                .setFontColor(new DeviceRgb(180, 180, 180))
                .setTextAlignment(TextAlignment.CENTER));

        footerCell.add(new Paragraph(shape("جميع الحقوق محفوظة © " + LocalDate.now().getYear()))
                .setFont(arabicFont)
                .setFontSize(6)
                .setFontColor(new DeviceRgb(180, 180, 180))
                .setTextAlignment(TextAlignment.CENTER)
                .setMarginTop(3));

        footerTable.addCell(footerCell);
        document.add(footerTable);

        // A separate single-cell panel on a light background, placed 5 points below the footer
        // band and holding fixed text.
        Table developerTable = new Table(1);
        developerTable.setWidth(UnitValue.createPercentValue(100));
        developerTable.setMarginTop(5);

        Cell developerCell = new Cell()
                .setBorder(Border.NO_BORDER)
                .setBackgroundColor(SECONDARY_COLOR)
                .setPadding(5);

        developerCell.add(new Paragraph(shape("تم تطوير هذا النظام بواسطة برنامج المحامي"))
                .setFont(arabicFont)
                .setFontSize(7)
                .setFontColor(ACCENT_COLOR)
                .setTextAlignment(TextAlignment.CENTER)
                .setBold());

        developerCell.add(new Paragraph(shape("للتواصل: واتساب 200000000000+"))
                .setFont(arabicFont)
                .setFontSize(6)
                .setFontColor(TEXT_COLOR)
                .setTextAlignment(TextAlignment.CENTER));

        developerTable.addCell(developerCell);
        document.add(developerTable);
    }

    /**
     * Adds one label cell and one formatted-amount cell. The label cell takes bgColor, while the
     * value cell is always white.
     */
    private static void addSummaryItem(Table table, String label, double amount,
                                       PdfFont font, DeviceRgb bgColor) {
        Cell labelCell = new Cell()
                .add(new Paragraph(shape(label))
                        .setFont(font)
                        .setFontSize(8)
                        .setTextAlignment(TextAlignment.CENTER))
                .setBackgroundColor(bgColor)
                .setPadding(4)
                .setBorder(new SolidBorder(BORDER_COLOR, 0.5f));

        Cell valueCell = new Cell()
                .add(new Paragraph(shape(CurrencyManager.formatAmount(amount)))
                        .setFont(font)
                        .setFontSize(8)
                        .setBold()
                        .setTextAlignment(TextAlignment.CENTER))
                .setBackgroundColor(ColorConstants.WHITE)
                .setPadding(4)
                .setBorder(new SolidBorder(BORDER_COLOR, 0.5f));

        table.addCell(labelCell);
        table.addCell(valueCell);
    }

    /**
     * Shapes Arabic letters and reorders the text right-to-left for PDF output.
     */
    private static String shape(String text) {
        // Null, empty or whitespace-only text returns an empty string, so callers can pass
        // optional values without checks.
        if (text == null || text.trim().isEmpty()) {
            return "";
        }
        try {
            // LETTERS_SHAPE replaces Arabic letters with their contextual presentation forms, so
            // joined glyphs appear even though the layout itself does no shaping.
            ArabicShaping shaping = new ArabicShaping(ArabicShaping.LETTERS_SHAPE);
            String shapedText = shaping.shape(text);
            // The base direction is right to left for every string, including Latin-only ones such
            // as amounts or invoice codes. writeReordered returns the text in visual order, and
            // DO_MIRRORING swaps paired characters such as brackets to suit the reversed
            // direction.
            Bidi bidi = new Bidi(shapedText, Bidi.DIRECTION_RIGHT_TO_LEFT);
            return bidi.writeReordered(Bidi.DO_MIRRORING);
        } catch (ArabicShapingException e) {
            // On a shaping failure, the text is logged and returned unshaped, so the invoice still
            // renders.
            logger.warn("Arabic shaping error for text: {}", text, e);
            return text;
        }
    }

}
