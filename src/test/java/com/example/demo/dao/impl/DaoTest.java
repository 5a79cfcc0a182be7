/*
 * Each DAO implementation is called directly on the database that Probe.db prepares. One client
 * and one lawsuit, made once in the BeforeAll hook, are the parent of every record the tests add,
 * so all tests share that lawsuit's rows. Each test writes through a DAO and reads back through it
 * or another. Between steps it checks side effects: CounterService counts, expense rows posted on
 * completion, and rows removed along with a deleted stage. The last tests check how pipe-joined
 * role strings for clients and litigants are stored and read back.
 */
package com.example.demo.dao.impl;

import com.example.demo.Probe;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Attachment;
import com.example.demo.model.Client;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.Expert;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LitigationStage;
import com.example.demo.model.Litigant;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.StageType;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.utilities.CounterService;
import com.example.demo.utilities.DatabaseManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The DAO implementations the jobs rest on, against the real schema: add, read back, update and
 * delete, plus the error paths callers check (missing row gives null, a foreign key refusal
 * leaves nothing behind, a rolled back transaction leaves no row).
 */
class DaoTest {

    /**
     * A fixed day used for due, report and period dates. A period query from DAY to DAY must
     * therefore include records dated on it.
     */
    private static final LocalDate DAY = LocalDate.of(2031, 5, 12);
    /**
     * Static fields set once in database(). The tests later use client.getId(), which relies on
     * addClient writing the new id into the object.
     */
    private static Client client;
    private static int lawsuitId;

    @BeforeAll
    static void database() throws Exception {
        Probe.db();
        client = new Client();
        // The nanoTime suffix keeps names and case numbers distinct from rows left by earlier runs
        // on the same database.
        client.setName("موكل " + System.nanoTime());
        new ClientDAOImpl().addClient(client);
        Lawsuit lawsuit = new Lawsuit();
        lawsuit.setClient(client);
        lawsuit.setCaseNumber("DAO-" + System.nanoTime());
        // Every test's records use this id as their lawsuit.
        lawsuitId = new LawsuitDAOImpl().addLawsuit(lawsuit);
    }

    /**
     * Adds an APPEAL stage with case number 55 of year 2031 and the given status to the shared
     * lawsuit, and returns its id.
     */
    private static int stage(String status) throws SQLException {
        LitigationStage stage = new LitigationStage();
        stage.setLawsuitId(lawsuitId);
        stage.setStageType(StageType.APPEAL);
        stage.setCaseNumber("55");
        stage.setCaseYear(2031);
        stage.setStatus(status);
        return new LitigationStageDAOImpl().addLitigationStage(stage);
    }

    @Test
    void administrativeTaskAddReadUpdateDelete() throws Exception {
        TaskDAOImpl dao = new TaskDAOImpl();
        // A snapshot before the add, so the counter is checked relative to earlier rows rather
        // than as an absolute value.
        int counted = CounterService.getCounters().administrativeTaskCount;
        AdministrativeTask task = new AdministrativeTask();
        task.setLawsuitId(lawsuitId);
        task.setClientId(client.getId());
        task.setTitle("تقديم مذكرة");
        task.setDueDate(DAY);
        task.setStatus("جديد");
        task.setExpenses(150);
        int id = dao.addAdministrativeTask(task);

        AdministrativeTask read = dao.getAdministrativeTaskById(id);
        assertEquals("تقديم مذكرة", read.getTitle());
        assertEquals(DAY, read.getDueDate());
        assertEquals(client.getId(), read.getClientId());
        // A task saved without a stage reads back 0. An attachment given stage 0 reads back null
        // (see below).
        assertEquals(0, read.getStageId());
        assertEquals(counted + 1, CounterService.getCounters().administrativeTaskCount);
        assertTrue(dao.getAdministrativeTasksByLawsuitId(lawsuitId).stream().anyMatch(t -> t.getId() == id));

        // Completing the task posts its expenses to the lawsuit once, however often it is saved.
        read.setTitle("مذكرة ختامية");
        read.setStatus("مكتمل");
        dao.updateAdministrativeTask(read);
        // The second save of an already completed task must not post its expenses again; the count
        // below stays at 1.
        dao.updateAdministrativeTask(read);
        AdministrativeTask updated = dao.getAdministrativeTaskById(id);
        assertEquals("مذكرة ختامية", updated.getTitle());
        assertEquals("مكتمل", updated.getStatus());
        assertEquals(lawsuitId, updated.getLawsuitId());
        assertEquals(1, Probe.count("SELECT COUNT(*) FROM lawsuit_expenses WHERE task_id = ? AND amount = 150", id));

        dao.deleteAdministrativeTask(id);
        assertNull(dao.getAdministrativeTaskById(id));
        // Deleting the task brings the counter back to its value before the add.
        assertEquals(counted, CounterService.getCounters().administrativeTaskCount);
    }

