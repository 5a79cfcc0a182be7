/*
 * Runs two report-generation checks in a row from main. Each builds its own sample data, calls
 * PDFReportGenerator, and logs the returned File's name, absolute path and length.
 * testGenerateSessionsReport works on the two-session list from createSampleSessions.
 * testGenerateDetailedSessionReport pairs session 1001 with lawsuit 2001. createSampleSession is
 * the common builder for session 1001, so both checks see the same field values in separate
 * objects. Nothing is asserted; a check counts as passed when no exception reaches main.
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
 * Test class for session reporting functionality
 */
public class SessionReportTest {
    private static final Logger logger = LoggerFactory.getLogger(SessionReportTest.class);

    /**
     * Both checks share one try, so an exception in the first one skips the second. Catching
     * Exception covers runtime failures as well as IOException.
     */
    public static void main(String[] args) {
        logger.info("Starting Session Report Test...");
        
        try {
            // Test 1: Generate session list report
            testGenerateSessionsReport();
            
            // Test 2: Generate detailed session report
            testGenerateDetailedSessionReport();
            
            // Reached only when both checks return without throwing.
            logger.info("All tests completed successfully!");
            
        } catch (Exception e) {
            logger.error("Error during testing: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Test generating sessions list report
     */
    private static void testGenerateSessionsReport() throws IOException {
        // The leading newline puts a line break before the heading in the logged message.
        logger.info("\n=== Test 1: Generating Sessions Report ===");
        
        List<JudicialSession> sessions = createSampleSessions();
        // The window spans 30 days back to today. Run on day D, it covers D-30 to D, and holds
        // both sample dates, D-10 and D-5.
        LocalDate startDate = LocalDate.now().minusDays(30);
        LocalDate endDate = LocalDate.now();
        
        File report = PDFReportGenerator.generateSessionsReport(sessions, startDate, endDate);
        
        logger.info("✓ Sessions report generated successfully: " + report.getName());
        logger.info("  File path: " + report.getAbsolutePath());
        // File.length returns 0 for a path that does not exist instead of throwing, so a size of 0
        // here can mean no file is at that path.
        logger.info("  File size: " + report.length() + " bytes");
    }

    /**
     * Test generating detailed session report
     */
    private static void testGenerateDetailedSessionReport() throws IOException {
        logger.info("\n=== Test 2: Generating Detailed Session Report ===");
        
        // This is a new session object with the same values as the first element of test 1's list,
        // not the same instance.
        JudicialSession session = createSampleSession(1001, 2001);
        // Lawsuit id 2001 matches the lawsuitId passed for the session above, so the report pairs
        // a session with its own lawsuit.
        Lawsuit lawsuit = createSampleLawsuit(2001);
        
        File report = PDFReportGenerator.generateDetailedSessionReport(session, lawsuit);
        
        logger.info("✓ Detailed session report generated successfully: " + report.getName());
        logger.info("  File path: " + report.getAbsolutePath());
        logger.info("  File size: " + report.length() + " bytes");
    }

    /**
     * Create sample session data for testing
     */
    private static List<JudicialSession> createSampleSessions() {
        // The first element comes from createSampleSession(1001, 2001); the second is built inline
        // with different values.
        List<JudicialSession> sessions = new ArrayList<>();
        
        // Session 1
        sessions.add(createSampleSession(1001, 2001));
        
        // Session 2
        JudicialSession session2 = new JudicialSession();
        session2.setId(1002);
        session2.setLawsuitId(2002);
        // This session is at D-5 with its next session at D+20, 25 days apart.
        session2.setDate(LocalDate.now().minusDays(5));
        session2.setRoleNumber("R67890");
        session2.setDecision("تأجيل");
        session2.setType("نطق بالحكم");
        session2.setJudge("القاضي عبد الله خالد");
        session2.setExecutor("المحامية فاطمة حسن");
        session2.setSessionSecretary("عمر أحمد");
        session2.setNextSessionDate(LocalDate.now().plusDays(20));
        session2.setPreviousSessionDecision("الشهود لم يحضروا");
        // Setting notes finishes the second session; the list then holds two entries in order,
        // 1001 then 1002.
        session2.setNotes("الجلسة القادمة لسماع الشهود");
        
        sessions.add(session2);
        
        return sessions;
    }

    /**
     * Create a sample session
     */
    private static JudicialSession createSampleSession(int sessionId, int lawsuitId) {
        JudicialSession session = new JudicialSession();
        // Only the id and lawsuit id come from the parameters. Every other field, including both
        // dates, is the same on every call.
        session.setId(sessionId);
        session.setLawsuitId(lawsuitId);
        // The session is set to D-10 and the next session to D+15, recomputed from LocalDate.now()
        // on each call.
        session.setDate(LocalDate.now().minusDays(10));
        session.setRoleNumber("R12345");
        session.setDecision("قيد النظر");
        session.setType("نظر دعوى");
        session.setJudge("القاضي أحمد محمد");
        session.setExecutor("المحامي سعيد عبد الرحمن");
        session.setSessionSecretary("محمد علي");
        session.setNextSessionDate(LocalDate.now().plusDays(15));
        session.setPreviousSessionDecision("تأجيل للنظر");
        session.setNotes("القضية تتطلب مزيد من الوثائق");
        
        return session;
    }

    /**
     * Create a sample lawsuit
     */
    private static Lawsuit createSampleLawsuit(int id) {
        Lawsuit lawsuit = new Lawsuit();
        lawsuit.setId(id);
        // Fields derived from the id are prefixed strings. For id 2001 the case number is
        // "12342001", the appeal number "AN2001" and the cassation number "CN2001".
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
        // The registration date is three calendar months before the current date.
        lawsuit.setCaseRegistrationDate(LocalDate.now().minusMonths(3));
        lawsuit.setAutomaticCaseNumber("ACN" + id);
        lawsuit.setCaseCode("CC" + id);
        lawsuit.setPreviousCircuit("الدائرة الرابعة");
        lawsuit.setFirstDegreeNumber("FDN" + id);
        lawsuit.setAppealNumber("AN" + id);
        lawsuit.setCassationNumber("CN" + id);

        // Sample clients
        Client client1 = new Client();
        // Client ids are fixed at 3001 and 3002 whatever lawsuit id is passed.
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
        // The lawsuit gets a two-element list in insertion order, 3001 then 3002.
        lawsuit.setClients(clients);

        // Sample opposing counsel
        OpposingCounsel opposingCounsel = new OpposingCounsel();
        // A single opposing counsel with a fixed id of 4001 is attached to every lawsuit this
        // method builds.
        opposingCounsel.setId(4001);
        opposingCounsel.setName("المحامي محمد علي");
        opposingCounsel.setFirmName("مكتب محمد علي للمحاماة");
        opposingCounsel.setSpecialization("قانون تجاري");
        opposingCounsel.setPhone("0101234567");
        opposingCounsel.setSecondaryPhone("0119876543");
        opposingCounsel.setEmail("counsel@office.example");
        opposingCounsel.setAddress("شارع التحرير، القاهرة");
        opposingCounsel.setNotes("متخصص في قانون الشركات");
        lawsuit.setOpposingCounsel(opposingCounsel);

        // Each call returns a new Lawsuit together with new client and counsel objects.
        return lawsuit;
    }
}
