/*
 * Builds the PDF reports of the app and returns each new file. Every public method hands a file
 * prefix and a ReportBody lambda to writeReport, which creates the folder, loads the fonts, opens
 * an A4 document, adds the logo, runs the body and closes the file. The bodies add titles,
 * label/value tables and data tables, and load related records through LegalDAOImpl when needed.
 * Dates are formatted through DateManager, so reports follow the current Hijri or Gregorian mode.
 */
package com.example.demo.utilities;

import static com.example.demo.utilities.PDFReportGeneratorHelper.addCompactInfoRow;
import static com.example.demo.utilities.PDFReportGeneratorHelper.createCompactDataCell;
import static com.example.demo.utilities.PDFReportGeneratorHelper.createCompactHeaderCell;
import static com.example.demo.utilities.PDFReportGeneratorHelper.shapeArabicText;

import com.example.demo.dao.LegalDAO;
import com.example.demo.dao.LegalDAOImpl;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Client;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.Litigant;
import com.example.demo.model.ProsecutionInvestigation;
import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.properties.TextAlignment;
import com.itextpdf.layout.properties.UnitValue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PDF reports (client, lawsuit, sessions, one session, weekly schedule) written into
 * AppPaths.REPORTS_DIR. Fonts, Arabic shaping, tables and the schedule sections come from
 * PDFReportGeneratorHelper.
 */
public final class PDFReportGenerator {

    private static final Logger logger = LoggerFactory.getLogger(PDFReportGenerator.class);
    /**
     * Colour of the section titles.
     */
    private static final DeviceRgb OFFICIAL_NAVY = new DeviceRgb(0, 32, 96);
    /**
     * Time stamp appended to each file name, so repeated reports with the same prefix made at
     * different times get different files.
     */
    private static final DateTimeFormatter FILE_STAMP = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    private PDFReportGenerator() {
    }

    /** Writes the body of one report. */
    @FunctionalInterface
    private interface ReportBody {
        /**
         * Allowed to throw IOException, so a failure inside a body passes up through writeReport
         * after the try-with-resources has closed the document.
         */
        void write(Document document, PdfFont font, PdfFont boldFont) throws IOException;
    }

    public static File generateClientReport(Client client) throws IOException {
        // The client id in the prefix keeps each client's reports apart.
        return writeReport("تقرير_موكل_" + client.getId(), (document, font, boldFont) -> {
            addTitle(document, "تقرير موكل", client.getName(), font, boldFont);

            addSectionTitle(document, "بيانات الموكل", boldFont);
            Table info = infoTable();
            addCompactInfoRow(info, "الاسم:", client.getName(), font, boldFont);
            addCompactInfoRow(info, "نوع الموكل:", client.getClientType(), font, boldFont);
            addCompactInfoRow(info, "الهاتف:", client.getPhone(), font, boldFont);
            addCompactInfoRow(info, "هاتف آخر:", client.getSecondaryPhone(), font, boldFont);
            addCompactInfoRow(info, "البريد الإلكتروني:", client.getEmail(), font, boldFont);
            addCompactInfoRow(info, "العنوان:", client.getAddress(), font, boldFont);
            addCompactInfoRow(info, "الرقم القومي:", client.getNationalId(), font, boldFont);
            addCompactInfoRow(info, "السجل التجاري:", client.getCommercialRegister(), font, boldFont);
            addCompactInfoRow(info, "الحالة الاجتماعية:", client.getMaritalStatus(), font, boldFont);
            addCompactInfoRow(info, "مصدر الموكل:", client.getClientSourceDisplay(), font, boldFont);
            addCompactInfoRow(info, "البطاقة الضريبية:", client.getTaxCard(), font, boldFont);
            // A missing created date is passed on as null instead of being formatted.
            addCompactInfoRow(info, "تاريخ الإضافة:", client.getCreatedDate() != null
                    ? DateManager.getInstance().formatDate(client.getCreatedDate().toLocalDate()) : null, font, boldFont);
            document.add(info);
            document.add(new Paragraph(" "));

            addSectionTitle(document, "قضايا الموكل", boldFont);
            // A failure while loading lawsuits is caught here, so the file is still written with
            // an error line in place of the table.
            try {
                LegalDAO legalDAO = new LegalDAOImpl();
                addLawsuitsTable(document, legalDAO.getLawsuitsByClientId(client.getId()), font, boldFont);
            } catch (Exception e) {
                logger.error("خطأ في تحميل قضايا الموكل ID: {}", client.getId(), e);
                PDFReportGeneratorHelper.addErrorMessage(document, "خطأ في تحميل بيانات القضايا", font);
            }
        });
    }