    @Test
    void litigationStageAddReadUpdateDelete() throws Exception {
        LitigationStageDAOImpl dao = new LitigationStageDAOImpl();
        int id = stage("جارية");

        LitigationStage read = dao.getLitigationStageById(id);
        assertEquals("55", read.getCaseNumber());
        assertEquals(2031, read.getCaseYear());
        assertEquals(StageType.APPEAL, read.getStageType());
        // With the status set by stage(), this is the lawsuit's active stage. After the status
        // changes below, no active stage is found.
        assertEquals(id, dao.getActiveLitigationStage(lawsuitId).getId());

        read.setStatus("منتهية");
        read.setCourtName("محكمة الاستئناف");
        dao.updateLitigationStage(read);
        assertEquals("محكمة الاستئناف", dao.getLitigationStageById(id).getCourtName());
        assertNull(dao.getActiveLitigationStage(lawsuitId));

        // A soft delete hides the stage from the lawsuit's list. Adding a task that points to it
        // still succeeds, so the row remains for the foreign key.
        dao.softDeleteLitigationStage(id);
        assertTrue(dao.getLitigationStagesByLawsuitId(lawsuitId).stream().noneMatch(s -> s.getId() == id));

        // A hard delete takes the stage's records with it.
        AdministrativeTask task = new AdministrativeTask();
        task.setLawsuitId(lawsuitId);
        task.setStageId(id);
        task.setTitle("مهمة الدرجة");
        int taskId = new TaskDAOImpl().addAdministrativeTask(task);
        assertEquals(taskId, dao.getAdministrativeTasksByStageId(id).get(0).getId());
        // The hard delete removes the stage and also the task attached to it, as the two null
        // reads show.
        dao.deleteLitigationStage(id);
        assertNull(dao.getLitigationStageById(id));
        assertNull(new TaskDAOImpl().getAdministrativeTaskById(taskId));
    }

    @Test
    void attachmentAddReadUpdateDelete() throws Exception {
        AttachmentDAOImpl dao = new AttachmentDAOImpl();
        // Entity type TASK with entity id 987654 is where getAttachmentsByEntity looks. The rows
        // are found by id below, because other rows may share that pair.
        Attachment attachment = new Attachment("عقد.pdf", "/tmp/عقد.pdf", 2048, "TASK", 987654);
        attachment.setLawsuitId(lawsuitId);
        attachment.setStageId(0);
        attachment.setUploadDate(LocalDateTime.of(2031, 5, 12, 10, 30));
        int id = dao.addAttachment(attachment);

        Attachment read = dao.getAttachmentsByEntity("TASK", 987654).stream()
                .filter(a -> a.getId() == id).findFirst().orElseThrow();
        assertEquals("/tmp/عقد.pdf", read.getFilePath());
        assertEquals(2048, read.getFileSize());
        // The upload date must come back unchanged, down to the minute.
        assertEquals(LocalDateTime.of(2031, 5, 12, 10, 30), read.getUploadDate());
        assertEquals(lawsuitId, read.getLawsuitId());
        // A stage id of 0 given above is read back as null.
        assertNull(read.getStageId());

        read.setFileName("عقد موقع.pdf");
        dao.updateAttachment(read);
        assertEquals("عقد موقع.pdf", dao.getAttachmentById(id).getFileName());

        dao.deleteAttachment(id);
        assertTrue(dao.getAttachmentsByEntity("TASK", 987654).stream().noneMatch(a -> a.getId() == id));
    }

