/*
 * Implements MiscellaneousDAO over plain JDBC for six record kinds, each with add, update, delete,
 * a by-id read and list reads, all built on the static package helpers at the bottom. query opens
 * a connection, binds parameters by position with setObject and maps each row. write runs one
 * statement in a transaction; when a Counter is given and a row changed, it adjusts that counter
 * on the same connection before commit. Dates go to the database as ISO text through text, and
 * timestamps as epoch millis through millis. Inserts write the new key back onto the passed
 * object.
 */
package com.example.demo.dao.impl;

import com.example.demo.dao.MiscellaneousDAO;
import com.example.demo.dao.mapper.EntityMapper;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.Expert;
import com.example.demo.model.OpposingCounsel;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.PowerOfAttorney;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.utilities.CounterService;
import com.example.demo.utilities.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * تنفيذ MiscellaneousDAO باستخدام JDBC: الخبراء، محاضر الشرطة، تحقيقات النيابة، إجراءات التنفيذ،
 * التوكيلات ومحامو الخصوم.
 *
 * An id of 0 means "none": on insert it is stored as NULL; on update the owner and stage links
 * (case/lawsuit/client/stage id) are left as stored when the object carries 0, because several
 * edit forms build a fresh object without them.
 */
public class MiscellaneousDAOImpl implements MiscellaneousDAO {
    private static final Logger logger = LoggerFactory.getLogger(MiscellaneousDAOImpl.class);

    public MiscellaneousDAOImpl() {
    }

    // ---------------- Experts ----------------

    @Override
    public int addExpert(Expert e) throws SQLException {
        String sql = "INSERT INTO experts (case_id, stage_id, name, phone_number, address, specialization, "
                + "appointment_decision_number, appointment_date, issuing_authority, assigned_task_description, "
                + "task_receipt_date, first_meeting_date, report_due_date, report_submission_date, report_status, "
                + "estimated_fees, paid_fees, payment_date, payment_receipt_number, final_report_path, notes, created_date) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // CounterService::adjustExpertCount is the Counter, with delta 1, so the expert count
        // rises in the same transaction as the insert and only when a row was written. case_id is
        // passed as given, while a stage id of 0 or null goes in as NULL.
        int id = write(sql, true, CounterService::adjustExpertCount, 1,
                e.getCaseId(), nullIfZero(e.getStageId()), e.getName(), e.getPhoneNumber(), e.getAddress(),
                e.getSpecialization(), e.getAppointmentDecisionNumber(), text(e.getAppointmentDate()),
                e.getIssuingAuthority(), e.getAssignedTaskDescription(), text(e.getTaskReceiptDate()),
                text(e.getFirstMeetingDate()), text(e.getReportDueDate()), text(e.getReportSubmissionDate()),
                e.getReportStatus(), e.getEstimatedFees(), e.getPaidFees(), text(e.getPaymentDate()),
                e.getPaymentReceiptNumber(), e.getFinalReportPath(), e.getNotes(), System.currentTimeMillis());
        e.setId(id);
        logger.info("Expert added with ID: {}", id);
        return id;
    }

    @Override
    public void updateExpert(Expert e) throws SQLException {
        // COALESCE(?, column) keeps the stored link when the bound value is NULL, which nullIfZero
        // makes from 0 or null. An object with stage id 0 leaves stage_id as stored; one with
        // stage id 7 moves the expert to stage 7. Every other listed column is overwritten, nulls
        // included, and created_date is not touched.
        String sql = "UPDATE experts SET case_id = COALESCE(?, case_id), stage_id = COALESCE(?, stage_id), name = ?, "
                + "phone_number = ?, address = ?, specialization = ?, appointment_decision_number = ?, appointment_date = ?, "
                + "issuing_authority = ?, assigned_task_description = ?, task_receipt_date = ?, first_meeting_date = ?, "
                + "report_due_date = ?, report_submission_date = ?, report_status = ?, estimated_fees = ?, paid_fees = ?, "
                + "payment_date = ?, payment_receipt_number = ?, final_report_path = ?, notes = ? WHERE id = ?";
        write(sql, false, null, 0,
                nullIfZero(e.getCaseId()), nullIfZero(e.getStageId()), e.getName(), e.getPhoneNumber(), e.getAddress(),
                e.getSpecialization(), e.getAppointmentDecisionNumber(), text(e.getAppointmentDate()),
                e.getIssuingAuthority(), e.getAssignedTaskDescription(), text(e.getTaskReceiptDate()),
                text(e.getFirstMeetingDate()), text(e.getReportDueDate()), text(e.getReportSubmissionDate()),
                e.getReportStatus(), e.getEstimatedFees(), e.getPaidFees(), text(e.getPaymentDate()),
                e.getPaymentReceiptNumber(), e.getFinalReportPath(), e.getNotes(), e.getId());
    }

