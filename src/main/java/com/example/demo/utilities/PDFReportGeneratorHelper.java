/*
 * Builds a right-to-left Arabic PDF schedule report for a date range and writes it to the reports
 * directory. The public entry point opens a PdfWriter, PdfDocument and layout Document together
 * and loads the regular and bold embedded fonts once. It passes those fonts to static section
 * builders in a fixed order: logo, title block, judicial sessions, prosecution investigations,
 * execution procedures and administrative tasks. The caller supplies the sessions, while the other
 * three lists and each session's lawsuit come from a LegalDAO created for the run. Text goes
 * through shapeArabicText before layout, and a nested page-event handler can draw a header and
 * footer on a page it receives.
 */
package com.example.demo.utilities;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Client;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.Litigant;
import com.example.demo.model.ProsecutionInvestigation;
import com.ibm.icu.text.ArabicShaping;
import com.ibm.icu.text.ArabicShapingException;
import com.ibm.icu.text.Bidi;
import com.itextpdf.io.image.ImageDataFactory;
import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.kernel.events.Event;
import com.itextpdf.kernel.events.IEventHandler;
import com.itextpdf.kernel.events.PdfDocumentEvent;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;
import com.itextpdf.layout.Canvas;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.borders.SolidBorder;
import com.itextpdf.layout.element.Cell;
import com.itextpdf.layout.element.IBlockElement;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.properties.HorizontalAlignment;
import com.itextpdf.layout.properties.TextAlignment;
import com.itextpdf.layout.properties.UnitValue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless holder of static helpers; the only shared state is the constants below plus the
 * date-formatting singleton and the logger, so concurrent report runs share nothing mutable here.
 */
public class PDFReportGeneratorHelper {

    /**
     * Formats the period, the creation time and the per-row dates in the short numeric form used
     * in tables.
     */
    private static final DateManager dateManager = DateManager.getInstance();
    private static final Logger logger = LoggerFactory.getLogger(PDFReportGeneratorHelper.class);

    // Official colors
    private static final DeviceRgb OFFICIAL_DARK = new DeviceRgb(0, 0, 0);      // Black
    /**
     * Used for section titles and for the rule the header handler strokes under the logo.
     */
    private static final DeviceRgb OFFICIAL_NAVY = new DeviceRgb(0, 32, 96);     // Navy blue
    private static final DeviceRgb OFFICIAL_BLUE = new DeviceRgb(0, 56, 168);   // Royal blue
    private static final DeviceRgb OFFICIAL_GRAY = new DeviceRgb(89, 89, 89);   // Dark gray
    private static final DeviceRgb LIGHT_GRAY = new DeviceRgb(242, 242, 242);   // Light gray
    /**
     * Marks error lines, the footer confidential label and urgent task priorities.
     */
    private static final DeviceRgb SEAL_RED = new DeviceRgb(139, 0, 0);        // Dark red

    // Table colors
    private static final DeviceRgb TABLE_HEADER_BG = new DeviceRgb(240, 240, 240);
    /**
     * Border colour shared by the session frame and by every compact table cell.
     */
    private static final DeviceRgb TABLE_BORDER = new DeviceRgb(160, 160, 160);

    // Font sizes
    private static final float HEADER_SIZE = 12f;
    private static final float TITLE_SIZE = 11f;
    private static final float SECTION_SIZE = 10f;
    private static final float SUBSECTION_SIZE = 9f;
    /**
     * Used for the centred messages shown when a section has no records.
     */
    private static final float NORMAL_SIZE = 8f;
    /**
     * Standard size for every table cell, label, decision, note and inline error line.
     */
    private static final float SMALL_SIZE = 7f;
    /**
     * Footer text size for the page number and the confidential mark drawn by the header handler.
     */
    private static final float FOOTER_SIZE = 6f;

    // Margins
    private static final float TOP_MARGIN = 5f;
    /**
     * Margins are in PDF points; the handler also reuses the bottom margin for the footer baseline
     * and the left and right margins for the ends of the header rule.
     */
    private static final float BOTTOM_MARGIN = 5f;
    private static final float LEFT_MARGIN = 5f;
    private static final float RIGHT_MARGIN = 5f;

    /**
     * Header and footer handler
     */
    private static class OfficialHeaderFooter implements IEventHandler {
        /**
         * Fonts are passed in by whoever registers the handler, so the footer uses the same
         * embedded Arabic fonts as the body text.
         */
        private final PdfFont font;
        private final PdfFont boldFont;
        private final String documentTitle;
        private final String caseReference;

        /**
         * Stores the fonts plus a title and case reference; handleEvent reads only the font and
         * the page itself.
         */
        public OfficialHeaderFooter(PdfFont font, PdfFont boldFont, String documentTitle, String caseReference) {
            this.font = font;
            this.boldFont = boldFont;
            this.documentTitle = documentTitle;
            this.caseReference = caseReference;
        }