    @Test
    void miscellaneousRecordsAddReadUpdateDelete() throws Exception {
        MiscellaneousDAOImpl dao = new MiscellaneousDAOImpl();

        Expert expert = new Expert(lawsuitId, "خبير حسابي", "محاسبة", "0100");
        expert.setReportDueDate(DAY);
        int expertId = dao.addExpert(expert);
        Expert readExpert = dao.getExpertById(expertId);
        assertEquals(DAY, readExpert.getReportDueDate());
        readExpert.setReportStatus("مودع");
        dao.updateExpert(readExpert);
        assertEquals("مودع", dao.getExpertById(expertId).getReportStatus());
        // The lawsuit id passed first to the Expert constructor is read back through getCaseId.
        assertEquals(lawsuitId, dao.getExpertById(expertId).getCaseId());

        PoliceReport report = new PoliceReport("1234", DAY, "قسم أول", lawsuitId);
        report.setIncidentDateTime(LocalDateTime.of(2031, 5, 10, 22, 15));
        int reportId = dao.addPoliceReport(report);
        PoliceReport readReport = dao.getPoliceReportById(reportId);
        assertEquals("1234", readReport.getReportNumber());
        assertEquals(LocalDateTime.of(2031, 5, 10, 22, 15), readReport.getIncidentDateTime());
        readReport.setOfficerName("النقيب");
        dao.updatePoliceReport(readReport);
        assertEquals("النقيب", dao.getPoliceReportById(reportId).getOfficerName());

        ProsecutionInvestigation investigation = new ProsecutionInvestigation();
        investigation.setCaseId(lawsuitId);
        investigation.setProsecutionLocalNumber("77");
        investigation.setInvestigationDate(DAY);
        int investigationId = dao.addProsecutionInvestigation(investigation);
        // Investigation dated DAY; the one-day period DAY to DAY must include it.
        assertTrue(dao.getProsecutionInvestigationsInPeriod(DAY, DAY).stream().anyMatch(i -> i.getId() == investigationId));
        ProsecutionInvestigation readInvestigation = dao.getProsecutionInvestigationById(investigationId);
        readInvestigation.setNextHearingDate(DAY.plusDays(7));
        dao.updateProsecutionInvestigation(readInvestigation);
        assertEquals(DAY.plusDays(7), dao.getProsecutionInvestigationById(investigationId).getNextHearingDate());

        ExecutionProcedure procedure = new ExecutionProcedure();
        procedure.setLawsuitId(lawsuitId);
        procedure.setProcedureType("حجز");
        procedure.setRequestDate(DAY);
        procedure.setStatus("نشط");
        int procedureId = dao.addExecutionProcedure(procedure);
        assertTrue(dao.getExecutionProceduresInPeriod(DAY, DAY).stream().anyMatch(p -> p.getId() == procedureId));
        ExecutionProcedure readProcedure = dao.getExecutionProcedureById(procedureId);
        readProcedure.setStatus("منفذ");
        dao.updateExecutionProcedure(readProcedure);
        assertEquals("منفذ", dao.getExecutionProcedureById(procedureId).getStatus());

        dao.deleteExpert(expertId);
        dao.deletePoliceReport(reportId);
        dao.deleteProsecutionInvestigation(investigationId);
        dao.deleteExecutionProcedure(procedureId);
        // After the four deletes, each lookup by id returns null rather than throwing.
        assertNull(dao.getExpertById(expertId));
        assertNull(dao.getPoliceReportById(reportId));
        assertNull(dao.getProsecutionInvestigationById(investigationId));
        assertNull(dao.getExecutionProcedureById(procedureId));
    }