    public static File generateLawsuitReport(Lawsuit lawsuit) throws IOException {
        return writeReport("تقرير_قضية_" + lawsuit.getId(), (document, font, boldFont) -> {
            addTitle(document, "تقرير قضية", caseTitle(lawsuit), font, boldFont);

            addSectionTitle(document, "بيانات القضية", boldFont);
            Table info = infoTable();
            addLawsuitInfoRows(info, lawsuit, font, boldFont);
            addCompactInfoRow(info, "نوع القضية:", lawsuit.getCaseType(), font, boldFont);
            addCompactInfoRow(info, "موضوع الدعوى:", lawsuit.getCaseSubject(), font, boldFont);
            addCompactInfoRow(info, "تاريخ القيد:", DateManager.getInstance().formatDate(lawsuit.getCaseRegistrationDate()), font, boldFont);
            addCompactInfoRow(info, "درجة التقاضي:", lawsuit.getLitigationDegree(), font, boldFont);
            addCompactInfoRow(info, "التصنيف:", lawsuit.getClassification(), font, boldFont);
            addCompactInfoRow(info, "رقم التوكيل:", lawsuit.getPowerOfAttorneyNumber(), font, boldFont);
            document.add(info);
            document.add(new Paragraph(" "));

            addSectionTitle(document, "جلسات القضية", boldFont);
            // Sessions already on the lawsuit are used first; the database is asked only when the
            // list is null or empty.
            List<JudicialSession> sessions = lawsuit.getSessions();
            try {
                if (sessions == null || sessions.isEmpty()) {
                    sessions = new LegalDAOImpl().getSessionsByLawsuitId(lawsuit.getId());
                }
                addSessionsTable(document, sessions, font, boldFont);
            } catch (Exception e) {
                logger.error("خطأ في تحميل جلسات القضية ID: {}", lawsuit.getId(), e);
                PDFReportGeneratorHelper.addErrorMessage(document, "خطأ في تحميل بيانات الجلسات", font);
            }
        });
    }

    public static File generateSessionsReport(List<JudicialSession> sessions, LocalDate startDate,
                                              LocalDate endDate) throws IOException {
        return writeReport("تقرير_الجلسات", (document, font, boldFont) -> {
            DateManager dm = DateManager.getInstance();
            // A null session list counts as 0, and a null start or end date prints as an empty
            // string, because formatDate returns "" for null.
            addTitle(document, "تقرير الجلسات",
                    String.format("من %s إلى %s - عدد الجلسات: %d", dm.formatDate(startDate), dm.formatDate(endDate),
                            sessions == null ? 0 : sessions.size()), font, boldFont);
            PDFReportGeneratorHelper.addJudicialSessionsSection(document, sessions, new LegalDAOImpl(), font, boldFont);
        });
    }