        @Override
        public void handleEvent(Event event) {
            // The cast requires registration only for PdfDocumentEvent types such as page start or
            // end events; any other Event type throws ClassCastException here.
            PdfDocumentEvent docEvent = (PdfDocumentEvent) event;
            PdfDocument pdf = docEvent.getDocument();
            PdfPage page = docEvent.getPage();
            // The page number is the page's position in the document, so it stays correct even if
            // the handler runs late for a page.
            int pageNumber = pdf.getPageNumber(page);
            Rectangle pageSize = page.getPageSize();
            // Drawing into a content stream placed before the page's own content puts the header
            // and footer underneath the body, so body text paints over them where they overlap.
            PdfCanvas pdfCanvas = new PdfCanvas(page.newContentStreamBefore(), page.getResources(), pdf);

            // The try-with-resources closes the layout canvas once this page is drawn, so nothing
            // from it leaks into the next page event.
            try (Canvas canvas = new Canvas(pdfCanvas, pageSize)) {

                // On A4 the top is about 842 points, so headerY is about 822; the logo sits about
                // 15 points lower and the rule 20 points lower, near 802.
                float headerY = pageSize.getTop() - 20;

                // Logo in center
                try {
                    // A missing logo simply skips the image; the rule and footer are still drawn
                    // below.
                    byte[] logoBytes = LogoManager.getHorizontalLogoBytes();
                    if (logoBytes != null) {
                        Image logo = new Image(ImageDataFactory.create(logoBytes));
                        logo.setWidth(100);
                        logo.setHeight(40);
                        logo.setAutoScale(true);
                        // The fixed position puts the logo's lower-left corner 15 points left of
                        // the page centre, roughly 282 points across on A4, rather than truly
                        // centring its 100-point width.
                        canvas.add(logo
                                .setFixedPosition(pageSize.getWidth() / 2 - 15, headerY - 15));
                    }
                } catch (Exception e) {
                    // Logo errors are logged and swallowed so a bad image never prevents the page
                    // number and confidential mark from being drawn.
                    logger.error("خطأ في إضافة اللوجو في الهيدر", e);
                }

                // Official line under header
                pdfCanvas.saveState()
                        .setStrokeColor(OFFICIAL_NAVY)
                        .setLineWidth(0.5f)
                        .moveTo(LEFT_MARGIN, headerY - 20)
                        .lineTo(pageSize.getWidth() - RIGHT_MARGIN, headerY - 20)
                        .stroke()
                        .restoreState();

                // Footer
                float footerY = BOTTOM_MARGIN + 5;

                // Page number
                String pageText = String.format("صفحة %d", pageNumber);
                // The footer baseline is the bottom margin plus 5, that is 10 points from the
                // bottom edge, centred horizontally.
                canvas.showTextAligned(
                        new Paragraph(shapeArabicText(pageText))
                                .setFont(font)
                                .setFontSize(FOOTER_SIZE)
                                .setFontColor(OFFICIAL_GRAY),
                        pageSize.getWidth() / 2, footerY, TextAlignment.CENTER);

                // Confidential marker
                String confidentialText = "سري";
                // Anchored 10 points from the right edge and right-aligned, so the mark grows
                // leftward from the right edge, which suits right-to-left reading.
                canvas.showTextAligned(
                        new Paragraph(shapeArabicText(confidentialText))
                                .setFont(font)
                                .setFontSize(FOOTER_SIZE)
                                .setFontColor(SEAL_RED),
                        pageSize.getWidth() - 10, footerY, TextAlignment.RIGHT);
            }
        }
    }

