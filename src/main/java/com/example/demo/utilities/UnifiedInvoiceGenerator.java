/*
 * Builds a one-page-style A4 PDF invoice for a lawsuit or a company record and saves it in a
 * per-type folder under the user's Desktop. generateInvoice opens the PDF and calls the section
 * builders in a fixed top-to-bottom order: header, client details, fee and payment lines,
 * financial summary, signatures and footer. The only data read beyond the UnifiedFeeSummary is the
 * fee items and payments fetched through legalDAO while the item table is built. All Arabic text
 * passes through shape, which joins the letters and reorders them into visual order before iText
 * lays them out. The record type selects both the data source and the accent colour used
 * throughout.
 */
package com.example.demo.utilities;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.CompanyFeeItem;
import com.example.demo.model.CompanyPayment;
import com.example.demo.model.LawsuitFeeItem;
import com.example.demo.model.LawsuitPayment;
import com.example.demo.model.UnifiedFeeSummary;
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
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnifiedInvoiceGenerator {

    private static final Logger logger = LoggerFactory.getLogger(UnifiedInvoiceGenerator.class);

    /**
     * Colour palette shared by every section; the two accent colours below are picked per record
     * type in generateInvoice and passed down so header, separator and table headings match.
     */
    private static final DeviceRgb HEADER_TEXT = new DeviceRgb(255, 255, 255);
    private static final DeviceRgb PRIMARY_COLOR = new DeviceRgb(25, 42, 86);
    private static final DeviceRgb GARS_ORANGE_COLOR = new DeviceRgb(232, 146, 31);
    private static final DeviceRgb SECONDARY_COLOR = new DeviceRgb(245, 247, 250);
    private static final DeviceRgb SUCCESS_COLOR = new DeviceRgb(15, 107, 54);
    private static final DeviceRgb TEXT_COLOR = new DeviceRgb(52, 73, 94);
    private static final DeviceRgb LIGHT_GRAY = new DeviceRgb(240, 240, 240);
    private static final DeviceRgb BORDER_COLOR = new DeviceRgb(200, 200, 200);

    private static final DeviceRgb LAWSUIT_ACCENT = new DeviceRgb(41, 128, 185);
    private static final DeviceRgb COMPANY_ACCENT = new DeviceRgb(56, 142, 60);

    /**
     * One DAO per generator instance; it is only used by addItemsTable to load line items and
     * payments.
     */
    private final LegalDAO legalDAO = new LegalDAOImpl();
    /**
     * Display format for all dates printed inside the invoice, e.g. 2024-03-05 prints as
     * 2024/03/05; the file name uses a dash format instead.
     */
    private final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    /**
     * Font file read once when the class loads and reused for every invoice; it stays null if the
     * resource is absent or cannot be read, which sends createArabicFont to its fallbacks.
     */
    private static byte[] arabicFontBytes;
    static {
        try (InputStream fontStream = UnifiedInvoiceGenerator.class.getResourceAsStream("/fonts/amiri.ttf")) {
            if (fontStream != null) {
                arabicFontBytes = fontStream.readAllBytes();
            }
        } catch (IOException e) {
            arabicFontBytes = null;
        }
    }

    /**
     * Returns a new font for each document, trying the embedded font bytes first, then Arial, then
     * Helvetica if creation throws. Identity-H encoding is kept in every branch so multi-byte
     * glyphs can be written; only the embedded-bytes branch forces embedding.
     */
    private PdfFont createArabicFont() throws IOException {
        try {
            if (arabicFontBytes != null) {
                return PdfFontFactory.createFont(arabicFontBytes, "Identity-H",
                        PdfFontFactory.EmbeddingStrategy.FORCE_EMBEDDED);
            }
            return PdfFontFactory.createFont("Arial", "Identity-H",
                    PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED);
        } catch (IOException e) {
            // Reached only when one of the attempts above throws IOException; an exception from
            // this last attempt propagates to generateInvoice.
            return PdfFontFactory.createFont("Helvetica", "Identity-H",
                    PdfFontFactory.EmbeddingStrategy.PREFER_NOT_EMBEDDED);
        }
    }

    /**
     * Turns logical-order Arabic into the visual-order string iText needs: letters are first
     * replaced by their joined contextual forms, then the whole string is reordered right-to-left.
     * Null or blank input returns an empty string, so callers that want a dash for missing values
     * must substitute it before calling.
     */
    private static String shape(String text) {
        if (text == null || text.trim().isEmpty()) return "";
        try {
            ArabicShaping shaping = new ArabicShaping(ArabicShaping.LETTERS_SHAPE);
            String shapedText = shaping.shape(text);
            // Paragraph direction right-to-left
            Bidi bidi = new Bidi(shapedText, 1);
            // DO_MIRRORING swaps paired characters such as parentheses inside right-to-left runs
            // so they still face the right way after reordering.
            return bidi.writeReordered(Bidi.DO_MIRRORING);
        } catch (ArabicShapingException e) {
            // If shaping fails the raw text is returned unreordered, so the label still appears,
            // just without joined letters.
            return text;
        }
    }

    /**
     * Writes the invoice and returns the absolute path of the finished file. The path is returned
     * only after the try block closes the document, so the caller always receives a fully written
     * PDF. Throws SQLException from the line-item queries and IOException from file or font
     * creation.
     */
    public String generateInvoice(UnifiedFeeSummary summary) throws IOException, SQLException {
        String desktopPath = System.getProperty("user.home") + File.separator + "Desktop";
        // Lawsuits and companies go to two separate Arabic-named folders on the Desktop.
        String folderName = (summary.getRecordType() == UnifiedFeeSummary.RecordType.LAWSUIT)
                ? "فواتير القضايا" : "فواتير الشركات";
        String dirPath = desktopPath + File.separator + folderName;

        File dir = new File(dirPath);
        // The folder is created with any missing parents on first use.
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // The record name is cleaned of characters not allowed in file names, e.g. "12/2024"
        // becomes "12_2024". Because the name ends with today's date, a second invoice for the
        // same record on the same day reuses the same path and replaces the earlier file.
        String fileName = String.format("فاتورة-%s-%s-%s.pdf",
                summary.getRecordTypeDisplay(),
                summary.getName().replaceAll("[\\\\/:*?\"<>|]", "_"),
                LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        String filePath = dirPath + File.separator + fileName;

        File file = new File(filePath);

        // Resources close in reverse order (document, then PDF, then writer), which flushes the
        // layout and finishes the file before the writer releases it.
        try (PdfWriter writer = new PdfWriter(file);
             PdfDocument pdf = new PdfDocument(writer);
             Document document = new Document(pdf, PageSize.A4)) {

            // 36 points is half an inch on every side of the A4 page.
            document.setMargins(36, 36, 36, 36);
            PdfFont arabicFont = createArabicFont();

            boolean isLawsuit = summary.getRecordType() == UnifiedFeeSummary.RecordType.LAWSUIT;
            DeviceRgb accentColor = isLawsuit ? LAWSUIT_ACCENT : COMPANY_ACCENT;

            // Each builder appends to the document in turn, so this call order is the vertical
            // order of the sections on the page.
            addProfessionalHeader(document, summary, arabicFont, accentColor);
            addClientDetailsSection(document, summary, arabicFont);
            addItemsTable(document, summary, arabicFont, accentColor);
            addVerticalFinancialSummary(document, summary, arabicFont);
            addSignatureSection(document, arabicFont);
            addProfessionalFooter(document, arabicFont);
        }

        return filePath;
    }

    /**
     * Header is a borderless three-column table of equal widths: invoice number, date and record
     * reference on the left, office name and phone in the centre, logo on the right, followed by
     * an accent-coloured rule.
     */
    private void addProfessionalHeader(Document document, UnifiedFeeSummary summary, PdfFont arabicFont, DeviceRgb accentColor) {
        Table headerTable = new Table(UnitValue.createPercentArray(new float[]{1, 1, 1}));
        headerTable.setWidth(UnitValue.createPercentValue(100));
        headerTable.setBorder(Border.NO_BORDER);
        headerTable.setMarginBottom(5);

        boolean isLawsuit = summary.getRecordType() == UnifiedFeeSummary.RecordType.LAWSUIT;

        Cell leftCell = new Cell().setBorder(Border.NO_BORDER).setPadding(5)
                .setVerticalAlignment(VerticalAlignment.TOP);
        // The invoice number is derived from the record id with a type prefix, e.g. lawsuit id 42
        // gives INV-L-42 and company id 42 gives INV-C-42.
        String invoiceNo = (isLawsuit ? "INV-L-" : "INV-C-") + summary.getRecordId();
        leftCell.add(new Paragraph(shape("فاتورة رقم: " + invoiceNo))
                .setFont(arabicFont)
                .setFontSize(9)
                .setBold()
                .setFontColor(PRIMARY_COLOR)
                .setTextAlignment(TextAlignment.LEFT)
                .setMarginBottom(5));

        String currentDate = LocalDate.now().format(dateFormatter);
        leftCell.add(new Paragraph(shape("التاريخ: " + currentDate))
                .setFont(arabicFont)
                .setFontSize(9)
                .setFontColor(TEXT_COLOR)
                .setTextAlignment(TextAlignment.LEFT)
                .setMarginBottom(5));

        String recordInfo = isLawsuit
                ? "قضية رقم: " + summary.getName()
                : "شركة: " + summary.getName();
        leftCell.add(new Paragraph(shape(recordInfo))
                .setFont(arabicFont)
                .setFontSize(9)
                .setBold()
                .setFontColor(accentColor)
                .setTextAlignment(TextAlignment.LEFT));

        Cell centerCell = new Cell().setBorder(Border.NO_BORDER).setPadding(5)
                .setVerticalAlignment(VerticalAlignment.TOP);
        String officeName = AppSettings.getOfficeName();
        // Falls back to a fixed Arabic office label when the setting is missing or blank.
        if (officeName == null || officeName.trim().isEmpty()) officeName = "مكتب المحاماة";

        centerCell.add(new Paragraph(shape(officeName))
                .setFont(arabicFont)
                .setFontSize(24)
                .setBold()
                .setFontColor(GARS_ORANGE_COLOR)
                .setTextAlignment(TextAlignment.CENTER)
                .setMarginBottom(5));

        String officePhone = AppSettings.getOfficePhone();
        // A null or blank phone is normalised to empty so the single isEmpty test below skips the
        // line.
        if (officePhone == null || officePhone.trim().isEmpty()) officePhone = "";
        if (!officePhone.isEmpty()) {
            // The phone digits are placed before the already-reordered label because shape has put
            // the label in visual order; the label then appears to the right of the number, as in
            // right-to-left reading.
            centerCell.add(new Paragraph("  " + officePhone + " " + shape("  هاتف: "))
                    .setFont(arabicFont)
                    .setFontSize(10)
                    .setFontColor(TEXT_COLOR)
                    .setTextAlignment(TextAlignment.CENTER));
        }

        Cell rightCell = new Cell().setBorder(Border.NO_BORDER).setPadding(5)
                .setVerticalAlignment(VerticalAlignment.TOP)
                .setHorizontalAlignment(HorizontalAlignment.RIGHT);

        // Tracks whether a logo image made it into the cell so a text placeholder can be shown
        // otherwise.
        boolean logoAdded = false;
        try {
            // Any failure while loading or decoding the logo is logged and swallowed so the
            // invoice is still produced.
            byte[] logoBytes = LogoManager.getHorizontalLogoBytes();
            if (logoBytes != null) {
                ImageData imageData = ImageDataFactory.create(logoBytes);
                Image logo = new Image(imageData);
                // Width is fixed at 220 points; autoScale lets iText shrink the image to fit the
                // one-third-width cell.
                logo.setWidth(220);
                logo.setAutoScale(true);
                logo.setHorizontalAlignment(HorizontalAlignment.RIGHT);
                rightCell.add(logo);
                logoAdded = true;
            }
        } catch (Exception e) {
            logger.warn("Failed to load logo: {}", e.getMessage());
        }

        if (!logoAdded) {
            rightCell.add(new Paragraph(shape("الشعار"))
                    .setFont(arabicFont)
                    .setFontSize(10)
                    .setFontColor(PRIMARY_COLOR)
                    .setTextAlignment(TextAlignment.CENTER));
        }

        // Cells fill the three columns from left to right in this order.
        headerTable.addCell(leftCell);
        headerTable.addCell(centerCell);
        headerTable.addCell(rightCell);

        document.add(headerTable);

        LineSeparator separator = new LineSeparator(new SolidLine(1));
        separator.setStrokeColor(accentColor);
        document.add(separator);
    }

    /**
     * Adds a titled two-column block in which each row is a value cell followed by its label, so
     * with the 4:1 widths the label sits in the narrow right column as in right-to-left reading.
     */
    private void addClientDetailsSection(Document document, UnifiedFeeSummary summary, PdfFont arabicFont) {
        // Empty paragraph used only as a small vertical gap before the section.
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

        clientTable.addCell(createInfoCell(summary.getClientName(), arabicFont, false));
        clientTable.addCell(createInfoCell("اسم الموكل:", arabicFont, true));

        // The description row is added only when the description has non-blank text; otherwise the
        // table holds only the client name row.
        if (summary.getDescription() != null && !summary.getDescription().trim().isEmpty()) {
            clientTable.addCell(createInfoCell(summary.getDescription(), arabicFont, false));
            clientTable.addCell(createInfoCell("الوصف:", arabicFont, true));
        }

        document.add(clientTable);
    }

    /**
     * Builds one borderless cell for the client block; a null text prints a dash, and labels and
     * values differ only in colour.
     */
    private Cell createInfoCell(String text, PdfFont font, boolean isLabel) {
        Paragraph para = new Paragraph(shape(text != null ? text : "-"))
                .setFont(font)
                .setFontSize(9)
                .setTextAlignment(TextAlignment.RIGHT);

        if (isLabel) {
            para.setFontColor(TEXT_COLOR);
        } else {
            para.setFontColor(PRIMARY_COLOR);
        }

        return new Cell().add(para).setBorder(Border.NO_BORDER).setPadding(2);
    }

    /**
     * Builds the line-item table with four columns in the width ratio 2:1.5:4:0.5 (25%, 18.75%,
     * 50% and 6.25%). Columns run amount, date, description, sequence number from left to right,
     * so the number column ends up on the right. Fee rows come first, then received payments, each
     * group under its own full-width subtitle row.
     */
    private void addItemsTable(Document document, UnifiedFeeSummary summary, PdfFont arabicFont, DeviceRgb accentColor) throws SQLException {
        document.add(new Paragraph("").setMarginTop(3).setMarginBottom(3));

        Paragraph sectionTitle = new Paragraph(shape("تفاصيل الأتعاب والدفعات"))
                .setFont(arabicFont)
                .setFontSize(10)
                .setBold()
                .setFontColor(PRIMARY_COLOR)
                .setTextAlignment(TextAlignment.RIGHT)
                .setMarginBottom(3);
        document.add(sectionTitle);

        Table table = new Table(UnitValue.createPercentArray(new float[]{2, 1.5f, 4, 0.5f}));
        table.setWidth(UnitValue.createPercentValue(100));
        table.setBorder(new SolidBorder(BORDER_COLOR, 0.5f));

        String[] headers = {"المبلغ", "التاريخ", "الوصف", "م"};
        for (String header : headers) {
            Cell headerCell = new Cell()
                    .add(new Paragraph(shape(header))
                            .setFont(arabicFont)
                            .setFontSize(8)
                            .setBold()
                            .setTextAlignment(TextAlignment.CENTER))
                    .setBackgroundColor(accentColor)
                    .setFontColor(HEADER_TEXT)
                    .setPadding(5)
                    .setBorder(new SolidBorder(BORDER_COLOR, 0.5f));
            // Header cells go into the table header, which iText repeats at the top of every page
            // if the table splits.
            table.addHeaderCell(headerCell);
        }

        // A single counter numbers every row across all groups, including the VAT and total rows,
        // and also drives the alternating row shading in addItemRow.
        int index = 1;
        boolean isLawsuit = summary.getRecordType() == UnifiedFeeSummary.RecordType.LAWSUIT;

        if (isLawsuit) {
            List<LawsuitFeeItem> feeItems = legalDAO.getLawsuitFeeItemsByLawsuitId(summary.getRecordId());

            // An empty fee list adds neither a subtitle row nor any VAT rows.
            if (!feeItems.isEmpty()) {
                addSubtitleRow(table, "الأتعاب", arabicFont, SECONDARY_COLOR);
                for (LawsuitFeeItem item : feeItems) {
                    addItemRow(table,
                            item.getDescription(),
                            item.getItemDate() != null ? item.getItemDate().format(dateFormatter) : "-",
                            item.getAmount(),
                            index++,
                            arabicFont,
                            false);
                }

                // VAT rows are added only when the value returned by
                // InvoiceGenerator.computeVatTotal exceeds 0.005, so a total that rounds to zero
                // produces no extra rows. Example: fees of 1000 and 500 with a VAT total of 225
                // add a VAT row of 225 and a gross row of 1725.
                double vatTotal = InvoiceGenerator.computeVatTotal(feeItems);
                if (vatTotal > 0.005) {
                    // The gross total is recomputed here from the item amounts; it is not taken
                    // from the summary.
                    double feesTotal = 0;
                    for (LawsuitFeeItem item : feeItems) {
                        feesTotal += item.getAmount();
                    }

                    addItemRow(table,
                            "ضريبة القيمة المضافة",
                            "-",
                            vatTotal,
                            index++,
                            arabicFont,
                            false);

                    addItemRow(table,
                            "الإجمالي شامل الضريبة",
                            "-",
                            feesTotal + vatTotal,
                            index++,
                            arabicFont,
                            false);
                }
            }

            List<LawsuitPayment> payments = legalDAO.getLawsuitPaymentsByLawsuitId(summary.getRecordId());

            if (!payments.isEmpty()) {
                // Payment rows are flagged as payments so their amounts are printed in
                // parentheses.
                addSubtitleRow(table, "الدفعات المستلمة", arabicFont, new DeviceRgb(230, 255, 230));
                for (LawsuitPayment payment : payments) {
                    addItemRow(table,
                            payment.getNotes() != null ? payment.getNotes() : "دفعة",
                            payment.getPaymentDate() != null ? payment.getPaymentDate().format(dateFormatter) : "-",
                            payment.getAmount(),
                            index++,
                            arabicFont,
                            true);
                }
            }

        } else {
            // The company branch loads company items and payments by the same record id and adds
            // no VAT rows.
            List<CompanyFeeItem> feeItems = legalDAO.getCompanyFeeItemsByCompanyId(summary.getRecordId());

            if (!feeItems.isEmpty()) {
                addSubtitleRow(table, "الأتعاب", arabicFont, SECONDARY_COLOR);
                for (CompanyFeeItem item : feeItems) {
                    addItemRow(table,
                            item.getDescription(),
                            item.getItemDate() != null ? item.getItemDate().format(dateFormatter) : "-",
                            item.getAmount(),
                            index++,
                            arabicFont,
                            false);
                }
            }

            List<CompanyPayment> payments = legalDAO.getCompanyPaymentsByCompanyId(summary.getRecordId());

            if (!payments.isEmpty()) {
                addSubtitleRow(table, "الدفعات المستلمة", arabicFont, new DeviceRgb(230, 255, 230));
                for (CompanyPayment payment : payments) {
                    addItemRow(table,
                            payment.getNotes() != null ? payment.getNotes() : "دفعة",
                            payment.getPaymentDate() != null ? payment.getPaymentDate().format(dateFormatter) : "-",
                            payment.getAmount(),
                            index++,
                            arabicFont,
                            true);
                }
            }
        }

        document.add(table);
    }

    /**
     * Adds a single cell spanning all four columns, which fills a whole row with the group title
     * on the given background colour.
     */
    private void addSubtitleRow(Table table, String title, PdfFont font, DeviceRgb bgColor) {
        Cell titleCell = new Cell(1, 4)
                .add(new Paragraph(shape(title))
                        .setFont(font)
                        .setFontSize(8)
                        .setBold()
                        .setTextAlignment(TextAlignment.CENTER))
                .setBackgroundColor(bgColor)
                .setPadding(3)
                .setBorder(new SolidBorder(BORDER_COLOR, 0.5f));
        table.addCell(titleCell);
    }

    /**
     * Appends exactly four cells, in the same order as the headers, so each call fills one
     * complete table row. Odd indexes are shaded light grey and even ones white, e.g. rows 1, 3
     * and 5 are grey. For payments, a formatted amount such as 500 is printed as (500).
     */
    private void addItemRow(Table table, String description, String date, double amount, int index, PdfFont font, boolean isPayment) {
        DeviceRgb rowColor = (index % 2 == 0) ? new DeviceRgb(255, 255, 255) : LIGHT_GRAY;
        String amountStr = CurrencyManager.formatAmountPlain(amount);
        if (isPayment) amountStr = "(" + amountStr + ")";

        table.addCell(createTableCell(amountStr, font, rowColor));
        table.addCell(createTableCell(date, font, rowColor));
        table.addCell(createTableCell(description, font, rowColor));
        table.addCell(createTableCell(String.valueOf(index), font, rowColor));
    }

    /**
     * Shared cell style for item rows; a null text prints a dash rather than the empty string
     * shape would return.
     */
    private Cell createTableCell(String text, PdfFont font, DeviceRgb bgColor) {
        return new Cell()
                .add(new Paragraph(shape(text != null ? text : "-"))
                        .setFont(font)
                        .setFontSize(7)
                        .setTextAlignment(TextAlignment.CENTER))
                .setBackgroundColor(bgColor)
                .setPadding(3)
                .setBorder(new SolidBorder(BORDER_COLOR, 0.5f));
    }

    /**
     * Adds a totals table using the same column proportions as the item table so its cells line up
     * under the item columns. Each row holds an amount, its label and two blank cells, which is
     * four cells per row. Rows are total fees, amount paid, balance, amount due and a status line.
     */
    private void addVerticalFinancialSummary(Document document, UnifiedFeeSummary summary, PdfFont arabicFont) {
        // Zero-margin spacer, so the totals table sits directly under the item table.
        document.add(new Paragraph("").setMarginTop(0).setMarginBottom(0));
        Table summaryTable = new Table(UnitValue.createPercentArray(new float[]{2, 1.5f, 4, 0.5f}));
        summaryTable.setWidth(UnitValue.createPercentValue(100));
        summaryTable.setBorder(new SolidBorder(BORDER_COLOR, 0.5f));

        summaryTable.addCell(createSummaryCell(CurrencyManager.formatAmountPlain(summary.getTotalFees()), arabicFont, PRIMARY_COLOR, LIGHT_GRAY));
        summaryTable.addCell(createSummaryCell("إجمالي الأتعاب", arabicFont, TEXT_COLOR, SECONDARY_COLOR));
        summaryTable.addCell(createEmptyMergedCell());
        summaryTable.addCell(createEmptyMergedCell());

        summaryTable.addCell(createSummaryCell(CurrencyManager.formatAmountPlain(summary.getTotalPaid()), arabicFont, SUCCESS_COLOR, new DeviceRgb(240, 255, 240)));
        summaryTable.addCell(createSummaryCell("المبلغ المدفوع", arabicFont, TEXT_COLOR, SECONDARY_COLOR));
        summaryTable.addCell(createEmptyMergedCell());
        summaryTable.addCell(createEmptyMergedCell());

        double balance = summary.getBalance();
        double due = summary.getDue();

        // Amounts at or below 0.01 are treated as zero and shown in grey; e.g. a balance of 0.005
        // is grey while 0.02 is blue.
        DeviceRgb balanceColor = balance > 0.01 ? new DeviceRgb(21, 101, 192) : new DeviceRgb(158, 158, 158);
        DeviceRgb balanceBgColor = balance > 0.01 ? new DeviceRgb(227, 242, 253) : LIGHT_GRAY;
        summaryTable.addCell(createSummaryCell(CurrencyManager.formatAmountPlain(balance), arabicFont, balanceColor, balanceBgColor));
        summaryTable.addCell(createSummaryCell("الرصيد (للعميل)", arabicFont, TEXT_COLOR, SECONDARY_COLOR));
        summaryTable.addCell(createEmptyMergedCell());
        summaryTable.addCell(createEmptyMergedCell());

        DeviceRgb dueColor = due > 0.01 ? new DeviceRgb(198, 40, 40) : new DeviceRgb(158, 158, 158);
        DeviceRgb dueBgColor = due > 0.01 ? new DeviceRgb(255, 235, 238) : LIGHT_GRAY;
        summaryTable.addCell(createSummaryCell(CurrencyManager.formatAmountPlain(due), arabicFont, dueColor, dueBgColor));
        summaryTable.addCell(createSummaryCell("المستحق (على العميل)", arabicFont, TEXT_COLOR, SECONDARY_COLOR));
        summaryTable.addCell(createEmptyMergedCell());
        summaryTable.addCell(createEmptyMergedCell());

        String statusText;
        DeviceRgb statusColor;
        DeviceRgb statusBgColor;
        // Balance is tested before due, so if both exceed 0.01 the status reports the credit in
        // the client's favour; when neither does, the status reads as fully settled.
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
        summaryTable.addCell(createSummaryCell(statusText, arabicFont, statusColor, statusBgColor));
        summaryTable.addCell(createSummaryCell("الحالة", arabicFont, TEXT_COLOR, SECONDARY_COLOR));
        summaryTable.addCell(createEmptyMergedCell());
        summaryTable.addCell(createEmptyMergedCell());

        document.add(summaryTable);
    }

    /**
     * Centred bold cell for the totals table; the text goes straight to shape, so a null text
     * becomes an empty cell.
     */
    private Cell createSummaryCell(String text, PdfFont font, DeviceRgb textColor, DeviceRgb bgColor) {
        return new Cell()
                .add(new Paragraph(shape(text))
                        .setFont(font)
                        .setFontSize(9)
                        .setBold()
                        .setFontColor(textColor)
                        .setTextAlignment(TextAlignment.CENTER))
                .setBackgroundColor(bgColor)
                .setPadding(5)
                .setBorder(new SolidBorder(BORDER_COLOR, 0.5f));
    }

    /**
     * Bordered blank filler that pads each totals row out to four columns.
     */
    private Cell createEmptyMergedCell() {
        return new Cell()
                .setBorder(new SolidBorder(BORDER_COLOR, 0.5f))
                .setBackgroundColor(ColorConstants.WHITE);
    }

    /**
     * Adds two equal-width borderless cells, client signature on the left and lawyer signature on
     * the right, each a label followed by a dotted line with 20 points of space above it for
     * signing.
     */
    private void addSignatureSection(Document document, PdfFont arabicFont) {
        document.add(new Paragraph("").setMarginTop(10).setMarginBottom(5));
        Table signatureTable = new Table(UnitValue.createPercentArray(new float[]{1, 1}));
        signatureTable.setWidth(UnitValue.createPercentValue(100));
        signatureTable.setBorder(Border.NO_BORDER);

        Cell clientSignature = new Cell().setBorder(Border.NO_BORDER).setPadding(10);
        clientSignature.add(new Paragraph(shape("توقيع الموكل"))
                .setFont(arabicFont)
                .setFontSize(8)
                .setTextAlignment(TextAlignment.CENTER)
                .setMarginBottom(20));
        // The dotted line is plain ASCII, so it is not passed through shape.
        clientSignature.add(new Paragraph("................................")
                .setFont(arabicFont)
                .setFontSize(8)
                .setTextAlignment(TextAlignment.CENTER));

        Cell lawyerSignature = new Cell().setBorder(Border.NO_BORDER).setPadding(10);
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
     * Closes the page with a thin grey rule and a small centred Arabic closing line, both added
     * after all other sections.
     */
    private void addProfessionalFooter(Document document, PdfFont arabicFont) {
        document.add(new Paragraph("").setMarginTop(5));
        LineSeparator footerSeparator = new LineSeparator(new SolidLine(0.5f));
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
}