    public static File generateDetailedSessionReport(JudicialSession session, Lawsuit lawsuit) throws IOException {
        return writeReport("تقرير_جلسة_مفصل_" + session.getId(), (document, font, boldFont) -> {
            DateManager dm = DateManager.getInstance();
            // With no session date the subtitle is "", and addTitle then skips it as blank.
            addTitle(document, "تقرير جلسة مفصل", dm.formatDateWithDayName(session.getDate()), font, boldFont);

            if (lawsuit != null) {
                addSectionTitle(document, "بيانات القضية", boldFont);
                Table caseInfo = infoTable();
                addLawsuitInfoRows(caseInfo, lawsuit, font, boldFont);
                document.add(caseInfo);
                document.add(new Paragraph(" "));
            }

            addSectionTitle(document, "بيانات الجلسة", boldFont);
            Table info = infoTable();
            addCompactInfoRow(info, "تاريخ الجلسة:", dm.formatDate(session.getDate()), font, boldFont);
            addCompactInfoRow(info, "وقت الجلسة:", session.getSessionTime() != null ? session.getSessionTime().toString() : null, font, boldFont);
            addCompactInfoRow(info, "نوع الجلسة:", session.getType(), font, boldFont);
            addCompactInfoRow(info, "رقم الرول:", session.getRoleNumber(), font, boldFont);
            addCompactInfoRow(info, "القاضي:", session.getJudge(), font, boldFont);
            addCompactInfoRow(info, "سكرتير الجلسة:", session.getSessionSecretary(), font, boldFont);
            addCompactInfoRow(info, "المنفذ:", session.getExecutor(), font, boldFont);
            // A missing next date prints a fixed "not set" text instead of an empty value.
            addCompactInfoRow(info, "الجلسة القادمة:", session.getNextSessionDate() != null
                    ? dm.formatDate(session.getNextSessionDate()) : "لم يحدد", font, boldFont);
            document.add(info);

            // A second table, with an 80/20 split, holds the three long texts so they are not
            // squeezed into the four narrow columns of infoTable.
            Table texts = new Table(UnitValue.createPercentArray(new float[]{80, 20}))
                    .setWidth(UnitValue.createPercentValue(100))
                    .setMarginTop(5);
            addCompactInfoRow(texts, "قرار الجلسة:", session.getDecision(), font, boldFont);
            addCompactInfoRow(texts, "القرار السابق:", session.getPreviousSessionDecision(), font, boldFont);
            addCompactInfoRow(texts, "ملاحظات:", session.getNotes(), font, boldFont);
            document.add(texts);
        });
    }

    public static File generateWeeklyScheduleReport(List<JudicialSession> sessions,
                                                    List<AdministrativeTask> tasks,
                                                    List<ProsecutionInvestigation> investigations,
                                                    List<ExecutionProcedure> procedures,
                                                    LocalDate startDate,
                                                    LocalDate endDate) throws IOException {
        return writeReport("تقرير_المواعيد", (document, font, boldFont) -> {
            // Null lists count as 0; for example 3 sessions, null tasks, 2 investigations and 1
            // procedure give 6.
            int count = size(sessions) + size(tasks) + size(investigations) + size(procedures);
            PDFReportGeneratorHelper.addWeeklyScheduleTitle(document, startDate, endDate, count, font, boldFont);
            // One DAO is shared by the three sections that look up linked lawsuits.
            LegalDAO legalDAO = new LegalDAOImpl();
            PDFReportGeneratorHelper.addJudicialSessionsSection(document, sessions, legalDAO, font, boldFont);
            PDFReportGeneratorHelper.addProsecutionInvestigationsSection(document, investigations, legalDAO, font, boldFont);
            PDFReportGeneratorHelper.addExecutionProceduresSection(document, procedures, legalDAO, font, boldFont);
            PDFReportGeneratorHelper.addAdministrativeTasksSection(document, tasks, font, boldFont);
        });
    }