    @Test
    void refusedAndRolledBackWritesLeaveNothing() throws Exception {
        MiscellaneousDAOImpl dao = new MiscellaneousDAOImpl();
        // Counters taken before the refused writes and the rolled back ones, compared field by
        // field at the end.
        CounterService.Counters before = CounterService.getCounters();

        // A record for a lawsuit that does not exist is refused, and the counter does not move.
        assertThrows(SQLException.class, () -> dao.addExpert(new Expert(Integer.MAX_VALUE, "خبير", "هندسة", "0")));
        AdministrativeTask orphan = new AdministrativeTask();
        orphan.setLawsuitId(lawsuitId);
        // No stage has id Integer.MAX_VALUE, so the foreign key refuses the task.
        orphan.setStageId(Integer.MAX_VALUE);
        orphan.setTitle("مهمة بلا درجة");
        assertThrows(SQLException.class, () -> new TaskDAOImpl().addAdministrativeTask(orphan));

        // As LawsuitBuilder saves: one transaction over several DAOs, rolled back on failure.
        DatabaseManager.beginTransaction();
        int stageId;
        int expertId;
        int reportId;
        try {
            stageId = stage("جارية");
            expertId = dao.addExpert(new Expert(lawsuitId, "خبير مؤقت", "طب", "0"));
            reportId = dao.addPoliceReport(new PoliceReport("99", DAY, "قسم", lawsuitId));
        } finally {
            // Rolls back in finally, so the transaction is ended even when an add throws. The
            // exception then propagates and the checks below are not reached.
            DatabaseManager.rollbackTransaction();
        }
        // Ids from inside the rolled back transaction now find nothing.
        assertNull(new LitigationStageDAOImpl().getLitigationStageById(stageId));
        assertNull(dao.getExpertById(expertId));
        assertNull(dao.getPoliceReportById(reportId));
        CounterService.Counters after = CounterService.getCounters();
        // The counters match the earlier snapshot, so neither the refused writes nor the rolled
        // back ones changed them.
        assertEquals(before.expertCount, after.expertCount);
        assertEquals(before.policeReportCount, after.policeReportCount);
        assertEquals(before.administrativeTaskCount, after.administrativeTaskCount);
    }

    @Test
    void lawsuitIsAddedWithItsChildrenOrNotAtAll() throws Exception {
        // Outside any transaction: the lawsuit comes with its session and police report.
        Lawsuit lawsuit = new Lawsuit();
        lawsuit.setClient(client);
        JudicialSession session = new JudicialSession();
        session.setDate(DAY);
        lawsuit.setSessions(List.of(session));
        // The report carries case id 0. It is counted below under the new lawsuit's id, so
        // addLawsuit links it to the lawsuit.
        lawsuit.setPoliceReports(List.of(new PoliceReport("31", DAY, "قسم", 0)));
        int id = new LawsuitDAOImpl().addLawsuit(lawsuit);
        // One session row and one report row were created along with the lawsuit.
        assertEquals(1, Probe.count("SELECT COUNT(*) FROM judicial_sessions WHERE lawsuit_id = ?", id));
        assertEquals(1, Probe.count("SELECT COUNT(*) FROM police_reports WHERE case_id = ?", id));

        // A refused child takes the lawsuit and the children before it back with it.
        String caseNumber = "DAO-" + System.nanoTime();
        lawsuit = new Lawsuit();
        lawsuit.setClient(client);
        lawsuit.setCaseNumber(caseNumber);
        // The report number equals the unique case number, so its row can be counted below without
        // knowing its id.
        lawsuit.setPoliceReports(List.of(new PoliceReport(caseNumber, DAY, "قسم", 0)));
        AdministrativeTask orphan = new AdministrativeTask();
        // The task's stage does not exist, so this child is refused after the lawsuit and the
        // report have been written.
        orphan.setStageId(Integer.MAX_VALUE);
        orphan.setTitle("مهمة بلا درجة");
        lawsuit.setAdministrativeTasks(List.of(orphan));
        // An effectively final copy for the lambda, because lawsuit is reassigned above.
        Lawsuit refused = lawsuit;
        assertThrows(SQLException.class, () -> new LawsuitDAOImpl().addLawsuit(refused));
        // Neither the lawsuit nor the report written before the refused task may remain.
        assertEquals(0, Probe.count("SELECT COUNT(*) FROM lawsuits WHERE case_number = ?", caseNumber));
        assertEquals(0, Probe.count("SELECT COUNT(*) FROM police_reports WHERE report_number = ?", caseNumber));
    }