    /**
     * Generates the weekly schedule PDF report for judicial sessions,
     * fetching related entities via LegalDAO.
     *
     * @param weeklySessions The list of sessions scheduled for the period.
     * @param startDate The start date of the period.
     * @param endDate The end date of the period.
     * @return File object of the generated report.
     * @throws IOException if an I/O error occurs.
     */
    public static File generateWeeklyScheduleReport(
            List<JudicialSession> weeklySessions,
            LocalDate startDate,
            LocalDate endDate) throws IOException {

        // A new DAO instance is created for each report and shared by all sections of that report.
        LegalDAO legalDAO = new LegalDAOImpl();

        logger.info("بدء توليد تقرير المواعيد من {} إلى {}", startDate, endDate);

        // Creates the reports directory and any missing parents; it does nothing if the directory
        // already exists.
        Files.createDirectories(AppPaths.REPORTS_DIR);

        // File name
        String fileName = String.format("تقرير_المواعيد_%s_%s_%s.pdf",
                startDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")),
                endDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")),
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmm")));
        // The name holds both period ends in yyyy-MM-dd and a generation stamp in yyyyMMdd_HHmm; a
        // second run for the same period in the same minute resolves to the same path.
        File outputFile = AppPaths.REPORTS_DIR.resolve(fileName).toFile();

        // Fonts are loaded before PdfWriter opens the file, so a missing regular font throws
        // IOException before any output file is created.
        PdfFont font = loadArabicFont();
        PdfFont boldFont = loadArabicBoldFont();

        // Closing happens in reverse order, Document first, which finishes the PDF, so the file is
        // complete by the time the method returns it.
        try (PdfWriter writer = new PdfWriter(outputFile);
             PdfDocument pdf = new PdfDocument(writer);
             Document document = new Document(pdf, PageSize.A4, true)) {

            // iText takes margins in the order top, right, bottom, left, so the right margin is
            // the second argument.
            document.setMargins(TOP_MARGIN, RIGHT_MARGIN, BOTTOM_MARGIN, LEFT_MARGIN);
            // Sets the document-wide default font and right alignment; individual paragraphs and
            // cells below override size, weight and alignment.
            document.setFont(font);
            document.setTextAlignment(TextAlignment.RIGHT);

            // 1. Logo
            addLogo(document);

            // 2. Title and basic info
            addWeeklyScheduleTitle(document, startDate, endDate, weeklySessions.size(), font, boldFont);

            // 3. Judicial Sessions
            addJudicialSessionsSection(document, weeklySessions, legalDAO, font, boldFont);

            // 4. Prosecution Investigations
            try {
                // Each of the three DAO-backed sections sits in its own try, so a failed query or
                // build writes a red error line and the report continues with the next section.
                List<ProsecutionInvestigation> investigations =
                        legalDAO.getProsecutionInvestigationsInPeriod(startDate, endDate);
                // The section title is added before any row is built, so an exception thrown while
                // building rows leaves the title followed by the error line.
                addProsecutionInvestigationsSection(document, investigations, legalDAO, font, boldFont);
            } catch (Exception e) {
                logger.error("خطأ في تحميل جلسات التحقيق", e);
                addErrorMessage(document, "خطأ في تحميل بيانات جلسات التحقيق", font);
            }

            // 5. Execution Procedures
            try {
                List<ExecutionProcedure> procedures =
                        legalDAO.getExecutionProceduresInPeriod(startDate, endDate);
                addExecutionProceduresSection(document, procedures, legalDAO, font, boldFont);
            } catch (Exception e) {
                logger.error("خطأ في تحميل طلبات التنفيذ", e);
                addErrorMessage(document, "خطأ في تحميل بيانات طلبات التنفيذ", font);
            }

            // 6. Administrative Tasks
            try {
                List<AdministrativeTask> tasks =
                        legalDAO.getAdministrativeTasksInPeriod(startDate, endDate);
                addAdministrativeTasksSection(document, tasks, font, boldFont);
            } catch (Exception e) {
                logger.error("خطأ في تحميل الأعمال الإدارية", e);
                addErrorMessage(document, "خطأ في تحميل بيانات الأعمال الإدارية", font);
            }

            // The return sits inside the try-with-resources, so the document and writer are closed
            // and flushed before the caller receives the file.
            logger.info("تم إنشاء تقرير المواعيد الشامل بنجاح: {}", outputFile.getAbsolutePath());
            return outputFile;
        }
    }

    /**
     * Shared by the entry point for section-level failures; shapes the message and renders it
     * small, red and centred with a 5-point top margin.
     */
    static void addErrorMessage(Document document, String message, PdfFont font) {
        Paragraph errorMsg = new Paragraph(shapeArabicText(message))
                .setFont(font)
                .setFontSize(SMALL_SIZE)
                .setFontColor(SEAL_RED)
                .setTextAlignment(TextAlignment.CENTER)
                .setMarginTop(5);
        document.add(errorMsg);
    }

    /**
     * Writes a centred block of four paragraphs (title, period, creation time, count) followed by
     * a blank spacer.
     */
    static void addWeeklyScheduleTitle(Document document,
                                               LocalDate startDate,
                                               LocalDate endDate,
                                               int sessionCount,
                                               PdfFont font,
                                               PdfFont boldFont) {

        // Main title
        Paragraph title = new Paragraph(shapeArabicText("تقرير المواعيد الشامل"))
                .setFont(boldFont)
                .setFontSize(TITLE_SIZE)
                .setTextAlignment(TextAlignment.CENTER);
        document.add(title);

        // Date period
        String periodText = String.format("من %s إلى %s",
                dateManager.formatDate(startDate),
                dateManager.formatDate(endDate));

        // The period line uses DateManager's formatDate, unlike the numeric format used in the
        // table rows.
        Paragraph period = new Paragraph(shapeArabicText(periodText))
                .setFont(font)
                .setFontSize(SECTION_SIZE)
                .setTextAlignment(TextAlignment.CENTER);
        document.add(period);

        // Additional info
        String additionalInfo = String.format("تم إنشاء التقرير في: %s",
                dateManager.formatDateTime(LocalDateTime.now()));

        // The creation time is read again here, separately from the file-name stamp, so the two
        // can differ when a minute boundary falls between them.
        Paragraph additionalInfoPara = new Paragraph(shapeArabicText(additionalInfo))
                .setFont(font)
                .setFontSize(SUBSECTION_SIZE)
                .setTextAlignment(TextAlignment.CENTER);
        document.add(additionalInfoPara);

        // Session count
        String sessionCountInfo = String.format("عدد الأنشطة المجدولة: %d", sessionCount);

        // The count is whatever the caller passes; the entry point passes only the size of the
        // judicial session list, not the totals of the other sections.
        Paragraph sessionCountPara = new Paragraph(shapeArabicText(sessionCountInfo))
                .setFont(font)
                .setFontSize(SUBSECTION_SIZE)
                .setTextAlignment(TextAlignment.CENTER);
        document.add(sessionCountPara);

        // A single-space paragraph acts as a one-line vertical gap; it is not shaped because it
        // has no Arabic letters.
        document.add(new Paragraph(" "));
    }

    /**
     * Adds the navy section title, then either one framed box per session or a centred message
     * when the list is null or empty.
     */
    static void addJudicialSessionsSection(Document document,
                                                   List<JudicialSession> sessions,
                                                   LegalDAO legalDAO,
                                                   PdfFont font,
                                                   PdfFont boldFont) {

        // Section title
        Paragraph title = new Paragraph(shapeArabicText("الجلسات القضائية"))
                .setFont(boldFont)
                .setFontSize(SECTION_SIZE)
                .setTextAlignment(TextAlignment.CENTER)
                .setFontColor(OFFICIAL_NAVY);
        document.add(title);

        // Null and empty lists are treated alike and both take the message branch.
        if (sessions != null && !sessions.isEmpty()) {
            addWeeklySessionsTable(document, sessions, legalDAO, font, boldFont);
        } else {
            Paragraph noSessions = new Paragraph(shapeArabicText("لا توجد جلسات قضائية مجدولة"))
                    .setFont(font)
                    .setFontSize(NORMAL_SIZE)
                    .setTextAlignment(TextAlignment.CENTER);
            document.add(noSessions);
            // Only the empty branch adds a spacer; in the other branch each session frame carries
            // its own 10-point bottom margin.
            document.add(new Paragraph(" "));
        }
    }

    /**
     * Renders each session as a bordered single-cell frame that holds a grey heading, a case line,
     * a four-column label/value grid and optional decision and notes rows.
     */
    private static void addWeeklySessionsTable(Document document,
                                               List<JudicialSession> sessions,
                                               LegalDAO legalDAO,
                                               PdfFont font,
                                               PdfFont boldFont) {

        if (sessions == null || sessions.isEmpty()) {
            Paragraph noSessions = new Paragraph(shapeArabicText("لا توجد جلسات مجدولة في الفترة المحددة"))
                    .setFont(font)
                    .setFontSize(NORMAL_SIZE)
                    .setTextAlignment(TextAlignment.CENTER);
            document.add(noSessions);
            return;
        }

        // The counter advances only after a session is added, so a session that fails does not use
        // up a number; if the first session fails, the next one is labelled 1.
        int sessionNumber = 1;

        for (JudicialSession session : sessions) {
            try {
                // The lawsuit is fetched per session; a null result leaves the placeholder case
                // line and omits the client and opponent rows, and an exception is caught at the
                // bottom of the loop.
                Lawsuit lawsuit = legalDAO.getLawsuitBySessionId(session.getId());

                // A one-column, full-width table whose single bordered cell frames the whole
                // session block; the 10-point bottom margin separates consecutive sessions.
                Table sessionFrame = new Table(UnitValue.createPercentArray(new float[]{100}))
                        .setWidth(UnitValue.createPercentValue(100))
                        .setMarginBottom(10);

                // The 1-point border is heavier than the 0.5-point inner cell borders, so the
                // frame reads as the outer edge of the block.
                Cell sessionCell = new Cell()
                        .setBorder(new SolidBorder(TABLE_BORDER, 1))
                        .setPadding(5);

                String sessionHeader = String.format("الموعد %d", sessionNumber);

                Paragraph sessionTitle = new Paragraph(shapeArabicText(sessionHeader))
                        .setFont(boldFont)
                        .setFontSize(SUBSECTION_SIZE)
                        .setTextAlignment(TextAlignment.CENTER)
                        .setBackgroundColor(new DeviceRgb(230, 230, 230))
                        .setPadding(2);

                // Case information
                String caseInfo = "";
                if (lawsuit != null) {
                    // The year is formatted with %d, so getCaseYear must return an integral type;
                    // any other type makes format throw, and the per-session catch turns that into
                    // an error line.
                    caseInfo = String.format("القضية رقم %s لسنة %d - %s",
                            lawsuit.getCaseNumber(),
                            lawsuit.getCaseYear(),
                            lawsuit.getCourtName());
                } else {
                    caseInfo = "معلومات القضية غير متوفرة";
                }

                Paragraph caseInfoPara = new Paragraph(shapeArabicText(caseInfo))
                        .setFont(font)
                        .setFontSize(SMALL_SIZE)
                        .setTextAlignment(TextAlignment.CENTER)
                        .setFontColor(OFFICIAL_GRAY);

                sessionCell.add(sessionTitle);
                sessionCell.add(caseInfoPara);

                // Four columns in 22/28/22/28 percent; each addCompactInfoRow call fills two
                // cells, so one table row holds two label/value pairs. With a lawsuit, five pairs
                // fill ten cells, so the last row holds a single pair.
                Table dataTable = new Table(UnitValue.createPercentArray(new float[]{22, 28, 22, 28}))
                        .setWidth(UnitValue.createPercentValue(100))
                        .setMarginTop(5);

                if (lawsuit != null) {
                    String clientNames = "-";
                    // Only the first client is named. For three clients this gives the first name,
                    // then the connector, the number 2 and the word for others; one client gives
                    // just the name and an empty or null list gives a dash.
                    if (lawsuit.getClients() != null && !lawsuit.getClients().isEmpty()) {
                        if (lawsuit.getClients().size() == 1) {
                            clientNames = lawsuit.getClients().get(0).getName();
                        } else {
                            clientNames = lawsuit.getClients().get(0).getName() +
                                    " و" + (lawsuit.getClients().size() - 1) + " آخرين";
                        }
                    }
                    addCompactInfoRow(dataTable, "الموكل:", clientNames, font, boldFont);

                    String litigantNames = "-";
                    // The opponent summary follows the same first-name-plus-count rule as the
                    // clients.
                    if (lawsuit.getLitigants() != null && !lawsuit.getLitigants().isEmpty()) {
                        if (lawsuit.getLitigants().size() == 1) {
                            litigantNames = lawsuit.getLitigants().get(0).getName();
                        } else {
                            litigantNames = lawsuit.getLitigants().get(0).getName() +
                                    " و" + (lawsuit.getLitigants().size() - 1) + " آخرين";
                        }
                    }
                    addCompactInfoRow(dataTable, "الخصم:", litigantNames, font, boldFont);
                }

                // A null date becomes a dash, while a null next-session date below becomes the
                // Arabic phrase for not yet set.
                String sessionDate = session.getDate() != null ?
                        dateManager.formatDateNumeric(session.getDate()) : "-";
                addCompactInfoRow(dataTable, "تاريخ الجلسة:", sessionDate, font, boldFont);

                // The judge is passed raw; addCompactInfoRow replaces a null or blank value with a
                // dash.
                addCompactInfoRow(dataTable, "القاضي:", session.getJudge(), font, boldFont);

                String nextDate = session.getNextSessionDate() != null ?
                        dateManager.formatDateNumeric(session.getNextSessionDate()) : "لم يحدد";
                addCompactInfoRow(dataTable, "الجلسة القادمة:", nextDate, font, boldFont);

                sessionCell.add(dataTable);

                // hasValue also rejects the literal placeholder for unspecified, so a decision
                // stored as that placeholder produces no decision row.
                if (hasValue(session.getDecision())) {
                    // The value cell is added first and so takes the 80 percent column; the label
                    // lands in the narrow 20 percent column.
                    Table decisionTable = new Table(UnitValue.createPercentArray(new float[]{80, 20}))
                            .setWidth(UnitValue.createPercentValue(100))
                            .setMarginTop(3);

                    Cell decisionValueCell = new Cell()
                            .add(new Paragraph(shapeArabicText(session.getDecision()))
                                    .setFont(font)
                                    .setFontSize(SMALL_SIZE))
                            .setBorder(new SolidBorder(TABLE_BORDER, 0.5f))
                            .setTextAlignment(TextAlignment.RIGHT)
                            .setPadding(2);

                    Cell decisionLabelCell = new Cell()
                            .add(new Paragraph(shapeArabicText("قرار الجلسة:"))
                                    .setFont(boldFont)
                                    .setFontSize(SMALL_SIZE))
                            .setBackgroundColor(TABLE_HEADER_BG)
                            .setBorder(new SolidBorder(TABLE_BORDER, 0.5f))
                            .setTextAlignment(TextAlignment.CENTER)
                            .setPadding(2);

                    decisionTable.addCell(decisionValueCell);
                    decisionTable.addCell(decisionLabelCell);
                    sessionCell.add(decisionTable);
                }

                // Notes use the same 80/20 value/label layout and the same hasValue gate as the
                // decision.
                if (hasValue(session.getNotes())) {
                    Table notesTable = new Table(UnitValue.createPercentArray(new float[]{80, 20}))
                            .setWidth(UnitValue.createPercentValue(100))
                            .setMarginTop(3);

                    Cell notesValueCell = new Cell()
                            .add(new Paragraph(shapeArabicText(session.getNotes()))
                                    .setFont(font)
                                    .setFontSize(SMALL_SIZE))
                            .setBorder(new SolidBorder(TABLE_BORDER, 0.5f))
                            .setTextAlignment(TextAlignment.RIGHT)
                            .setPadding(2);

                    Cell notesLabelCell = new Cell()
                            .add(new Paragraph(shapeArabicText("ملاحظات:"))
                                    .setFont(boldFont)
                                    .setFontSize(SMALL_SIZE))
                            .setBackgroundColor(TABLE_HEADER_BG)
                            .setBorder(new SolidBorder(TABLE_BORDER, 0.5f))
                            .setTextAlignment(TextAlignment.CENTER)
                            .setPadding(2);

                    notesTable.addCell(notesValueCell);
                    notesTable.addCell(notesLabelCell);
                    sessionCell.add(notesTable);
                }

                sessionFrame.addCell(sessionCell);
                // The frame is added to the document only once it is complete, so a failure
                // part-way through a session adds nothing except the error line below.
                document.add(sessionFrame);

                sessionNumber++;

            } catch (Exception e) {
                // The session id is logged so a failed entry can be traced, and the exception is
                // passed as the last argument so SLF4J logs its stack trace.
                logger.error("خطأ في معالجة الجلسة ID: {}", session.getId(), e);

                Paragraph errorMsg = new Paragraph(shapeArabicText("خطأ في تحميل بيانات الجلسة"))
                        .setFont(font)
                        .setFontSize(SMALL_SIZE)
                        .setFontColor(SEAL_RED)
                        .setTextAlignment(TextAlignment.CENTER);
                document.add(errorMsg);
            }
        }
    }

    /**
     * Adds a shaded navy title, then a five-column table of investigations or a centred empty
     * message, and ends with a spacer.
     */
    static void addProsecutionInvestigationsSection(Document document,
                                                            List<ProsecutionInvestigation> investigations,
                                                            LegalDAO legalDAO,
                                                            PdfFont font,
                                                            PdfFont boldFont) {
        // Title
        Paragraph sectionTitle = new Paragraph(shapeArabicText("جلسات التحقيق"))
                .setFont(boldFont)
                .setFontSize(SECTION_SIZE)
                .setTextAlignment(TextAlignment.CENTER)
                .setFontColor(OFFICIAL_NAVY)
                .setBackgroundColor(TABLE_HEADER_BG)
                .setPadding(5);
        document.add(sectionTitle);

        // Null and empty lists both lead to the empty message.
        if (investigations != null && !investigations.isEmpty()) {
            // Simple table
            Table table = new Table(UnitValue.createPercentArray(new float[]{15, 25, 20, 20, 20}))
                    .setWidth(UnitValue.createPercentValue(100));

            // Headers
            table.addHeaderCell(createCompactHeaderCell("التاريخ", boldFont));
            // Header cells are added with addHeaderCell, so iText repeats them at the top of each
            // page the table spans.
            table.addHeaderCell(createCompactHeaderCell("رقم التحقيق", boldFont));
            table.addHeaderCell(createCompactHeaderCell("وكيل النيابة", boldFont));
            table.addHeaderCell(createCompactHeaderCell("النوع", boldFont));
            table.addHeaderCell(createCompactHeaderCell("الحالة", boldFont));

            // The five cells per record match the five column widths, which sum to 100 percent.
            for (ProsecutionInvestigation inv : investigations) {
                try {
                    // Simple data row
                    table.addCell(createCompactDataCell(
                            inv.getInvestigationDate() != null ? dateManager.formatDateNumeric(inv.getInvestigationDate()) : "-", font));
                    // Null, blank or placeholder values become dashes inside
                    // createCompactDataCell.
                    table.addCell(createCompactDataCell(inv.getProsecutionLocalNumber(), font));
                    table.addCell(createCompactDataCell(inv.getProsecutorName(), font));
                    table.addCell(createCompactDataCell(inv.getInvestigationType(), font));
                    table.addCell(createCompactDataCell(inv.getInvestigationStatus(), font));

                } catch (Exception e) {
                    // On failure the record is logged and five dash cells are appended, the same
                    // count as the columns.
                    logger.error("خطأ في معالجة جلسة التحقيق ID: {}", inv.getId(), e);
                    for (int i = 0; i < 5; i++) {
                        table.addCell(createCompactDataCell("-", font));
                    }
                }
            }

            document.add(table);
        } else {
            // No investigations message
            Paragraph noInvestigations = new Paragraph(shapeArabicText("لا توجد جلسات تحقيق مجدولة"))
                    .setFont(font)
                    .setFontSize(NORMAL_SIZE)
                    .setTextAlignment(TextAlignment.CENTER);
            document.add(noInvestigations);
        }

        document.add(new Paragraph(" "));
    }

    /**
     * Same structure as the investigations section: shaded title, a five-column table or an empty
     * message, then a spacer.
     */
    static void addExecutionProceduresSection(Document document,
                                                      List<ExecutionProcedure> procedures,
                                                      LegalDAO legalDAO,
                                                      PdfFont font,
                                                      PdfFont boldFont) {
        // Title
        Paragraph sectionTitle = new Paragraph(shapeArabicText("طلبات التنفيذ"))
                .setFont(boldFont)
                .setFontSize(SECTION_SIZE)
                .setTextAlignment(TextAlignment.CENTER)
                .setFontColor(OFFICIAL_NAVY)
                .setBackgroundColor(TABLE_HEADER_BG)
                .setPadding(5);
        document.add(sectionTitle);

        if (procedures != null && !procedures.isEmpty()) {
            // Simple table
            Table table = new Table(UnitValue.createPercentArray(new float[]{15, 25, 20, 20, 20}))
                    .setWidth(UnitValue.createPercentValue(100));

            // Headers
            table.addHeaderCell(createCompactHeaderCell("تاريخ الطلب", boldFont));
            // Header order must match the cell order in the loop: request date, procedure type,
            // status, decision date, result.
            table.addHeaderCell(createCompactHeaderCell("نوع الإجراء", boldFont));
            table.addHeaderCell(createCompactHeaderCell("الحالة", boldFont));
            table.addHeaderCell(createCompactHeaderCell("تاريخ القرار", boldFont));
            table.addHeaderCell(createCompactHeaderCell("النتيجة", boldFont));

            for (ExecutionProcedure proc : procedures) {
                try {
                    table.addCell(createCompactDataCell(
                            proc.getRequestDate() != null ? dateManager.formatDateNumeric(proc.getRequestDate()) : "-", font));
                    table.addCell(createCompactDataCell(proc.getProcedureType(), font));
                    table.addCell(createCompactDataCell(proc.getStatus(), font));
                    // The decision date may be null, for example before a decision exists, and is
                    // then shown as a dash.
                    table.addCell(createCompactDataCell(
                            proc.getDecisionDate() != null ? dateManager.formatDateNumeric(proc.getDecisionDate()) : "-", font));
                    table.addCell(createCompactDataCell(proc.getResultSummary(), font));

                } catch (Exception e) {
                    // Five dash cells are appended on failure, matching the column count.
                    logger.error("خطأ في معالجة طلب التنفيذ ID: {}", proc.getId(), e);
                    for (int i = 0; i < 5; i++) {
                        table.addCell(createCompactDataCell("-", font));
                    }
                }
            }

            document.add(table);
        } else {
            // No procedures message
            Paragraph noProcedures = new Paragraph(shapeArabicText("لا توجد طلبات تنفيذ مجدولة"))
                    .setFont(font)
                    .setFontSize(NORMAL_SIZE)
                    .setTextAlignment(TextAlignment.CENTER);
            document.add(noProcedures);
        }

        document.add(new Paragraph(" "));
    }

    /**
     * Adds a six-column task table with 25/20/15/15/15/10 percent widths; unlike the other
     * sections, rows are not wrapped in a try.
     */
    static void addAdministrativeTasksSection(Document document,
                                                      List<AdministrativeTask> tasks,
                                                      PdfFont font,
                                                      PdfFont boldFont) {
        // Title
        Paragraph sectionTitle = new Paragraph(shapeArabicText("الأعمال الإدارية"))
                .setFont(boldFont)
                .setFontSize(SECTION_SIZE)
                .setTextAlignment(TextAlignment.CENTER)
                .setFontColor(OFFICIAL_NAVY)
                .setBackgroundColor(TABLE_HEADER_BG)
                .setPadding(5);
        document.add(sectionTitle);

        // With no per-row catch, an exception in any row escapes to the caller's catch, and the
        // table built so far is never added.
        if (tasks != null && !tasks.isEmpty()) {
            // Simple table
            Table table = new Table(UnitValue.createPercentArray(new float[]{25, 20, 15, 15, 15, 10}))
                    .setWidth(UnitValue.createPercentValue(100));

            // Headers
            table.addHeaderCell(createCompactHeaderCell("العنوان", boldFont));
            table.addHeaderCell(createCompactHeaderCell("المسؤول", boldFont));
            table.addHeaderCell(createCompactHeaderCell("الاستحقاق", boldFont));
            table.addHeaderCell(createCompactHeaderCell("النوع", boldFont));
            table.addHeaderCell(createCompactHeaderCell("الحالة", boldFont));
            table.addHeaderCell(createCompactHeaderCell("الأولوية", boldFont));

            // Six cells per task, in the same order as the six header cells.
            for (AdministrativeTask task : tasks) {
                // Simple data row
                table.addCell(createCompactDataCell(task.getTitle(), font));
                table.addCell(createCompactDataCell(task.getResponsiblePerson(), font));
                table.addCell(createCompactDataCell(
                        task.getDueDate() != null ? dateManager.formatDateNumeric(task.getDueDate()) : "-", font));
                table.addCell(createCompactDataCell(task.getTaskType(), font));
                table.addCell(createCompactDataCell(task.getStatus(), font));

                // Priority with color
                Cell priorityCell = createCompactDataCell(task.getPriority(), font);
                // Only an exact match with the urgent priority value turns the cell red and bold;
                // a null priority fails equals and keeps the dash in normal style.
                if ("عاجل".equals(task.getPriority())) {
                    priorityCell.setFontColor(SEAL_RED).setBold();
                }
                table.addCell(priorityCell);
            }

            document.add(table);
        } else {
            // No tasks message
            Paragraph noTasks = new Paragraph(shapeArabicText("لا توجد أعمال إدارية مجدولة"))
                    .setFont(font)
                    .setFontSize(NORMAL_SIZE)
                    .setTextAlignment(TextAlignment.CENTER);
            document.add(noTasks);
        }

        document.add(new Paragraph(" "));
    }

    /**
     * Appends one label/value pair as two cells, value first, so in the left-to-right grid the
     * label sits to the right of its value as right-to-left readers expect.
     */
    static void addCompactInfoRow(Table table, String label, String value,
                                          PdfFont font, PdfFont boldFont) {
        // Only null or whitespace-only values become a dash here; unlike hasValue, the placeholder
        // for unspecified is printed as given.
        if (value == null || value.trim().isEmpty()) {
            value = "-";
        }

        // Value cell
        Cell valueCell = new Cell()
                .add(new Paragraph(shapeArabicText(value))
                        .setFont(font)
                        .setFontSize(SMALL_SIZE))
                .setBorder(new SolidBorder(TABLE_BORDER, 0.5f))
                .setTextAlignment(TextAlignment.CENTER)
                .setPadding(2);

        // Label cell
        Cell labelCell = new Cell()
                .add(new Paragraph(shapeArabicText(label))
                        .setFont(boldFont)
                        .setFontSize(SMALL_SIZE))
                .setBackgroundColor(TABLE_HEADER_BG)
                .setBorder(new SolidBorder(TABLE_BORDER, 0.5f))
                .setTextAlignment(TextAlignment.CENTER)
                .setPadding(2);

        table.addCell(valueCell);
        table.addCell(labelCell);
    }

    /**
     * Bold comes from setBold, which simulates bold on whatever font is passed; callers pass the
     * bold font, so the effect stacks.
     */
    static Cell createCompactHeaderCell(String text, PdfFont font) {
        return new Cell()
                .add(new Paragraph(shapeArabicText(text))
                        .setFont(font)
                        .setFontSize(SMALL_SIZE)
                        .setBold())
                .setBackgroundColor(TABLE_HEADER_BG)
                .setBorder(new SolidBorder(TABLE_BORDER, 0.5f))
                .setTextAlignment(TextAlignment.CENTER)
                .setPadding(1);
    }

    /**
     * Blank, null and unspecified-placeholder values all become a dash before shaping, so a cell
     * never receives the empty string that shapeArabicText returns for blank input.
     */
    static Cell createCompactDataCell(String text, PdfFont font) {
        if (!hasValue(text)) {
            text = "-";
        }

        return new Cell()
                .add(new Paragraph(shapeArabicText(text))
                        .setFont(font)
                        .setFontSize(SMALL_SIZE))
                .setBorder(new SolidBorder(TABLE_BORDER, 0.5f))
                .setTextAlignment(TextAlignment.RIGHT)
                .setPadding(1);
    }

    /**
     * Places a centred logo at the top of the body scaled into a 60 by 60 box; a missing image
     * logs a warning and any exception is logged, and the report continues without the logo.
     */
    static void addLogo(Document document) {
        try {
            byte[] logoBytes = LogoManager.getHorizontalLogoBytes();
            if (logoBytes != null) {
                Image logo = new Image(ImageDataFactory.create(logoBytes));
                logo.setWidth(60);
                logo.setHeight(60);
                logo.setAutoScale(true);
                logo.setHorizontalAlignment(HorizontalAlignment.CENTER);
                document.add(logo);
                logger.debug("تم إضافة اللوجو بنجاح");
            } else {
                logger.warn("لم يتم العثور على ملف اللوجو");
            }
        } catch (Exception e) {
            logger.error("خطأ في إضافة اللوجو", e);
        }
    }

    /**
     * Reads the regular font from the classpath and throws IOException when it is missing, so the
     * report cannot be built without it.
     */
    static PdfFont loadArabicFont() throws IOException {
        logger.debug("تحميل الخط العربي");
        String fontPath = "/fonts/amiri.ttf";
        // The leading slash makes the path absolute from the classpath root rather than relative
        // to this class's package.
        try (InputStream fontStream = PDFReportGeneratorHelper.class.getResourceAsStream(fontPath)) {
            if (fontStream == null) {
                throw new IOException("ملف الخط العربي غير موجود");
            }
            byte[] fontBytes = fontStream.readAllBytes();
            // Identity-H with forced embedding writes the glyphs into the PDF, so Arabic text
            // displays without the font being installed on the reader's system.
            return PdfFontFactory.createFont(
                    fontBytes,
                    "Identity-H",
                    PdfFontFactory.EmbeddingStrategy.FORCE_EMBEDDED
            );
        }
    }

    /**
     * Returns the bold font when available, otherwise the regular font, so bold labels degrade to
     * regular weight instead of failing.
     */
    static PdfFont loadArabicBoldFont() throws IOException {
        logger.debug("تحميل الخط العربي العريض");
        try {
            String fontPath = "/fonts/amiri-bold.ttf";
            try (InputStream fontStream = PDFReportGeneratorHelper.class.getResourceAsStream(fontPath)) {
                if (fontStream == null) {
                    // A missing bold resource falls back to the regular font; if that is missing
                    // too, its IOException is caught below and the regular load is attempted once
                    // more.
                    return loadArabicFont();
                }
                byte[] fontBytes = fontStream.readAllBytes();
                return PdfFontFactory.createFont(
                        fontBytes,
                        "Identity-H",
                        PdfFontFactory.EmbeddingStrategy.FORCE_EMBEDDED
                );
            }
        } catch (Exception e) {
            // Any exception, including a failed regular load, retries the regular font; a second
            // failure propagates to the caller as IOException.
            return loadArabicFont();
        }
    }

    /**
     * Prepares Arabic text by converting letters to their joined presentation forms and reordering
     * the result into visual right-to-left order, so the PDF receives glyphs already joined and
     * placed.
     */
    static String shapeArabicText(String text) {
        // Null and whitespace-only input return an empty string, not a dash; callers that need a
        // dash substitute it first.
        if (text == null || text.trim().isEmpty()) {
            return "";
        }

        try {
            // LETTERS_SHAPE selects the contextual form of each Arabic letter (isolated, initial,
            // medial or final) from its neighbours.
            ArabicShaping shaping = new ArabicShaping(ArabicShaping.LETTERS_SHAPE);
            String shapedText = shaping.shape(text);

            // Shaping happens before reordering because the joined forms depend on logical order;
            // with the paragraph forced to right-to-left, embedded digits and Latin runs keep
            // their own left-to-right order.
            Bidi bidi = new Bidi(shapedText, Bidi.DIRECTION_RIGHT_TO_LEFT);
            // DO_MIRRORING swaps paired characters such as brackets so they face the right way
            // after the line is reversed.
            return bidi.writeReordered(Bidi.DO_MIRRORING);

        } catch (ArabicShapingException e) {
            // On a shaping failure the original logical-order text is returned, so the content
            // still appears even though it is not joined or reordered.
            logger.error("خطأ في تشكيل النص العربي: {}", text, e);
            return text;
        }
    }

    /**
     * True only for non-blank text other than the placeholder for unspecified; used to decide both
     * whether optional rows appear and whether a cell shows a dash.
     */
    private static boolean hasValue(String value) {
        return value != null && !value.trim().isEmpty() && !value.equals("غير محدد");
    }
}