    @Override
    public void deleteExpert(int id) throws SQLException {
        // The count drops by one only when a row was actually deleted; an unknown id changes
        // nothing and returns without error.
        write("DELETE FROM experts WHERE id = ?", false, CounterService::adjustExpertCount, -1, id);
    }

    @Override
    public Expert getExpertById(int id) throws SQLException {
        return first(query("SELECT * FROM experts WHERE id = ?", EntityMapper::mapExpert, id));
    }

    @Override
    public List<Expert> getExpertsByCaseId(int caseId) throws SQLException {
        // Only experts whose case_id matches, in ascending id order; the stage link plays no part.
        return query("SELECT * FROM experts WHERE case_id = ? ORDER BY id", EntityMapper::mapExpert, caseId);
    }

    @Override
    public List<Expert> getAllExperts() throws SQLException {
        return query("SELECT * FROM experts ORDER BY id DESC", EntityMapper::mapExpert);
    }

    // ---------------- Police reports ----------------

    @Override
    public int addPoliceReport(PoliceReport r) throws SQLException {
        String sql = "INSERT INTO police_reports (case_id, stage_id, report_number, report_date, police_station, officer_name, "
                + "incident_datetime, incident_description, notes, document_path, initial_report_number, dispatch_number, "
                + "administrative_number, primary_case_number, created_date) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // report_date is stored as ISO text but incident_datetime as epoch millis in the system
        // zone, so the two date columns of one row use different formats. A missing incident time
        // is passed as null through millis.
        int id = write(sql, true, CounterService::adjustPoliceReportCount, 1,
                r.getCaseId(), nullIfZero(r.getStageId()), r.getReportNumber(), text(r.getReportDate()),
                r.getPoliceStation(), r.getOfficerName(), millis(r.getIncidentDateTime()), r.getIncidentDescription(),
                r.getNotes(), r.getDocumentsPath(), r.getInitialReportNumber(), r.getDispatchNumber(),
                r.getAdministrativeNumber(), r.getPrimaryCaseNumber(), System.currentTimeMillis());
        r.setId(id);
        logger.info("Police report added with ID: {}", id);
        return id;
    }

    @Override
    public void updatePoliceReport(PoliceReport r) throws SQLException {
        String sql = "UPDATE police_reports SET case_id = COALESCE(?, case_id), stage_id = COALESCE(?, stage_id), "
                + "report_number = ?, report_date = ?, police_station = ?, officer_name = ?, incident_datetime = ?, "
                + "incident_description = ?, notes = ?, document_path = ?, initial_report_number = ?, dispatch_number = ?, "
                + "administrative_number = ?, primary_case_number = ? WHERE id = ?";
        write(sql, false, null, 0,
                nullIfZero(r.getCaseId()), nullIfZero(r.getStageId()), r.getReportNumber(), text(r.getReportDate()),
                r.getPoliceStation(), r.getOfficerName(), millis(r.getIncidentDateTime()), r.getIncidentDescription(),
                r.getNotes(), r.getDocumentsPath(), r.getInitialReportNumber(), r.getDispatchNumber(),
                r.getAdministrativeNumber(), r.getPrimaryCaseNumber(), r.getId());
    }

    @Override
    public void deletePoliceReport(int id) throws SQLException {
        // Decrements the police-report counter only on an actual delete, inside the same
        // transaction.
        write("DELETE FROM police_reports WHERE id = ?", false, CounterService::adjustPoliceReportCount, -1, id);
    }

    @Override
    public PoliceReport getPoliceReportById(int id) throws SQLException {
        return first(query("SELECT * FROM police_reports WHERE id = ?", EntityMapper::mapPoliceReport, id));
    }

    @Override
    public List<PoliceReport> getPoliceReportsByCaseId(int caseId) throws SQLException {
        return query("SELECT * FROM police_reports WHERE case_id = ? ORDER BY id", EntityMapper::mapPoliceReport, caseId);
    }