    /** Opens an A4 document in the reports folder, adds the logo, lets the body write, and closes it. */
    private static File writeReport(String namePrefix, ReportBody body) throws IOException {
        // Does nothing when the folder already exists, so each report can call it.
        Files.createDirectories(AppPaths.REPORTS_DIR);
        File outputFile = AppPaths.REPORTS_DIR
                .resolve(namePrefix + "_" + LocalDateTime.now().format(FILE_STAMP) + ".pdf").toFile();

        // The fonts are loaded before the writer is opened, so a font failure leaves no PDF file
        // behind.
        PdfFont font = PDFReportGeneratorHelper.loadArabicFont();
        PdfFont boldFont = PDFReportGeneratorHelper.loadArabicBoldFont();

        // The resources close in reverse order (document, then pdf, then writer), which finishes
        // the PDF before the file is released.
        try (PdfWriter writer = new PdfWriter(outputFile);
             PdfDocument pdf = new PdfDocument(writer);
             Document document = new Document(pdf, PageSize.A4, true)) {
            document.setMargins(20, 20, 20, 20);
            document.setFont(font);
            document.setTextAlignment(TextAlignment.RIGHT);
            // The logo is added before the body, so it sits at the top of the first page.
            PDFReportGeneratorHelper.addLogo(document);
            body.write(document, font, boldFont);
        }
        // This runs only after the try block has closed the file, so the logged path points to a
        // finished PDF.
        logger.info("تم إنشاء التقرير: {}", outputFile.getAbsolutePath());
        return outputFile;
    }

    private static void addTitle(Document document, String title, String subtitle, PdfFont font, PdfFont boldFont) {
        document.add(new Paragraph(shapeArabicText(title))
                .setFont(boldFont)
                .setFontSize(11f)
                .setTextAlignment(TextAlignment.CENTER));
        // A null or blank subtitle adds no empty line.
        if (subtitle != null && !subtitle.isBlank()) {
            document.add(new Paragraph(shapeArabicText(subtitle))
                    .setFont(font)
                    .setFontSize(10f)
                    .setTextAlignment(TextAlignment.CENTER));
        }
        // The generation time goes through DateManager, so it follows the Hijri or Gregorian mode
        // like the other dates.
        document.add(new Paragraph(shapeArabicText("تم إنشاء التقرير في: "
                + DateManager.getInstance().formatDateTime(LocalDateTime.now())))
                .setFont(font)
                .setFontSize(9f)
                .setTextAlignment(TextAlignment.CENTER));
        document.add(new Paragraph(" "));
    }

    private static void addSectionTitle(Document document, String text, PdfFont boldFont) {
        document.add(new Paragraph(shapeArabicText(text))
                .setFont(boldFont)
                .setFontSize(10f)
                .setTextAlignment(TextAlignment.CENTER)
                .setFontColor(OFFICIAL_NAVY));
    }

    /** Four columns: two label/value pairs per row. */
    private static Table infoTable() {
        // Widths are percentages that add up to 100, giving two label/value pairs per row.
        return new Table(UnitValue.createPercentArray(new float[]{22, 28, 22, 28}))
                .setWidth(UnitValue.createPercentValue(100));
    }

    /** Six rows shared by the lawsuit and detailed session reports. */
    private static void addLawsuitInfoRows(Table table, Lawsuit lawsuit, PdfFont font, PdfFont boldFont) {
        addCompactInfoRow(table, "رقم القضية:", lawsuit.getCaseNumber(), font, boldFont);
        // The null check keeps a missing year as null; String.valueOf on a null Integer would
        // print the text "null".
        addCompactInfoRow(table, "السنة:", lawsuit.getCaseYear() != null ? String.valueOf(lawsuit.getCaseYear()) : null, font, boldFont);
        addCompactInfoRow(table, "المحكمة:", lawsuit.getCourtName(), font, boldFont);
        addCompactInfoRow(table, "الدائرة:", lawsuit.getCircuitNumber(), font, boldFont);
        // Client and litigant names are joined into one cell; a null list gives a null value.
        addCompactInfoRow(table, "الموكلون:", names(lawsuit.getClients(), Client::getName), font, boldFont);
        addCompactInfoRow(table, "الخصوم:", names(lawsuit.getLitigants(), Litigant::getName), font, boldFont);
    }

