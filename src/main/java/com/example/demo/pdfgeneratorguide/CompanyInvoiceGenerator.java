/*
 * Builds an A4 PDF invoice for one company file from a fee summary, an optional list of fee items
 * and an optional list of expenses. The public entry point opens the writer, the PDF and the
 * layout Document, creates one font, then calls the section builders in a fixed order: header,
 * company and client details, items table, vertical financial summary, signatures and footer. Each
 * builder appends to the same Document, so that call order is the top-to-bottom order on the page.
 * The font bytes are read once in a static initializer and shared by every invoice. Every visible
 * Arabic string passes through shape, which joins the letters and reorders them right to left
 * before iText lays them out.
 */
package com.example.demo.pdfgeneratorguide;

import com.example.demo.model.CompanyFeeItem;
import com.example.demo.model.Expense;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompanyInvoiceGenerator {

    private static final Logger logger = LoggerFactory.getLogger(CompanyInvoiceGenerator.class);

    private static final DeviceRgb HEADER_BG = new DeviceRgb(76, 175, 80);
    private static final DeviceRgb HEADER_TEXT = new DeviceRgb(255, 255, 255);
    private static final DeviceRgb PRIMARY_COLOR = new DeviceRgb(27, 94, 32);
    private static final DeviceRgb GARS_ORANGE_COLOR = new DeviceRgb(232, 146, 31);
    private static final DeviceRgb SECONDARY_COLOR = new DeviceRgb(232, 245, 233);
    private static final DeviceRgb ACCENT_COLOR = new DeviceRgb(56, 142, 60);
    private static final DeviceRgb SUCCESS_COLOR = new DeviceRgb(15, 107, 54);
    private static final DeviceRgb WARNING_COLOR = new DeviceRgb(230, 81, 0);
    private static final DeviceRgb TEXT_COLOR = new DeviceRgb(52, 73, 94);
    private static final DeviceRgb LIGHT_GRAY = new DeviceRgb(240, 240, 240);
    private static final DeviceRgb BORDER_COLOR = new DeviceRgb(200, 200, 200);
    /**
     * ESTABLISHMENT_COLOR colours the file type in the header only when the company type equals
     * the establishment string exactly; REGISTER_COLOR is used for every other value, including
     * null.
     */
    private static final DeviceRgb ESTABLISHMENT_COLOR = new DeviceRgb(76, 175, 80); // أخضر للتأسيس
    private static final DeviceRgb REGISTER_COLOR = new DeviceRgb(33, 150, 243); // أزرق للسجل

    /**
     * Written only by the static block below. Null means the resource was missing or could not be
     * read, which makes createArabicFont fall back to a named font.
     */
    private static byte[] arabicFontBytes;

    static {
        // getResourceAsStream returns null instead of throwing when the path is not on the
        // classpath, hence the null check; try-with-resources closes the stream in every case.
        try (InputStream fontStream = CompanyInvoiceGenerator.class.getResourceAsStream("/fonts/amiri.ttf")) {
            if (fontStream != null) {
                arabicFontBytes = fontStream.readAllBytes();
                logger.info("Arabic font loaded successfully for company invoices.");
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
     * Embeds the bundled TTF with Identity-H so any glyph in the font can be addressed, forcing
     * embedding so the Arabic glyphs travel inside the PDF. A new PdfFont is made per invoice
     * because iText binds a PdfFont to the document that uses it. If creating the font throws
     * IOException, the standard Helvetica font is returned instead.
     */
    private static PdfFont createArabicFont() throws IOException {
        try {
            if (arabicFontBytes != null) {
                return PdfFontFactory.createFont(arabicFontBytes, "Identity-H", PdfFontFactory.EmbeddingStrategy.FORCE_EMBEDDED);
            } else {
                return PdfFontFactory.createFont("Arial", "Identity-H", PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED);
            }
        } catch (IOException e) {
            logger.warn("Fallback to Helvetica: {}", e.getMessage());
            return PdfFontFactory.createFont("Helvetica", "Identity-H", PdfFontFactory.EmbeddingStrategy.PREFER_NOT_EMBEDDED);
        }
    }

    /**
     * Convenience overload with no expenses: the items table then has only the fee group, and the
     * summary uses a total expense of 0.0, so its expenses row is omitted.
     */
    public static void generateCompanyInvoice(File file, CompanyFeeSummary summary, List<CompanyFeeItem> items) throws IOException {
        generateCompanyInvoice(file, summary, items, null);
    }

    public static void generateCompanyInvoice(File file, CompanyFeeSummary summary, List<CompanyFeeItem> items, List<Expense> expenses) throws IOException {
        // getParentFile is null for a bare file name, which is written to the working directory.
        // The result of mkdirs is not checked; if the directory is still missing, PdfWriter throws
        // and the error is wrapped below.
        File parentDir = file.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }

        try {
            // Resources close in reverse order, so the Document closes first, finishing layout and
            // closing the PdfDocument and writer, which completes the file on disk.
            try (PdfWriter writer = new PdfWriter(file);
                 PdfDocument pdf = new PdfDocument(writer);
                 Document document = new Document(pdf, PageSize.A4)) {

                document.setMargins(15, 15, 15, 15);

                // One font instance serves every section of this invoice and is passed down to
                // each builder.
                PdfFont arabicFont = createArabicFont();

                // The currency symbol is appended after every amount; a null or empty value
                // becomes "$".
                String currency = summary.getCurrency();
                if (currency == null || currency.isEmpty()) {
                    currency = "$";
                }

                // 1. رأس الفاتورة
                addProfessionalHeader(document, summary, arabicFont);

                // 2. بيانات الشركة والعميل
                addInvoiceDetailsSection(document, summary, arabicFont);

                // 3. جدول الأتعاب والمصروفات
                if ((items != null && !items.isEmpty()) || (expenses != null && !expenses.isEmpty())) {
                    // The table is added only when at least one list has entries; otherwise the
                    // details section is followed directly by the financial summary.
                    addItemsTable(document, items, expenses, arabicFont, currency);
                }

                // 4. الملخص المالي (عمودي)
                // حساب إجمالي المصروفات
                double totalExpenses = 0.0;
                // A null list leaves the total at 0.0. For example, expenses of 100.5 and 49.5
                // give 150.0.
                if (expenses != null) {
                    totalExpenses = expenses.stream().mapToDouble(Expense::getAmount).sum();
                }
                // The summary receives the expense total separately, because the summary object
                // carries only fees and payments.
                addVerticalFinancialSummary(document, summary, totalExpenses, arabicFont, currency);

                // 5. التوقيع
                addSignatureSection(document, arabicFont);

                // 6. التذييل
                addProfessionalFooter(document, arabicFont);
            }
        } catch (Exception e) {
            // Any exception, including runtime errors from iText or a null summary, is rethrown as
            // an IOException naming the absolute path, with the original as the cause.
            throw new IOException("Failed to generate company invoice at " + file.getAbsolutePath() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Lays out a borderless row of three equal columns: invoice number, date and file type on the
     * left; office name and phone in the centre; the logo on the right. A 1-point accent rule
     * follows underneath.
     */
    private static void addProfessionalHeader(Document document, CompanyFeeSummary summary, PdfFont arabicFont) {
        Table headerTable = new Table(UnitValue.createPercentArray(new float[]{1, 1, 1}));
        headerTable.setWidth(UnitValue.createPercentValue(100));
        headerTable.setBorder(Border.NO_BORDER);
        headerTable.setMarginBottom(5);

        // تحديد لون نوع الملف
        DeviceRgb typeColor = "تأسيس شركة".equals(summary.getCompanyType()) ? ESTABLISHMENT_COLOR : REGISTER_COLOR;

        // الخلية اليسرى - معلومات الفاتورة
        Cell leftCell = new Cell()
                .setBorder(Border.NO_BORDER)
                .setPadding(5)
                .setVerticalAlignment(VerticalAlignment.TOP);

        // The number comes only from the company id, for example id 42 gives "CINV-42", so
        // printing again for the same id repeats the same number.
        String invoiceNo = "CINV-" + summary.getCompanyId();
        leftCell.add(new Paragraph(shape("فاتورة رقم: " + invoiceNo))
                .setFont(arabicFont)
                .setFontSize(9)
                .setBold()
                .setFontColor(PRIMARY_COLOR)
                .setTextAlignment(TextAlignment.LEFT)
                .setMarginBottom(5));

        // Uses today's date in the system default time zone when the PDF is generated, not a date
        // taken from the summary, written as four-digit year, month and day separated by slashes.
        String currentDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
        leftCell.add(new Paragraph(shape("التاريخ: " + currentDate))
                .setFont(arabicFont)
                .setFontSize(9)
                .setFontColor(TEXT_COLOR)
                .setTextAlignment(TextAlignment.LEFT)
                .setMarginBottom(5));

        // Drawn in typeColor, which is chosen earlier from the exact company type string.
        leftCell.add(new Paragraph(shape("نوع الملف: " + summary.getCompanyType()))
                .setFont(arabicFont)
                .setFontSize(9)
                .setBold()
                .setFontColor(typeColor)
                .setTextAlignment(TextAlignment.LEFT));

        // الخلية الوسطى - معلومات المكتب
        Cell centerCell = new Cell()
                .setBorder(Border.NO_BORDER)
                .setPadding(5)
                .setVerticalAlignment(VerticalAlignment.TOP);

        centerCell.add(new Paragraph(shape("دار النموذج للمحاماة"))
                .setFont(arabicFont)
                .setFontSize(24)
                .setBold()
                .setFontColor(GARS_ORANGE_COLOR)
                .setTextAlignment(TextAlignment.CENTER)
                .setMarginBottom(5));

        // Only the label is shaped; the digits are prepended unshaped, so Bidi never reorders them
        // and they stay to the left of the label.
        centerCell.add(new Paragraph("  +000 000 000 000 " + shape("  هاتف: "))
                .setFont(arabicFont)
                .setFontSize(10)
                .setFontColor(TEXT_COLOR)
                .setTextAlignment(TextAlignment.CENTER));

        // الخلية اليمنى - الشعار
        Cell rightCell = new Cell()
                .setBorder(Border.NO_BORDER)
                .setPadding(5)
                .setVerticalAlignment(VerticalAlignment.TOP)
                .setHorizontalAlignment(HorizontalAlignment.RIGHT);

        // Tracks whether the image made it into the cell, so that a text placeholder is shown when
        // the resource is missing or reading or decoding it throws. Errors are logged and
        // swallowed so that a bad logo does not abort the invoice.
        boolean logoAdded = false;
        try {
            InputStream logoStream = CompanyInvoiceGenerator.class.getResourceAsStream("/com/example/demo/icons/logoransparent.png");
            if (logoStream != null) {
                byte[] logoBytes = logoStream.readAllBytes();
                ImageData imageData = ImageDataFactory.create(logoBytes);
                Image logo = new Image(imageData);
                // A fixed 70 by 80 point box, whatever the image's own aspect ratio.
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

        if (!logoAdded) {
            rightCell.add(new Paragraph(shape("الشعار"))
                    .setFont(arabicFont)
                    .setFontSize(10)
                    .setFontColor(PRIMARY_COLOR)
                    .setTextAlignment(TextAlignment.CENTER));
        }

        // Three cells fill the table's single row in the order left, centre, right.
        headerTable.addCell(leftCell);
        headerTable.addCell(centerCell);
        headerTable.addCell(rightCell);
        document.add(headerTable);

        LineSeparator lineSeparator = new LineSeparator(new SolidLine(1f));
        lineSeparator.setStrokeColor(ACCENT_COLOR);
        document.add(lineSeparator);
    }

    /**
     * An empty paragraph acts as a spacer through its margins. The 4:1 table puts each value in
     * the wide left column and its label in the narrow right column, so the label reads first from
     * the right.
     */
    private static void addInvoiceDetailsSection(Document document, CompanyFeeSummary summary, PdfFont arabicFont) {
        document.add(new Paragraph("").setMarginTop(3).setMarginBottom(3));

        Paragraph sectionTitle = new Paragraph(shape("بيانات الشركة والموكل"))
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

        // Each value-then-label pair fills one row, so swapping the two calls would swap the
        // columns.
        clientTable.addCell(createInfoCell(summary.getCompanyName(), arabicFont, false));
        clientTable.addCell(createInfoCell("اسم الشركة:", arabicFont, true));
        clientTable.addCell(createInfoCell(summary.getClientName(), arabicFont, false));
        clientTable.addCell(createInfoCell("اسم الموكل:", arabicFont, true));

        document.add(clientTable);
    }

    /**
     * A null text becomes "-". Labels are drawn in TEXT_COLOR and values in PRIMARY_COLOR, and
     * both are right-aligned.
     */
    private static Cell createInfoCell(String text, PdfFont font, boolean isLabel) {
        Paragraph para = new Paragraph(shape(text != null ? text : "-"))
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
     * Builds one bordered table that holds the fees group and then the expenses group. Each group
     * starts with a title row spanning all columns and is included only when its list is
     * non-empty.
     */
    private static void addItemsTable(Document document, List<CompanyFeeItem> items, List<Expense> expenses, PdfFont arabicFont, String currency) {
        // عنوان الجدول
        document.add(new Paragraph("").setMarginTop(3).setMarginBottom(3));

        Paragraph sectionTitle = new Paragraph(shape("تفاصيل الأتعاب والمصروفات"))
                .setFont(arabicFont)
                .setFontSize(10)
                .setBold()
                .setFontColor(PRIMARY_COLOR)
                .setTextAlignment(TextAlignment.RIGHT)
                .setMarginBottom(3);
        document.add(sectionTitle);

        // جدول موحد بأربعة أعمدة
        // (المبلغ | التاريخ | الوصف | م)
        Table table = new Table(UnitValue.createPercentArray(new float[]{2, 1.5f, 4, 0.5f}));
        // The column weights 2, 1.5, 4 and 0.5 out of 8 give 25%, 18.75%, 50% and 6.25% of the
        // width. The headers follow the same order, so the row number sits at the far right for
        // right-to-left reading.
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
                    .setBackgroundColor(ACCENT_COLOR)
                    .setFontColor(HEADER_TEXT)
                    .setPadding(5)
                    .setBorder(new SolidBorder(BORDER_COLOR, 0.5f));
            // Header cells repeat at the top of each page if the table breaks across pages.
            table.addHeaderCell(headerCell);
        }

        // One counter runs through both groups. With three fees, the first expense is numbered 4.
        // The same counter also drives the row striping.
        int index = 1;

        // إضافة فئة "الأتعاب"
        if (items != null && !items.isEmpty()) {
            // صف عنوان داخلي
            Cell feeTitleCell = new Cell(1, 4)
                    .add(new Paragraph(shape("الأتعاب"))
                            .setFont(arabicFont)
                            .setFontSize(8)
                            .setBold()
                            .setTextAlignment(TextAlignment.CENTER))
                    .setBackgroundColor(SECONDARY_COLOR)
                    .setPadding(3)
                    .setBorder(new SolidBorder(BORDER_COLOR, 0.5f));
            // Spans one row and four columns, so the group title takes a whole row of its own.
            table.addCell(feeTitleCell);

            // Post-increment passes the current number and advances it for the next row.
            for (CompanyFeeItem item : items) {
                addItemRow(table, item, index++, arabicFont, currency);
            }
        }

        // إضافة فئة "المصروفات"
        if (expenses != null && !expenses.isEmpty()) {
            // صف عنوان داخلي
            Cell expenseTitleCell = new Cell(1, 4)
                    .add(new Paragraph(shape("المصروفات"))
                            .setFont(arabicFont)
                            .setFontSize(8)
                            .setBold()
                            .setTextAlignment(TextAlignment.CENTER))
                    .setBackgroundColor(new DeviceRgb(255, 243, 224)) // لون مميز
                    .setPadding(3)
                    .setBorder(new SolidBorder(BORDER_COLOR, 0.5f));
            table.addCell(expenseTitleCell);

            // Continues from wherever the fee rows left the counter.
            for (Expense expense : expenses) {
                addExpenseRow(table, expense, index++, arabicFont, currency);
            }
        }

        document.add(table);
    }

    private static void addExpenseRow(Table table, Expense expense, int index, PdfFont font, String currency) {
        // Odd numbers are filled LIGHT_GRAY and even numbers white, so row 1 is gray and row 2 is
        // white. Because numbering continues across groups, the striping continues too.
        DeviceRgb rowColor = (index % 2 == 0) ? new DeviceRgb(255, 255, 255) : LIGHT_GRAY;

        // String.format uses the default locale, so the decimal separator follows the JVM locale;
        // amounts always show two decimals.
        String amount = String.format("%.2f %s", expense.getAmount(), currency);
        table.addCell(createTableCell(amount, font, rowColor, false));

        // A missing date shows "-" rather than failing.
        String date = expense.getExpenseDate() != null ? expense.getExpenseDate().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")) : "-";
        table.addCell(createTableCell(date, font, rowColor, false));

        // الوصف الرئيسي
        table.addCell(createTableCell(expense.getDescription() != null ? expense.getDescription() : "-", font, rowColor, false));

        // Cells are added in column order: amount, date, description, then row number.
        table.addCell(createTableCell(String.valueOf(index), font, rowColor, false));
    }

    /**
     * Fills the same four columns as addExpenseRow. A null description is turned into "-" by
     * createTableCell.
     */
    private static void addItemRow(Table table, CompanyFeeItem item, int index, PdfFont font, String currency) {
        DeviceRgb rowColor = (index % 2 == 0) ? new DeviceRgb(255, 255, 255) : LIGHT_GRAY;

        String amount = String.format("%.2f %s", item.getAmount(), currency);
        table.addCell(createTableCell(amount, font, rowColor, false));

        String date = item.getItemDate() != null ? item.getItemDate().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")) : "-";
        table.addCell(createTableCell(date, font, rowColor, false));

        table.addCell(createTableCell(item.getDescription(), font, rowColor, false));
        table.addCell(createTableCell(String.valueOf(index), font, rowColor, false));
    }

    /**
     * Every cell text goes through shape, including amounts and dates. Null becomes "-", but
     * whitespace-only text reaches shape and comes back as an empty string.
     */
    private static Cell createTableCell(String text, PdfFont font, DeviceRgb bgColor, boolean isBold) {
        Paragraph para = new Paragraph(shape(text != null ? text : "-"))
                .setFont(font)
                .setFontSize(7)
                .setTextAlignment(TextAlignment.CENTER);
        if (isBold) para.setBold();

        return new Cell()
                .add(para)
                .setBackgroundColor(bgColor)
                .setPadding(3)
                .setBorder(new SolidBorder(BORDER_COLOR, 0.5f));
    }

    /**
     * الملخص المالي بشكل عمودي (Vertical Financial Summary)
     */
    private static void addVerticalFinancialSummary(Document document, CompanyFeeSummary summary, double totalExpenses, PdfFont arabicFont, String currency) {
        // Spacer with zero margins, so the summary sits directly under the items table.
        document.add(new Paragraph("").setMarginTop(0).setMarginBottom(0));

        // جدول الخصائص والقيم العمودي (4 أعمدة)
        // العمود 1: القيمة، العمود 2: الخاصية، العمودان 3 و4: خلية فارغة مدمجة
        // عرض الأعمدة: 2, 1.5, 4, 0.5
        Table summaryTable = new Table(UnitValue.createPercentArray(new float[]{2, 1.5f, 4, 0.5f}));
        // Uses the same weights as the items table, so each value lines up under the amount column
        // and each label under the date column.
        summaryTable.setWidth(UnitValue.createPercentValue(100));
        summaryTable.setBorder(new SolidBorder(BORDER_COLOR, 0.5f));

        // 1. إجمالي الأتعاب
        summaryTable.addCell(createSummaryCell(String.format("%.2f %s", summary.getTotalFees(), currency), arabicFont, PRIMARY_COLOR, LIGHT_GRAY, true));
        summaryTable.addCell(createSummaryCell("إجمالي الأتعاب", arabicFont, TEXT_COLOR, SECONDARY_COLOR, true));
        Cell mergedCell1 = new Cell(1, 2).setBorder(new SolidBorder(BORDER_COLOR, 0.5f)).setBackgroundColor(ColorConstants.WHITE);
        summaryTable.addCell(mergedCell1);

        // 2. إجمالي المصروفات (إذا وجدت)
        if (totalExpenses > 0) {
            // Shown only when the expense total is above zero, with orange text on a light orange
            // fill. The total still enters the charges below in any case.
            summaryTable.addCell(createSummaryCell(String.format("%.2f %s", totalExpenses, currency), arabicFont, new DeviceRgb(230, 81, 0), new DeviceRgb(255, 243, 224), true));
            summaryTable.addCell(createSummaryCell("إجمالي المصروفات", arabicFont, TEXT_COLOR, SECONDARY_COLOR, true));
            Cell mergedCellExp = new Cell(1, 2).setBorder(new SolidBorder(BORDER_COLOR, 0.5f)).setBackgroundColor(ColorConstants.WHITE);
            summaryTable.addCell(mergedCellExp);
        }

        // 3. المبلغ المدفوع
        summaryTable.addCell(createSummaryCell(String.format("%.2f %s", summary.getPaidFees(), currency), arabicFont, SUCCESS_COLOR, new DeviceRgb(240, 255, 240), true));
        summaryTable.addCell(createSummaryCell("المبلغ المدفوع", arabicFont, TEXT_COLOR, SECONDARY_COLOR, true));
        Cell mergedCell2 = new Cell(1, 2).setBorder(new SolidBorder(BORDER_COLOR, 0.5f)).setBackgroundColor(ColorConstants.WHITE);
        summaryTable.addCell(mergedCell2);

        // 4. الرصيد (Balance) logic: (Paid - Total - Expenses)
        double totalCharges = summary.getTotalFees() + totalExpenses;
        // Positive means overpaid and negative means underpaid. For example, fees of 1000,
        // expenses of 150 and a payment of 900 give charges of 1150 and a difference of -250.
        double diff = summary.getPaidFees() - totalCharges;
        // At most one of balance and due is above zero; both are 0 when the payment matches the
        // charges exactly. In the example above, balance is 0 and due is 250.
        double balance = diff > 0 ? diff : 0;
        double due = diff < 0 ? Math.abs(diff) : 0;

        // الرصيد لصالح العميل (Balance > 0)
        DeviceRgb balanceColor = balance > 0.01 ? new DeviceRgb(21, 101, 192) : new DeviceRgb(158, 158, 158); // أزرق للرصيد الدائن
        // The 0.01 threshold treats tiny floating-point remainders as settled for colouring, while
        // %.2f prints them as 0.00.
        DeviceRgb balanceBgColor = balance > 0.01 ? new DeviceRgb(227, 242, 253) : LIGHT_GRAY;

        summaryTable.addCell(createSummaryCell(String.format("%.2f %s", balance, currency), arabicFont, balanceColor, balanceBgColor, true));
        summaryTable.addCell(createSummaryCell("الرصيد (للعميل)", arabicFont, TEXT_COLOR, SECONDARY_COLOR, true));
        Cell mergedCell3 = new Cell(1, 2).setBorder(new SolidBorder(BORDER_COLOR, 0.5f)).setBackgroundColor(ColorConstants.WHITE);
        summaryTable.addCell(mergedCell3);

        // المستحق (على العميل) (Due > 0) في حال وجد نقص دفع
        DeviceRgb dueColor = due > 0.01 ? new DeviceRgb(198, 40, 40) : new DeviceRgb(158, 158, 158); // أحمر للمستحق
        DeviceRgb dueBgColor = due > 0.01 ? new DeviceRgb(255, 235, 238) : LIGHT_GRAY;

        summaryTable.addCell(createSummaryCell(String.format("%.2f %s", due, currency), arabicFont, dueColor, dueBgColor, true));
        summaryTable.addCell(createSummaryCell("المستحق (على العميل)", arabicFont, TEXT_COLOR, SECONDARY_COLOR, true));
        Cell mergedCell4 = new Cell(1, 2).setBorder(new SolidBorder(BORDER_COLOR, 0.5f)).setBackgroundColor(ColorConstants.WHITE);
        summaryTable.addCell(mergedCell4);

        // 5. الحالة
        String statusText;
        DeviceRgb statusColor;
        DeviceRgb statusBgColor;

        // Uses the same thresholds as the colours above, so the status always agrees with the
        // highlighted row. A difference within 0.01 either way counts as fully paid.
        if (balance > 0.01) {
            statusText = "رصيد لصالح العميل";
            statusColor = new DeviceRgb(21, 101, 192); // أزرق
            statusBgColor = new DeviceRgb(227, 242, 253);
        } else if (due > 0.01) {
            statusText = "مستحق على العميل";
            statusColor = new DeviceRgb(198, 40, 40); // أحمر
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
     * Unlike createTableCell, there is no "-" fallback here: a null or blank text yields an empty
     * cell through shape. Bold text is drawn at 9 points, other text at 8.
     */
    private static Cell createSummaryCell(String text, PdfFont font, DeviceRgb textColor, DeviceRgb bgColor, boolean isBold) {
        Paragraph para = new Paragraph(shape(text))
                .setFont(font)
                .setFontSize(isBold ? 9 : 8)
                .setFontColor(textColor)
                .setTextAlignment(TextAlignment.CENTER);
        if (isBold) para.setBold();

        return new Cell()
                .add(para)
                .setBackgroundColor(bgColor)
                .setPadding(5)
                .setBorder(new SolidBorder(BORDER_COLOR, 0.5f));
    }

    /**
     * Two equal borderless columns, the client first and the lawyer second. The 20-point bottom
     * margin under each title leaves room for a handwritten signature above the dotted line.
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

        // The dots are not shaped, since they contain no Arabic text to join.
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
     * A thin gray rule followed by a centred thank-you line, added last so it ends the content
     * flow.
     */
    private static void addProfessionalFooter(Document document, PdfFont arabicFont) {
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

    /**
     * First replaces Arabic letters with their contextual joined forms, then reorders the result
     * into visual order at right-to-left paragraph level, mirroring paired characters such as
     * brackets. iText therefore receives text that is already joined and in display order. Null or
     * blank input returns an empty string, and a shaping error returns the original text
     * unchanged.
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