    @Override
    public List<PoliceReport> getAllPoliceReports() throws SQLException {
        return query("SELECT * FROM police_reports ORDER BY id DESC", EntityMapper::mapPoliceReport);
    }

    // ---------------- Prosecution investigations ----------------

    @Override
    public int addProsecutionInvestigation(ProsecutionInvestigation p) throws SQLException {
        String sql = "INSERT INTO prosecution_investigations (case_id, stage_id, police_report_number, prosecution_local_number, "
                + "prosecution_central_number, investigation_date, prosecutor_name, prosecution_office, investigation_type, "
                + "charges, investigation_result, witnesses, evidence, defendant_statement, victim_statement, "
                + "next_hearing_date, investigation_status, notes, document_path, created_date) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // investigation_date and next_hearing_date are stored as ISO text, which the period query
        // compares as strings.
        int id = write(sql, true, CounterService::adjustProsecutionInvestigationCount, 1,
                p.getCaseId(), nullIfZero(p.getStageId()), p.getPoliceReportNumber(), p.getProsecutionLocalNumber(),
                p.getProsecutionCentralNumber(), text(p.getInvestigationDate()), p.getProsecutorName(),
                p.getProsecutionOffice(), p.getInvestigationType(), p.getCharges(), p.getInvestigationResult(),
                p.getWitnesses(), p.getEvidence(), p.getDefendantStatement(), p.getVictimStatement(),
                text(p.getNextHearingDate()), p.getInvestigationStatus(), p.getNotes(), p.getDocumentPath(),
                System.currentTimeMillis());
        p.setId(id);
        logger.info("Prosecution investigation added with ID: {}", id);
        return id;
    }

    @Override
    public void updateProsecutionInvestigation(ProsecutionInvestigation p) throws SQLException {
        String sql = "UPDATE prosecution_investigations SET case_id = COALESCE(?, case_id), stage_id = COALESCE(?, stage_id), "
                + "police_report_number = ?, prosecution_local_number = ?, prosecution_central_number = ?, "
                + "investigation_date = ?, prosecutor_name = ?, prosecution_office = ?, investigation_type = ?, charges = ?, "
                + "investigation_result = ?, witnesses = ?, evidence = ?, defendant_statement = ?, victim_statement = ?, "
                + "next_hearing_date = ?, investigation_status = ?, notes = ?, document_path = ? WHERE id = ?";
        write(sql, false, null, 0,
                nullIfZero(p.getCaseId()), nullIfZero(p.getStageId()), p.getPoliceReportNumber(),
                p.getProsecutionLocalNumber(), p.getProsecutionCentralNumber(), text(p.getInvestigationDate()),
                p.getProsecutorName(), p.getProsecutionOffice(), p.getInvestigationType(), p.getCharges(),
                p.getInvestigationResult(), p.getWitnesses(), p.getEvidence(), p.getDefendantStatement(),
                p.getVictimStatement(), text(p.getNextHearingDate()), p.getInvestigationStatus(), p.getNotes(),
                p.getDocumentPath(), p.getId());
    }

    @Override
    public void deleteProsecutionInvestigation(int id) throws SQLException {
        write("DELETE FROM prosecution_investigations WHERE id = ?", false,
                CounterService::adjustProsecutionInvestigationCount, -1, id);
    }

    @Override
    public ProsecutionInvestigation getProsecutionInvestigationById(int id) throws SQLException {
        return first(query("SELECT * FROM prosecution_investigations WHERE id = ?",
                EntityMapper::mapProsecutionInvestigation, id));
    }

    @Override
    public List<ProsecutionInvestigation> getProsecutionInvestigationsByCaseId(int caseId) throws SQLException {
        // Latest investigation date first; rows sharing a date fall back to the higher id first,
        // so the order stays fixed when dates tie.
        return query("SELECT * FROM prosecution_investigations WHERE case_id = ? ORDER BY investigation_date DESC, id DESC",
                EntityMapper::mapProsecutionInvestigation, caseId);
    }

    @Override
    public List<ProsecutionInvestigation> getAllProsecutionInvestigations() throws SQLException {
        return query("SELECT * FROM prosecution_investigations ORDER BY investigation_date DESC, id DESC",
                EntityMapper::mapProsecutionInvestigation);
    }