    private static void addLawsuitsTable(Document document, List<Lawsuit> lawsuits, PdfFont font, PdfFont boldFont) {
        // A null or empty list gives a short centred message instead of a table with only headers.
        if (lawsuits == null || lawsuits.isEmpty()) {
            addNothingMessage(document, "لا توجد قضايا لهذا الموكل", font);
            return;
        }
        // Five widths that add up to 100, one for each header cell below; each row must add five
        // cells in the same order.
        Table table = new Table(UnitValue.createPercentArray(new float[]{18, 10, 30, 22, 20}))
                .setWidth(UnitValue.createPercentValue(100));
        table.addHeaderCell(createCompactHeaderCell("رقم القضية", boldFont));
        table.addHeaderCell(createCompactHeaderCell("السنة", boldFont));
        table.addHeaderCell(createCompactHeaderCell("المحكمة", boldFont));
        table.addHeaderCell(createCompactHeaderCell("نوع القضية", boldFont));
        table.addHeaderCell(createCompactHeaderCell("تاريخ القيد", boldFont));
        for (Lawsuit lawsuit : lawsuits) {
            table.addCell(createCompactDataCell(lawsuit.getCaseNumber(), font));
            table.addCell(createCompactDataCell(lawsuit.getCaseYear() != null ? String.valueOf(lawsuit.getCaseYear()) : null, font));
            table.addCell(createCompactDataCell(lawsuit.getCourtName(), font));
            table.addCell(createCompactDataCell(lawsuit.getCaseType(), font));
            // The numeric form is used here to keep the table column short.
            table.addCell(createCompactDataCell(
                    DateManager.getInstance().formatDateNumeric(lawsuit.getCaseRegistrationDate()), font));
        }
        document.add(table);
    }

    private static void addSessionsTable(Document document, List<JudicialSession> sessions, PdfFont font, PdfFont boldFont) {
        if (sessions == null || sessions.isEmpty()) {
            addNothingMessage(document, "لا توجد جلسات لهذه القضية", font);
            return;
        }
        DateManager dm = DateManager.getInstance();
        // Five widths that add up to 100, matching the five headers and the five cells of each
        // row.
        Table table = new Table(UnitValue.createPercentArray(new float[]{15, 30, 15, 20, 20}))
                .setWidth(UnitValue.createPercentValue(100));
        table.addHeaderCell(createCompactHeaderCell("التاريخ", boldFont));
        table.addHeaderCell(createCompactHeaderCell("القرار", boldFont));
        table.addHeaderCell(createCompactHeaderCell("الجلسة القادمة", boldFont));
        table.addHeaderCell(createCompactHeaderCell("القاضي", boldFont));
        table.addHeaderCell(createCompactHeaderCell("ملاحظات", boldFont));
        for (JudicialSession session : sessions) {
            table.addCell(createCompactDataCell(dm.formatDateNumeric(session.getDate()), font));
            table.addCell(createCompactDataCell(session.getDecision(), font));
            // A missing next date gives "", so the cell is left empty.
            table.addCell(createCompactDataCell(dm.formatDateNumeric(session.getNextSessionDate()), font));
            table.addCell(createCompactDataCell(session.getJudge(), font));
            table.addCell(createCompactDataCell(session.getNotes(), font));
        }
        document.add(table);
    }

    private static void addNothingMessage(Document document, String text, PdfFont font) {
        document.add(new Paragraph(shapeArabicText(text))
                .setFont(font)
                .setFontSize(8f)
                .setTextAlignment(TextAlignment.CENTER));
    }

    /**
     * Each missing part becomes "-"; case number 125 with no year at court X gives "القضية رقم 125
     * لسنة - - X".
     */
    private static String caseTitle(Lawsuit lawsuit) {
        return String.format("القضية رقم %s لسنة %s - %s",
                lawsuit.getCaseNumber() != null ? lawsuit.getCaseNumber() : "-",
                lawsuit.getCaseYear() != null ? lawsuit.getCaseYear() : "-",
                lawsuit.getCourtName() != null ? lawsuit.getCourtName() : "-");
    }

    private static <T> String names(List<T> items, Function<T, String> name) {
        // Names are joined with an Arabic comma; an empty list gives "" and a null list gives
        // null.
        return items == null ? null : items.stream().map(name).collect(Collectors.joining("، "));
    }

    private static int size(List<?> list) {
        // Treats null as empty, so the weekly count never throws on a missing list.
        return list == null ? 0 : list.size();
    }
}