    @Test
    void lawsuitReadsClientAndLitigantRoles() throws Exception {
        LawsuitDAOImpl lawsuits = new LawsuitDAOImpl();
        // A three-part role string is saved for the client. The read below returns only the first
        // part as the client's role.
        lawsuits.saveClientRoles(lawsuitId, Map.of(client.getId(), "مدعي|مستأنف|غير محدد"));
        Litigant litigant = new Litigant();
        litigant.setName("خصم " + System.nanoTime());
        LitigantDAOImpl litigants = new LitigantDAOImpl();
        litigants.addLitigant(litigant);
        litigants.saveLitigantRoles(lawsuitId, Map.of(litigant.getId(), "مدعى عليه"));

        Map<Client, String> clientRoles = lawsuits.getClientsWithRolesByLawsuitId(lawsuitId);
        assertEquals(1, clientRoles.size());
        // Id and role are joined so one assertion checks both for the single entry.
        clientRoles.forEach((c, role) -> assertEquals(client.getId() + " مدعي", c.getId() + " " + role));
        Map<Litigant, String> litigantRoles = lawsuits.getLitigantsWithRolesByLawsuitId(lawsuitId);
        assertEquals(1, litigantRoles.size());
        litigantRoles.forEach((l, role) -> assertEquals(litigant.getId() + " مدعى عليه", l.getId() + " " + role));
    }

    @Test
    void fivePartClientRolesWithAnEmptyCassationRoleKeepTheirPlaces() throws Exception {
        // As the wizard joins them when the cassation field is left empty.
        LawsuitDAOImpl lawsuits = new LawsuitDAOImpl();
        // Five parts with an empty last one. The primary role read back is the second part and the
        // appeal role the third, so the trailing empty part must not shift the parts before it.
        lawsuits.saveClientRoles(lawsuitId, Map.of(client.getId(), "مدعي|مدعى عليه|مستأنف|غير محدد|"));
        Lawsuit read = new Lawsuit();
        read.setClientRoles(lawsuits.loadClientRoles(lawsuitId));
        assertEquals("مدعى عليه", read.getClientPrimaryRole(client.getId()));
        assertEquals("مستأنف", read.getClientAppealRole(client.getId()));
    }

    @Test
    void refusedLitigantRolesReachTheCaller() throws Exception {
        // The litigant is created first so its id exists. The only missing key in the roles call
        // below is the lawsuit.
        Litigant litigant = new Litigant();
        litigant.setName("خصم " + System.nanoTime());
        LitigantDAOImpl litigants = new LitigantDAOImpl();
        litigants.addLitigant(litigant);
        // Roles for a lawsuit that does not exist are refused, and the caller hears of it.
        assertThrows(SQLException.class, () -> litigants.saveLitigantRoles(Integer.MAX_VALUE, Map.of(litigant.getId(), "مدعى عليه")));
    }
}