    /** Both ends inclusive (ISO text dates, as in CalendarDAOImpl.getUnifiedEvents). */
    @Override
    public List<ProsecutionInvestigation> getProsecutionInvestigationsInPeriod(LocalDate startDate, LocalDate endDate) throws SQLException {
        // BETWEEN on ISO yyyy-MM-dd text works because fixed-width text sorts in date order, and
        // both ends are included. A row with a null investigation_date never matches, and a null
        // start or end binds NULL, so then no row matches.
        return query("SELECT * FROM prosecution_investigations WHERE investigation_date BETWEEN ? AND ? "
                + "ORDER BY investigation_date ASC", EntityMapper::mapProsecutionInvestigation, text(startDate), text(endDate));
    }

    // ---------------- Execution procedures ----------------

    /** A procedure falls in the period when its request or its decision date does (ends inclusive). */
    @Override
    public List<ExecutionProcedure> getExecutionProceduresInPeriod(LocalDate startDate, LocalDate endDate) throws SQLException {
        String s = text(startDate), e = text(endDate);
        // AND binds tighter than OR, so the filter is (request_date in range) OR (decision_date in
        // range), and the parameters go start, end, start, end. A procedure requested before the
        // period but decided inside it is still returned.
        return query("SELECT * FROM execution_procedures WHERE request_date BETWEEN ? AND ? OR decision_date BETWEEN ? AND ? "
                + "ORDER BY request_date ASC", EntityMapper::mapExecutionProcedure, s, e, s, e);
    }

    @Override
    public int addExecutionProcedure(ExecutionProcedure p) throws SQLException {
        String sql = "INSERT INTO execution_procedures (lawsuit_id, stage_id, procedure_type, submission_method, request_date, "
                + "decision_date, status, result_summary, ruling_text, attachments_folder, execution_type, circular_number, "
                + "execution_officer, grace_period_days, request_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // No created_date column is written for procedures. grace_period_days is passed as the
        // object returns it, and a request_id of 0 or null is stored as NULL. The procedure
        // counter moves by +1 with the insert.
        int id = write(sql, true, CounterService::adjustExecutionProcedureCount, 1,
                p.getLawsuitId(), nullIfZero(p.getStageId()), p.getProcedureType(), p.getSubmissionMethod(),
                text(p.getRequestDate()), text(p.getDecisionDate()), p.getStatus(), p.getResultSummary(),
                p.getRulingText(), p.getAttachmentsFolder(), p.getExecutionType(), p.getCircularNumber(),
                p.getExecutionOfficer(), p.getGracePeriodDays(), nullIfZero(p.getRequestId()));
        p.setId(id);
        logger.info("Execution procedure added with ID: {}", id);
        return id;
    }

    @Override
    public void updateExecutionProcedure(ExecutionProcedure p) throws SQLException {
        // Only lawsuit_id and stage_id use COALESCE. request_id is assigned directly, so saving a
        // procedure whose request id is 0 clears that link to NULL.
        String sql = "UPDATE execution_procedures SET lawsuit_id = COALESCE(?, lawsuit_id), stage_id = COALESCE(?, stage_id), "
                + "procedure_type = ?, submission_method = ?, request_date = ?, decision_date = ?, status = ?, "
                + "result_summary = ?, ruling_text = ?, attachments_folder = ?, execution_type = ?, circular_number = ?, "
                + "execution_officer = ?, grace_period_days = ?, request_id = ? WHERE id = ?";
        write(sql, false, null, 0,
                nullIfZero(p.getLawsuitId()), nullIfZero(p.getStageId()), p.getProcedureType(), p.getSubmissionMethod(),
                text(p.getRequestDate()), text(p.getDecisionDate()), p.getStatus(), p.getResultSummary(),
                p.getRulingText(), p.getAttachmentsFolder(), p.getExecutionType(), p.getCircularNumber(),
                p.getExecutionOfficer(), p.getGracePeriodDays(), nullIfZero(p.getRequestId()), p.getId());
    }

    @Override
    public void deleteExecutionProcedure(int id) throws SQLException {
        write("DELETE FROM execution_procedures WHERE id = ?", false,
                CounterService::adjustExecutionProcedureCount, -1, id);
    }

    @Override
    public ExecutionProcedure getExecutionProcedureById(int id) throws SQLException {
        return first(query("SELECT * FROM execution_procedures WHERE id = ?", EntityMapper::mapExecutionProcedure, id));
    }

