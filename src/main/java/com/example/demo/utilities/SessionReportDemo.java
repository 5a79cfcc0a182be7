/*
 * Builds two in-memory judicial sessions and one lawsuit from fixed sample values, then passes
 * them to PDFReportGenerator for a date-range report and a single-session report, logging the path
 * of each File it gets back. main drives the whole flow. createSampleSessions supplies the list,
 * and its first element is paired with createSampleLawsuit(2001), whose id matches that session's
 * lawsuit id. Every date is an offset from LocalDate.now(), so the data depends on the day the
 * program runs.
 */
package com.example.demo.utilities;

import com.example.demo.model.Client;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.OpposingCounsel;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Demo class to test session PDF report generation
 */
public class SessionReportDemo {
    private static final Logger logger = LoggerFactory.getLogger(SessionReportDemo.class);

    /**
     * Only IOException is caught. A runtime exception from the generator or from sessions.get(0)
     * ends main uncaught and skips the error log.
     */
    public static void main(String[] args) {
        try {
            // Create sample session data
            List<JudicialSession> sessions = createSampleSessions();
            
            // Generate sessions report
            LocalDate startDate = LocalDate.now().minusDays(30);
            // The window runs from 30 days back to today. Run on day D, it covers D-30 to D, and
            // both sample session dates, D-10 and D-5, fall inside it.
            LocalDate endDate = LocalDate.now();
            
            // Both reports share one try, so the detailed report below is attempted only if this
            // call returns normally.
            File report = PDFReportGenerator.generateSessionsReport(sessions, startDate, endDate);
             logger.info("Session report generated successfully: " + report.getAbsolutePath());
            
            // Generate detailed session report
            JudicialSession sampleSession = sessions.get(0);
            // Id 2001 matches the lawsuit id of session1. That pairing holds only because session1
            // is added to the list first, so index 0 is session1.
            Lawsuit sampleLawsuit = createSampleLawsuit(2001);
            File detailedReport = PDFReportGenerator.generateDetailedSessionReport(sampleSession, sampleLawsuit);
             logger.info("Detailed session report generated successfully: " + detailedReport.getAbsolutePath());
            
        } catch (IOException e) {
              // Only the message goes through the logger. The stack trace on the next line is
              // printed to standard error, outside the logging setup.
              logger.error("Error generating session report: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Create sample session data for demonstration
     */
    private static List<JudicialSession> createSampleSessions() {
        // The order of the adds at the end matters, because main reads index 0 and expects
        // session1.
        List<JudicialSession> sessions = new ArrayList<>();
        
        // Sample session 1
        JudicialSession session1 = new JudicialSession();
        session1.setId(1001);
        session1.setLawsuitId(2001);
        // Dates are relative to today: D-10 for this session and D+15 for the next, so the next
        // session is always 25 days after this one.
        session1.setDate(LocalDate.now().minusDays(10));
        session1.setRoleNumber("R12345");
        session1.setDecision("قيد النظر");
        session1.setType("نظر دعوى");
        session1.setJudge("القاضي أحمد محمد");
        session1.setExecutor("المحامي سعيد عبد الرحمن");
        session1.setSessionSecretary("محمد علي");
        session1.setNextSessionDate(LocalDate.now().plusDays(15));
        session1.setPreviousSessionDecision("تأجيل للنظر");
        session1.setNotes("القضية تتطلب مزيد من الوثائق");
        
        // Sample session 2
        JudicialSession session2 = new JudicialSession();
        session2.setId(1002);
        // No Lawsuit with id 2002 is built in this class; only createSampleLawsuit(2001) is
        // called.
        session2.setLawsuitId(2002);
        // This session is set to D-5 with its next session at D+20, which is again 25 days apart.
        session2.setDate(LocalDate.now().minusDays(5));
        session2.setRoleNumber("R67890");
        session2.setDecision("تأجيل");
        session2.setType("نطق بالحكم");
        session2.setJudge("القاضي عبد الله خالد");
        session2.setExecutor("المحامية فاطمة حسن");
        session2.setSessionSecretary("عمر أحمد");
        session2.setNextSessionDate(LocalDate.now().plusDays(20));
        session2.setPreviousSessionDecision("الشهود لم يحضروا");
        session2.setNotes("الجلسة القادمة لسماع الشهود");
        
        sessions.add(session1);
        sessions.add(session2);
        
        return sessions;
    }

    /**
     * Create sample lawsuit data for demonstration
     */
    public static Lawsuit createSampleLawsuit(int id) {
        // Fields derived from the id are prefixed strings. For id 2001 the case number is
        // "12342001", the file number "CFN2001" and the office number "M2001". All other fields
        // are the same for every id.
        Lawsuit lawsuit = new Lawsuit();
        lawsuit.setId(id);
        lawsuit.setCaseNumber("1234" + id);
        lawsuit.setCaseYear(2024);
        lawsuit.setCourtName("محكمة بداية القاهرة");
        lawsuit.setCaseType("مدني");
        lawsuit.setCaseSubject("نزاع تجاري");
        lawsuit.setClassification("مدني تجاري");
        lawsuit.setCaseFileNumber("CFN" + id);
        lawsuit.setCircuitNumber("5");
        lawsuit.setCircuitName("الدائرة الخامسة");
        lawsuit.setJudgeName("القاضي أحمد محمد");
        lawsuit.setLitigationDegree("أول درجة");
        lawsuit.setAuthority("وزارة التجارة");
        lawsuit.setAuthorityName("إدارة الشكاوى التجارية");
        lawsuit.setLawyerName("المحامي سعيد عبد الرحمن");
        lawsuit.setOfficeNumber("M" + id);
        // The registration date is three calendar months before today, computed at call time.
        lawsuit.setCaseRegistrationDate(LocalDate.now().minusMonths(3));
        lawsuit.setAutomaticCaseNumber("ACN" + id);
        lawsuit.setCaseCode("CC" + id);
        lawsuit.setPreviousCircuit("الدائرة الرابعة");
        lawsuit.setFirstDegreeNumber("FDN" + id);
        lawsuit.setAppealNumber("AN" + id);
        lawsuit.setCassationNumber("CN" + id);

        // Sample clients
        Client client1 = new Client();
        // Client ids 3001 and 3002 are fixed, so calls with different lawsuit ids still produce
        // clients with the same ids.
        client1.setId(3001);
        client1.setName("شركة النيل للأعمال التجارية");
        client1.setPhone("0123456789");

        Client client2 = new Client();
        client2.setId(3002);
        client2.setName("شركة الصحراء للتجارة");
        client2.setPhone("0198765432");

        List<Client> clients = new ArrayList<>();
        clients.add(client1);
        clients.add(client2);
        // The list keeps insertion order: client 3001 first, then 3002.
        lawsuit.setClients(clients);

        // Sample opposing counsel
        OpposingCounsel opposingCounsel = new OpposingCounsel();
        opposingCounsel.setId(4001);
        opposingCounsel.setName("المحامي محمد علي");
        opposingCounsel.setFirmName("مكتب محمد علي للمحاماة");
        opposingCounsel.setSpecialization("قانون تجاري");
        opposingCounsel.setPhone("0101234567");
        opposingCounsel.setSecondaryPhone("0119876543");
        opposingCounsel.setEmail("counsel@office.example");
        opposingCounsel.setAddress("شارع التحرير، القاهرة");
        opposingCounsel.setNotes("متخصص في قانون الشركات");
        // Exactly one opposing counsel is attached, with a fixed id of 4001 whatever lawsuit id is
        // passed.
        lawsuit.setOpposingCounsel(opposingCounsel);

        return lawsuit;
    }
}