    @Override
    public List<ExecutionProcedure> getExecutionProceduresByLawsuitId(int lawsuitId) throws SQLException {
        return query("SELECT * FROM execution_procedures WHERE lawsuit_id = ? ORDER BY request_date DESC, id DESC",
                EntityMapper::mapExecutionProcedure, lawsuitId);
    }

    @Override
    public List<ExecutionProcedure> getAllExecutionProcedures() throws SQLException {
        return query("SELECT * FROM execution_procedures ORDER BY request_date DESC, id DESC",
                EntityMapper::mapExecutionProcedure);
    }

    // ---------------- Powers of attorney ----------------

    @Override
    public int addPowerOfAttorney(PowerOfAttorney poa) throws SQLException {
        // created_date and updated_date take the same timestamp, so a new power of attorney starts
        // with equal values. client_id is bound as given, lawyer_id through nullIfZero.
        String sql = "INSERT INTO power_of_attorney (poa_number, poa_office_number, client_id, lawyer_id, lawyer_name, "
                + "issue_date, expiry_date, poa_type, issuing_authority, status, document_path, created_date, updated_date) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        long now = System.currentTimeMillis();
        int id = write(sql, true, null, 0,
                poa.getPoaNumber(), poa.getPoaOfficeNumber(), poa.getClientId(), nullIfZero(poa.getLawyerId()),
                poa.getLawyerName(), text(poa.getIssueDate()), text(poa.getExpiryDate()), poa.getPoaType(),
                poa.getIssuingAuthority(), poa.getStatus(), poa.getDocumentPath(), now, now);
        poa.setId(id);
        logger.info("Power of attorney added with ID: {}", id);
        return id;
    }

    @Override
    public void updatePowerOfAttorney(PowerOfAttorney poa) throws SQLException {
        // client_id uses COALESCE but lawyer_id is assigned directly, so an edit whose object has
        // lawyer id 0 keeps the client yet sets lawyer_id to NULL. updated_date is refreshed on
        // every call; created_date never is.
        String sql = "UPDATE power_of_attorney SET poa_number = ?, poa_office_number = ?, client_id = COALESCE(?, client_id), "
                + "lawyer_id = ?, lawyer_name = ?, issue_date = ?, expiry_date = ?, poa_type = ?, issuing_authority = ?, "
                + "status = ?, document_path = ?, updated_date = ? WHERE id = ?";
        write(sql, false, null, 0,
                poa.getPoaNumber(), poa.getPoaOfficeNumber(), nullIfZero(poa.getClientId()), nullIfZero(poa.getLawyerId()),
                poa.getLawyerName(), text(poa.getIssueDate()), text(poa.getExpiryDate()), poa.getPoaType(),
                poa.getIssuingAuthority(), poa.getStatus(), poa.getDocumentPath(), System.currentTimeMillis(), poa.getId());
    }

    @Override
    public void deletePowerOfAttorney(int id) throws SQLException {
        // lawsuits and litigation_stages pointing at it get NULL (ON DELETE SET NULL).
        write("DELETE FROM power_of_attorney WHERE id = ?", false, null, 0, id);
    }

    @Override
    public PowerOfAttorney getPowerOfAttorneyById(int id) throws SQLException {
        return first(query("SELECT * FROM power_of_attorney WHERE id = ?", EntityMapper::mapPowerOfAttorney, id));
    }

    @Override
    public PowerOfAttorney getPowerOfAttorneyByLawsuitId(int lawsuitId) throws SQLException {
        // The lawsuit points at the power of attorney, not the reverse. Null comes back when the
        // lawsuit has no power_of_attorney_id or does not exist.
        return first(query("SELECT p.* FROM power_of_attorney p JOIN lawsuits l ON l.power_of_attorney_id = p.id WHERE l.id = ?",
                EntityMapper::mapPowerOfAttorney, lawsuitId));
    }

    @Override
    public List<PowerOfAttorney> getPowerOfAttorneysByClientId(int clientId) throws SQLException {
        return query("SELECT * FROM power_of_attorney WHERE client_id = ? ORDER BY id DESC",
                EntityMapper::mapPowerOfAttorney, clientId);
    }

    @Override
    public List<PowerOfAttorney> getAllPowerOfAttorneys() throws SQLException {
        return query("SELECT * FROM power_of_attorney ORDER BY id DESC", EntityMapper::mapPowerOfAttorney);
    }

    @Override
    public boolean checkPoaNumberExists(String number) throws SQLException {
        // Exact match on poa_number. Only the existence of a row matters, so the mapper just reads
        // the id and LIMIT 1 caps the list at one element. A null number binds NULL, which = never
        // matches, so the result is false.
        return !query("SELECT id FROM power_of_attorney WHERE poa_number = ? LIMIT 1", rs -> rs.getInt(1), number).isEmpty();
    }

    // ---------------- Opposing counsel ----------------

    @Override
    public void addOpposingCounsel(OpposingCounsel c) throws SQLException {
        String sql = "INSERT INTO opposing_counsel (lawsuit_id, stage_id, name, phone, secondary_phone, email, address, "
                + "specialization, firm_name, created_date) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // A creation time already on the object is kept, converted to epoch millis; only a missing
        // one becomes the current time.
        long created = c.getCreatedDate() != null ? millis(c.getCreatedDate()) : System.currentTimeMillis();
        int id = write(sql, true, null, 0,
                nullIfZero(c.getLawsuitId()), nullIfZero(c.getStageId()), c.getName(), c.getPhone(), c.getSecondaryPhone(),
                c.getEmail(), c.getAddress(), c.getSpecialization(), c.getFirmName(), created);
        c.setId(id);
        logger.info("Opposing counsel added with ID: {}", id);
    }

    @Override
    public void updateOpposingCounsel(OpposingCounsel c) throws SQLException {
        String sql = "UPDATE opposing_counsel SET lawsuit_id = COALESCE(?, lawsuit_id), stage_id = COALESCE(?, stage_id), "
                + "name = ?, phone = ?, secondary_phone = ?, email = ?, address = ?, specialization = ?, firm_name = ? WHERE id = ?";
        // Only contact fields and the two links are written; created_date keeps its stored value.
        write(sql, false, null, 0,
                nullIfZero(c.getLawsuitId()), nullIfZero(c.getStageId()), c.getName(), c.getPhone(), c.getSecondaryPhone(),
                c.getEmail(), c.getAddress(), c.getSpecialization(), c.getFirmName(), c.getId());
    }

    /**
     * Upsert: a counsel with an id is updated; otherwise the lawsuit's existing counsel (lawsuit_id
     * is UNIQUE) is updated in place; otherwise a new row is added. The object gets the row id.
     */
    @Override
    public void saveOpposingCounsel(OpposingCounsel c) throws SQLException {
        // Example: a counsel with id 0 and lawsuit 12, where lawsuit 12 already has counsel row 5,
        // gets id 5 and is updated in place; with no such row it is inserted. A counsel with id 0
        // and lawsuit id 0 skips the lookup and is inserted.
        if (c.getId() <= 0 && c.getLawsuitId() > 0) {
            OpposingCounsel existing = getOpposingCounselByLawsuitId(c.getLawsuitId());
            if (existing != null) {
                c.setId(existing.getId());
            }
        }
        if (c.getId() > 0) {
            updateOpposingCounsel(c);
        } else {
            addOpposingCounsel(c);
        }
    }

    @Override
    public OpposingCounsel getOpposingCounselById(int id) throws SQLException {
        return first(query("SELECT * FROM opposing_counsel WHERE id = ?", EntityMapper::mapOpposingCounsel, id));
    }

    @Override
    public OpposingCounsel getOpposingCounselByLawsuitId(int lawsuitId) throws SQLException {
        return first(query("SELECT * FROM opposing_counsel WHERE lawsuit_id = ?", EntityMapper::mapOpposingCounsel, lawsuitId));
    }

    @Override
    public List<OpposingCounsel> getOpposingCounselByClientId(int clientId) throws SQLException {
        // The inner join reaches the client through the lawsuit, so counsel rows with no
        // lawsuit_id are left out; results sort by name ascending.
        return query("SELECT oc.* FROM opposing_counsel oc JOIN lawsuits l ON oc.lawsuit_id = l.id WHERE l.client_id = ? "
                + "ORDER BY oc.name", EntityMapper::mapOpposingCounsel, clientId);
    }

    @Override
    public List<OpposingCounsel> getAllOpposingCounsel() throws SQLException {
        return query("SELECT * FROM opposing_counsel ORDER BY name", EntityMapper::mapOpposingCounsel);
    }

    @Override
    public List<Integer> getLawsuitIdsByCounselName(String counselName) throws SQLException {
        // Exact name match. The IS NOT NULL filter matters because rs.getInt returns 0 for an SQL
        // NULL, which would otherwise show up as lawsuit id 0.
        return query("SELECT lawsuit_id FROM opposing_counsel WHERE name = ? AND lawsuit_id IS NOT NULL",
                rs -> rs.getInt(1), counselName);
    }

    @Override
    public void deleteOpposingCounsel(int id) throws SQLException {
        write("DELETE FROM opposing_counsel WHERE id = ?", false, null, 0, id);
    }

    // ---------------- helpers (also used by TaskDAOImpl, AttachmentDAOImpl and LitigationStageDAOImpl) ----------------

    @FunctionalInterface
    interface RowMapper<T> {
        /**
         * Called once per row while the cursor is on it; a mapper reads that row's columns and
         * must not move the cursor, since query drives next().
         */
        T map(ResultSet rs) throws SQLException;
    }

    @FunctionalInterface
    interface Counter {
        /**
         * Receives the write's own connection, so the adjustment joins the same uncommitted
         * transaction and rolls back with it if anything fails. In this class delta is +1 on
         * insert and -1 on delete.
         */
        void adjust(int delta, Connection conn) throws SQLException;
    }

    /**
     * Returns null for an empty list, otherwise element 0; any later rows are dropped.
     */
    static <T> T first(List<T> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Each call opens and closes its own connection, statement and result set. Parameters are
     * bound positionally in the order given, so their order must match the placeholders. An empty
     * result gives an empty list, never null.
     */
    static <T> List<T> query(String sql, RowMapper<T> mapper, Object... params) throws SQLException {
        List<T> list = new ArrayList<>();
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(mapper.map(rs));
                }
            }
        }
        return list;
    }

    /**
     * Runs one INSERT/UPDATE/DELETE; when a row changed and a counter is given, the counter moves
     * by delta in the same transaction. Returns the generated key when asked, else the row count.
     */
    static int write(String sql, boolean returnKey, Counter counter, int delta, Object... params) throws SQLException {
        try (Connection conn = DatabaseManager.getConnection()) {
            // Autocommit is switched off so the statement and any counter change commit or roll
            // back together; the finally block turns it back on before the connection is closed.
            conn.setAutoCommit(false);
            try (PreparedStatement ps = returnKey ? conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)
                                                  : conn.prepareStatement(sql)) {
                bind(ps, params);
                // Example: inserting one expert gives rows 1, so with returnKey the result becomes
                // the key, say 42, and the counter moves by delta. An update or delete that
                // matches nothing gives rows 0: no key is read, the counter is left alone and 0 is
                // returned. If the driver yields no key row, the result is 0.
                int rows = ps.executeUpdate();
                int result = rows;
                if (returnKey && rows > 0) {
                    try (ResultSet rs = ps.getGeneratedKeys()) {
                        result = rs.next() ? rs.getInt(1) : 0;
                    }
                }
                if (counter != null && rows > 0) {
                    counter.adjust(delta, conn);
                }
                conn.commit();
                return result;
            } catch (SQLException e) {
                // Any SQLException from binding, executing, key reading or the counter undoes the
                // whole statement and is then rethrown unchanged.
                conn.rollback();
                throw e;
            } finally {
                conn.setAutoCommit(true);
            }
        }
    }

    private static void bind(PreparedStatement ps, Object... params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            // JDBC parameter indexes start at 1, hence i + 1; setObject picks the SQL type from
            // each value's Java type.
            ps.setObject(i + 1, params[i]);
        }
    }

    static Integer nullIfZero(Integer id) {
        // Examples: null, 0 and -3 become null, while 15 stays 15. A null result lets COALESCE in
        // the update statements keep the stored value.
        return id != null && id > 0 ? id : null;
    }

    /** Dates are stored as ISO yyyy-MM-dd text. */
    static String text(LocalDate date) {
        // LocalDate.toString gives ISO yyyy-MM-dd, whose fixed-width text sorts in date order; the
        // BETWEEN and ORDER BY clauses on these columns depend on that.
        return date != null ? date.toString() : null;
    }

    /** Timestamps (incident_datetime, created_date) are epoch milliseconds. */
    static Long millis(LocalDateTime dateTime) {
        // The local date-time is read in the system default zone, so the stored millis, and how
        // they read back, depend on the machine's zone setting.
        return dateTime != null ? dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() : null;
    }
}
