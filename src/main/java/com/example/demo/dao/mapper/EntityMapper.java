/*
 * Converts the current row of a JDBC ResultSet into the application's model objects, one static
 * mapper per entity, and adds small helpers for parsing and binding dates and times. No mapper
 * moves the cursor: the caller positions it and calls the mapper once per row. Dates are stored in
 * two ways: epoch-millisecond numbers, converted with the JVM's default zone, and ISO text parsed
 * with LocalDate.parse. Columns that only some queries select are read inside try blocks that
 * catch SQLException, so one mapper can serve several select lists. mapLawsuit can also query the
 * database again to load a power of attorney, and mapLawsuitWithClient builds on mapLawsuit.
 */
package com.example.demo.dao.mapper;

import com.example.demo.dao.impl.MiscellaneousDAOImpl;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.ArchiveReason;
import com.example.demo.model.Attachment;
import com.example.demo.model.Client;
import com.example.demo.model.Company;
import com.example.demo.model.CompanyFeeItem;
import com.example.demo.model.CompanyPayment;
import com.example.demo.model.ExecutionFile;
import com.example.demo.model.ExecutionFileStatus;
import com.example.demo.model.ExecutionPayment;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.Expense;
import com.example.demo.model.Expert;
import com.example.demo.model.FeeItem;
import com.example.demo.model.Judgment;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LawsuitFeeItem;
import com.example.demo.model.LawsuitLifecycleStatus;
import com.example.demo.model.LawsuitPayment;
import com.example.demo.model.LawsuitStatusHistory;
import com.example.demo.model.Litigant;
import com.example.demo.model.LitigationStage;
import com.example.demo.model.OpposingCounsel;
import com.example.demo.model.Partner;
import com.example.demo.model.Payment;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.PowerOfAttorney;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.model.StageType;
import com.example.demo.model.TaskAttachment;
import com.example.demo.model.TaskCategory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless holder of static methods. Every mapper reads only the current row of the ResultSet it
 * is given and returns a new object. A column that is read outside any try must be in the query's
 * select list, because JDBC getters throw SQLException for an unknown column label.
 */
public class EntityMapper {
    /**
     * Records missing optional columns at debug level and unparseable values at warn or error
     * level. A missing column is never an error here.
     */
    private static final Logger logger = LoggerFactory.getLogger(EntityMapper.class);

    // Helper method to safely parse LocalDate from String
    public static LocalDate parseLocalDate(String dateStr) {
        // The blank check trims, but the parse below gets the untrimmed string, so a value with
        // leading or trailing spaces fails to parse and returns null.
        if (dateStr == null || dateStr.trim().isEmpty()) {
            return null;
        }
        try {
            // LocalDate.parse accepts only ISO yyyy-MM-dd text. A value such as 15/01/2024 falls
            // through to the catch below.
            return LocalDate.parse(dateStr);
        } catch (DateTimeParseException e) {
            // Failures are not logged, so a caller gets the same null for absent text and for
            // unparseable text.
            return null;
        }
    }

    /**
     * Turns a stored time string into a LocalTime, or null when the text is blank or cannot be
     * read. The ISO parse is tried first. If it fails, a 12-hour fallback strips the text down to
     * digits and colons and applies a PM marker. Any failure in the fallback also yields null
     * rather than an exception.
     */
    public static LocalTime parseLocalTime(String timeStr) {
        if (timeStr == null || timeStr.trim().isEmpty()) {
            return null;
        }
        // Trimming happens before both attempts, so "14:30 " still succeeds in the ISO parse.
        timeStr = timeStr.trim();

        // Try ISO format first (HH:mm or HH:mm:ss)
        try {
            // The ISO parse accepts HH:mm, HH:mm:ss and fractional seconds. "14:30" returns 14:30
            // here and never reaches the fallback.
            return LocalTime.parse(timeStr);
        } catch (DateTimeParseException e) {
            // Fallback for Arabic time format (e.g. "02:30 م" or "02:30 PM")
            try {
                // The PM flag is set when the Arabic marker character or "pm" appears anywhere in
                // the text. No AM marker is checked, so text without a PM marker is treated as a
                // morning time.
                boolean pm = false;
                String lower = timeStr.toLowerCase();
                if (lower.contains("م") || lower.contains("pm"))
                    pm = true;

                // Every character except digits and colons is removed. "02:30 PM" becomes "02:30",
                // and "02:30:45 PM" becomes "02:30:45", whose seconds are dropped because only the
                // first two parts are used.
                String cleanTime = timeStr.replaceAll("[^0-9:]", "").trim();
                String[] parts = cleanTime.split(":");
                // Text with no colon, such as "1430 PM", splits into one part and returns null.
                if (parts.length < 2)
                    return null;

                // An empty hour part, as in ":30 PM", throws NumberFormatException here, which the
                // catch below turns into null.
                int hour = Integer.parseInt(parts[0]);
                int minute = Integer.parseInt(parts[1]);

                // 12-hour conversion: "02:30 PM" gives hour 2+12=14, so 14:30. "12:15 PM" keeps
                // hour 12. "12:15" with no PM marker becomes 00:15. "14:00 PM" stays 14 because
                // the hour is not below 12.
                if (pm && hour < 12)
                    hour += 12;
                if (!pm && hour == 12)
                    hour = 0;

                // LocalTime.of throws DateTimeException for an out-of-range value, such as hour 25
                // or minute 75. The catch below turns that into null.
                return LocalTime.of(hour, minute);
            } catch (Exception ex) {
                return null;
            }
        }
    }

    // Helper method to map LocalDate to epoch milliseconds in pstmt
    public static void setLocalDateAsEpochMillis(PreparedStatement pstmt, int parameterIndex, LocalDate date)
            throws SQLException {
        // The date is bound as epoch milliseconds for midnight in the JVM's default zone. With a
        // UTC+2 default, midnight of day D is stored as 22:00 UTC on day D-1. Reading it back in
        // UTC+2 gives D again, but a reader in UTC would get D-1. Writer and reader must therefore
        // share one zone.
        if (date != null) {
            // LocalDate has no time, so we set the time to the beginning of the day in the
            // system's default timezone.
            long epochMillis = date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            pstmt.setLong(parameterIndex, epochMillis);
        } else {
            // A null date is bound as SQL NULL. The epoch readers in this class read it back with
            // getLong as 0 and treat 0 as no date.
            pstmt.setNull(parameterIndex, java.sql.Types.INTEGER);
        }
    }

    /**
     * Copies the client columns of the current row. Every column read outside the try blocks must
     * be selected, or the SQLException escapes to the caller.
     */
    public static Client mapClient(ResultSet rs) throws SQLException {
        Client client = new Client();
        client.setId(rs.getInt("id"));
        client.setName(rs.getString("name"));
        client.setPhone(rs.getString("phone"));
        
        // Additional phone number column mapping
        client.setSecondaryPhone(rs.getString("secondary_phone"));

        client.setEmail(rs.getString("email"));
        client.setClientType(rs.getString("client_type"));
        client.setNationalId(rs.getString("national_id"));
        client.setCommercialRegister(rs.getString("commercial_register"));

        // Individual fields
        client.setIdIssuingAuthority(rs.getString("id_issuing_authority"));
        client.setMaritalStatus(rs.getString("marital_status"));
        client.setTaxCard(rs.getString("tax_card"));

        client.setAddress(rs.getString("address"));

        // Map 'created_date' (epoch millis) to LocalDateTime
        long createdTimestamp = rs.getLong("created_date");
        // getLong returns 0 for SQL NULL, so both NULL and 0 leave createdDate unset. A stored
        // value of 86400000 becomes one day after the epoch start in the default zone.
        if (createdTimestamp > 0) {
            client.setCreatedDate(LocalDateTime.ofInstant(Instant.ofEpochMilli(createdTimestamp), ZoneId.systemDefault()));
        }
        client.setAttachmentsFolder(rs.getString("attachments_folder"));

        // Map fee fields
        client.setTotalFees(rs.getDouble("total_fees"));
        client.setPaidFees(rs.getDouble("paid_fees"));
        client.setRemainingFees(rs.getDouble("remaining_fees"));
        
        // Map client_source and external_source (with safe handling for missing columns)
        try {
            client.setClientSource(rs.getString("client_source"));
        } catch (SQLException e) {
            logger.debug("Optional column not found in ResultSet: {}", e.getMessage());
        }
        
        try {
            client.setExternalSource(rs.getString("external_source"));
        } catch (SQLException e) {
            logger.debug("Optional column not found in ResultSet: {}", e.getMessage());
        }

        return client;
    }

    /**
     * Builds a JudicialSession from the current row. The two epoch date columns are converted to
     * LocalDate in the default zone, and the optional time and stage columns are read last.
     */
    public static JudicialSession mapJudicialSession(ResultSet rs) throws SQLException {
        // Map database table columns to Java object fields
        int id = rs.getInt("id");
        int lawsuitId = rs.getInt("lawsuit_id");

        // قراءة التاريخ كـ Epoch Millis وتحويله إلى LocalDate
        long sessionDateMillis = rs.getLong("session_date");
        // wasNull refers to the getter called just before it, so it must follow this getLong
        // before any other column is read. Both SQL NULL and a stored 0 give a null date.
        LocalDate sessionDate = (!rs.wasNull() && sessionDateMillis != 0)
                ? Instant.ofEpochMilli(sessionDateMillis).atZone(ZoneId.systemDefault()).toLocalDate()
                : null;

        String roleNumber = rs.getString("role_number");
        String decision = rs.getString("decision");
        String executor = rs.getString("executor");
        String sessionSecretary = rs.getString("session_secretary");
        String judge = rs.getString("judge");

        // قراءة تاريخ الجلسة القادمة كـ Epoch Millis وتحويله إلى
        // LocalDate
        long nextSessionDateMillis = rs.getLong("next_session_date");
        // Same NULL-or-zero rule as the session date. The time of day in the stored millis is
        // dropped by toLocalDate.
        LocalDate nextSessionDate = (!rs.wasNull() && nextSessionDateMillis != 0)
                ? Instant.ofEpochMilli(nextSessionDateMillis).atZone(ZoneId.systemDefault()).toLocalDate()
                : null;

        String previousSessionDecision = rs.getString("previous_session_decision");
        String sessionType = rs.getString("session_type");
        String notes = rs.getString("notes");

        // Create the object and set properties
        JudicialSession session = new JudicialSession();
        session.setId(id);
        session.setLawsuitId(lawsuitId);
        session.setDate(sessionDate);
        session.setRoleNumber(roleNumber);
        session.setDecision(decision);
        session.setExecutor(executor);
        session.setSessionSecretary(sessionSecretary);
        session.setJudge(judge);
        session.setNextSessionDate(nextSessionDate);
        session.setPreviousSessionDecision(previousSessionDecision);
        session.setType(sessionType);
        session.setNotes(notes);
        
        // Map session_time column
        try {
            String sessionTimeStr = rs.getString("session_time");
            if (sessionTimeStr != null && !sessionTimeStr.isEmpty()) {
                session.setSessionTime(parseLocalTime(sessionTimeStr));
            }
        } catch (Exception e) {
            logger.warn("Failed to parse session_time for session ID {}", id);
        }

        // The wasNull check keeps a NULL stage_id from being stored as 0. A missing column only
        // logs at debug level.
        try { int sid = rs.getInt("stage_id"); if(!rs.wasNull()) session.setStageId(sid); } catch(SQLException ignored) { logger.debug("Optional column not found in ResultSet: {}", ignored.getMessage()); }

        return session;
    }

    /**
     * Builds a Lawsuit from the current row. This includes a case year read as a number or as
     * text, a power of attorney that may be loaded through a second query, and optional
     * responsible-lawyer and lifecycle columns.
     */
    public static Lawsuit mapLawsuit(ResultSet rs) throws SQLException {
        Lawsuit lawsuit = new Lawsuit();
        lawsuit.setId(rs.getInt("id"));
        lawsuit.setCourtName(rs.getString("court_name"));
        lawsuit.setCaseType(rs.getString("case_type"));
        lawsuit.setCaseSubject(rs.getString("case_subject"));
        lawsuit.setCaseNumber(rs.getString("case_number"));

        // getObject is used because case_year may come back as a number or as text. A Number is
        // narrowed with intValue, so 2023L gives 2023. Text "2023" is parsed, while text
        // "2023/2024" fails, is logged, and becomes null.
        Object caseYearObj = rs.getObject("case_year");
        if (caseYearObj != null) {
            if (caseYearObj instanceof Number) {
                lawsuit.setCaseYear(((Number) caseYearObj).intValue());
            } else {
                try {
                    lawsuit.setCaseYear(Integer.parseInt(caseYearObj.toString()));
                } catch (NumberFormatException e) {
                    logger.error("Could not parse case_year '{}' to Integer.", caseYearObj, e);
                    lawsuit.setCaseYear(null);
                }
            }
        } else {
            lawsuit.setCaseYear(null);
        }

        // Load PowerOfAttorney or use lightweight fallback
        int poaId = rs.getInt("power_of_attorney_id");
        if (poaId > 0) {
            try {
                // Each row with a positive id creates a new DAO and runs its own lookup, so
                // mapping N such rows runs N extra lookups. The returned object is stored as is.
                MiscellaneousDAOImpl miscellaneousDAO = new MiscellaneousDAOImpl();
                PowerOfAttorney poa = miscellaneousDAO.getPowerOfAttorneyById(poaId);
                lawsuit.setPowerOfAttorney(poa);
            } catch (SQLException e) {
                // If the lookup throws, a lightweight POA holding only the number and a fixed
                // status string is attached instead. A blank number leaves the POA unset. Reading
                // power_of_attorney_number here can itself throw if that column was not selected.
                logger.warn("Failed to load PowerOfAttorney with ID: " + poaId, e);
                // Fallback to lightweight PowerOfAttorney if exists
                String poaNumber = rs.getString("power_of_attorney_number");
                if (poaNumber != null && !poaNumber.trim().isEmpty()) {
                    PowerOfAttorney poa = new PowerOfAttorney();
                    poa.setPoaNumber(poaNumber);
                    poa.setStatus("ساري");
                    lawsuit.setPowerOfAttorney(poa);
                }
            }
        } else {
            // Placeholder logic if only POA number exists
            String poaNumber = rs.getString("power_of_attorney_number");
            if (poaNumber != null && !poaNumber.trim().isEmpty()) {
                PowerOfAttorney poa = new PowerOfAttorney();
                poa.setPoaNumber(poaNumber);
                poa.setStatus("ساري");
                lawsuit.setPowerOfAttorney(poa);
            }
        }

        // Read date as String, then parse to LocalDate
        String caseRegDateStr = rs.getString("case_registration_date");
        if (caseRegDateStr != null && !caseRegDateStr.trim().isEmpty()) {
            try {
                lawsuit.setCaseRegistrationDate(LocalDate.parse(caseRegDateStr));
            } catch (DateTimeParseException e) {
                logger.warn("Could not parse case_registration_date '{}' to LocalDate.", caseRegDateStr, e);
                lawsuit.setCaseRegistrationDate(null); // Explicitly set to null on error
            }
        }
        lawsuit.setCircuitNumber(rs.getString("circuit_number"));
        lawsuit.setCircuitName(rs.getString("circuit_name"));
        lawsuit.setJudgeName(rs.getString("judge_name"));

        lawsuit.setCaseFileNumber(rs.getString("case_file_number"));
        lawsuit.setOfficeNumber(rs.getString("office_number"));
        lawsuit.setClassification(rs.getString("classification"));
        lawsuit.setLitigationDegree(rs.getString("litigation_degree"));
        lawsuit.setAuthority(rs.getString("authority"));
        lawsuit.setAuthorityName(rs.getString("authority_name"));
        lawsuit.setLawyerName(rs.getString("lawyer_name"));
        lawsuit.setCaseCode(rs.getString("case_code"));
        lawsuit.setAutomaticCaseNumber(rs.getString("automatic_case_number"));
        lawsuit.setPreviousCircuit(rs.getString("previous_circuit"));
        lawsuit.setFirstDegreeNumber(rs.getString("first_degree_number"));
        lawsuit.setAppealNumber(rs.getString("appeal_number"));
        lawsuit.setCassationNumber(rs.getString("cassation_number"));

        // Responsible lawyer (optional column)
        try { int rlId = rs.getInt("responsible_lawyer_id"); if (!rs.wasNull()) lawsuit.setResponsibleLawyerId(rlId); else lawsuit.setResponsibleLawyerId(null); } catch (SQLException ignored) {}

        // Lifecycle fields (optional columns)
        try {
            String statusStr = rs.getString("lifecycle_status");
            if (statusStr != null) lawsuit.setLifecycleStatus(LawsuitLifecycleStatus.fromString(statusStr));
            String archDate = rs.getString("archived_date");
            if (archDate != null && !archDate.trim().isEmpty()) lawsuit.setArchivedDate(LocalDate.parse(archDate));
            String archReason = rs.getString("archive_reason");
            if (archReason != null) lawsuit.setArchiveReason(ArchiveReason.fromString(archReason));
            lawsuit.setArchiveNotes(rs.getString("archive_notes"));
            lawsuit.setClosureChecklistJson(rs.getString("closure_checklist_json"));
        } catch (SQLException ignored) { /* columns not present */ }

        return lawsuit;
    }

    /**
     * Maps a Lawsuit from a ResultSet that also contains client columns (aliased).
     */
    public static Lawsuit mapLawsuitWithClient(ResultSet rs) throws SQLException {
        Lawsuit lawsuit = mapLawsuit(rs);
        // Map client if client_id is present
        try {
            int clientId = rs.getInt("client_id");
            // A client is attached only when client_id is non-null and positive. A row from an
            // outer join with no matching client leaves the lawsuit's client unset.
            if (!rs.wasNull() && clientId > 0) {
                Client client = new Client();
                client.setId(clientId);
                // Each aliased client column has its own try, so a query can select any subset.
                // The aliased fee columns map NULL to 0.0.
                try { client.setName(rs.getString("client_name")); } catch (SQLException ignored) {}
                try { client.setPhone(rs.getString("client_phone")); } catch (SQLException ignored) {}
                try { client.setAddress(rs.getString("client_address")); } catch (SQLException ignored) {}
                try { client.setAttachmentsFolder(rs.getString("client_attachments_folder")); } catch (SQLException ignored) {}
                try { client.setTotalFees(rs.getDouble("client_total_fees")); } catch (SQLException ignored) {}
                try { client.setPaidFees(rs.getDouble("client_paid_fees")); } catch (SQLException ignored) {}
                try { client.setRemainingFees(rs.getDouble("client_remaining_fees")); } catch (SQLException ignored) {}
                try { client.setClientSource(rs.getString("client_client_source")); } catch (SQLException ignored) {}
                try { client.setExternalSource(rs.getString("client_external_source")); } catch (SQLException ignored) {}
                lawsuit.setClient(client);
            }
        } catch (SQLException ignored) {
            // client columns not present in result set
        }
        return lawsuit;
    }

    /**
     * Copies the litigant columns of the current row. Every column read here is required, and
     * created_date follows the same zero-means-absent rule as the other epoch columns.
     */
    public static Litigant mapLitigant(ResultSet rs) throws SQLException {
        Litigant litigant = new Litigant();
        litigant.setId(rs.getInt("id"));
        litigant.setLawsuitId(rs.getInt("lawsuit_id"));
        litigant.setName(rs.getString("name"));
        litigant.setPhone(rs.getString("phone"));
        
        // Additional phone number column mapping
        litigant.setSecondaryPhone(rs.getString("secondary_phone"));

        litigant.setEmail(rs.getString("email"));
        litigant.setLitigantType(rs.getString("litigant_type"));
        litigant.setNationalId(rs.getString("national_id"));
        litigant.setCommercialRegister(rs.getString("commercial_register"));
        
        // Individual fields
        litigant.setIdIssuingAuthority(rs.getString("id_issuing_authority"));
        litigant.setMaritalStatus(rs.getString("marital_status"));
        
        litigant.setAddress(rs.getString("address"));

        // Read date as long (millis), then convert to LocalDateTime
        long createdDateMillis = rs.getLong("created_date");
        // NULL and 0 both leave createdDate unset. Any positive value is converted in the JVM's
        // default zone.
        if (createdDateMillis > 0) {
            litigant.setCreatedDate(LocalDateTime.ofInstant(Instant.ofEpochMilli(createdDateMillis), ZoneId.systemDefault()));
        }

        return litigant;
    }

    /**
     * Maps a client fee line. item_date is ISO text. A parse failure is logged at error level with
     * its stack trace and leaves the date null.
     */
    public static FeeItem mapFeeItem(ResultSet rs) throws SQLException {
        FeeItem item = new FeeItem();
        item.setItemId(rs.getInt("item_id"));
        item.setClientId(rs.getInt("client_id"));
        item.setDescription(rs.getString("description"));
        item.setAmount(rs.getDouble("amount"));
        String dateStr = rs.getString("item_date");
        // The emptiness check does not trim, so a value of only spaces reaches the parse and takes
        // the catch branch.
        if (dateStr != null && !dateStr.isEmpty()) {
            try {
                item.setItemDate(LocalDate.parse(dateStr));
            } catch (Exception e) {
                logger.error("Could not parse fee item date: {}", dateStr, e);
                item.setItemDate(null);
            }
        }
        return item;
    }

    /**
     * Copies the opposing-counsel columns of the current row, then reads the optional stage_id.
     */
    public static OpposingCounsel mapOpposingCounsel(ResultSet rs) throws SQLException {
        OpposingCounsel opposingCounsel = new OpposingCounsel();
        opposingCounsel.setId(rs.getInt("id"));
        opposingCounsel.setLawsuitId(rs.getInt("lawsuit_id"));
        opposingCounsel.setName(rs.getString("name"));
        opposingCounsel.setPhone(rs.getString("phone"));
        
        // Additional phone number column mapping
        opposingCounsel.setSecondaryPhone(rs.getString("secondary_phone"));
        
        opposingCounsel.setEmail(rs.getString("email"));
        opposingCounsel.setAddress(rs.getString("address"));

        opposingCounsel.setSpecialization(rs.getString("specialization"));
        opposingCounsel.setFirmName(rs.getString("firm_name"));

        long createdDateMillis = rs.getLong("created_date");
        // NULL and 0 both leave createdDate unset.
        if (createdDateMillis > 0) {
            opposingCounsel.setCreatedDate(LocalDateTime.ofInstant(Instant.ofEpochMilli(createdDateMillis), ZoneId.systemDefault()));
        }
        // stage_id is optional, and SQL NULL leaves stageId unset rather than 0.
        try{int sid=rs.getInt("stage_id");if(!rs.wasNull())opposingCounsel.setStageId(sid);}catch(SQLException ignored){ logger.debug("Optional column not found in ResultSet: {}", ignored.getMessage()); }

        return opposingCounsel;
    }

    /**
     * Maps a fee line tied to both a lawsuit and a client. The two foreign keys read 0 for SQL
     * NULL.
     */
    public static LawsuitFeeItem mapLawsuitFeeItem(ResultSet rs) throws SQLException {
        LawsuitFeeItem item = new LawsuitFeeItem();
        item.setItemId(rs.getInt("item_id"));
        item.setLawsuitId(rs.getInt("lawsuit_id"));
        item.setClientId(rs.getInt("client_id"));
        item.setDescription(rs.getString("description"));
        item.setAmount(rs.getDouble("amount"));
        
        // ItemDate is a String in the DB, parse it safely
        String dateStr = rs.getString("item_date");
        if (dateStr != null && !dateStr.isEmpty()) {
            try {
                item.setItemDate(LocalDate.parse(dateStr));
            } catch (Exception e) {
                logger.warn("Failed to parse item_date '{}' for lawsuit fee item ID {}", dateStr, item.getItemId());
            }
        }

        item.setCategory(rs.getString("category"));
        item.setStatus(rs.getString("status"));
        item.setNotes(rs.getString("notes"));
        try{int sid=rs.getInt("stage_id");if(!rs.wasNull())item.setStageId(sid);}catch(SQLException ignored){ logger.debug("Optional column not found in ResultSet: {}", ignored.getMessage()); }
        // VAT (optional column)
        try { double vr = rs.getDouble("vat_rate"); if (!rs.wasNull()) item.setVatRate(vr); } catch (SQLException ignored) { logger.debug("Optional column not found in ResultSet: {}", ignored.getMessage()); }

        return item;
    }

    /**
     * Maps a client payment whose payment_date is ISO text, unlike the epoch-millis dates of
     * company and lawsuit payments.
     */
    public static Payment mapPayment(ResultSet rs) throws SQLException {
        Payment payment = new Payment();
        payment.setPaymentId(rs.getInt("payment_id"));
        payment.setClientId(rs.getInt("client_id"));
        payment.setAmount(rs.getDouble("amount"));
        payment.setNotes(rs.getString("notes"));
        
        // PaymentDate is a String in the DB
        String dateStr = rs.getString("payment_date");
        // There is no catch around this parse, and the check does not trim. Non-ISO or
        // whitespace-only text therefore raises DateTimeParseException to the caller.
        if (dateStr != null && !dateStr.isEmpty()) {
            payment.setPaymentDate(LocalDate.parse(dateStr));
        }
        return payment;
    }

    /**
     * Maps a task row. client_id and lawsuit_id use getInt, so an unlinked side reads as 0 rather
     * than null.
     */
    public static AdministrativeTask mapAdministrativeTask(ResultSet rs) throws SQLException {
        AdministrativeTask task = new AdministrativeTask();
        task.setId(rs.getInt("id"));
        task.setClientId(rs.getInt("client_id"));
        task.setLawsuitId(rs.getInt("lawsuit_id"));
        task.setTitle(rs.getString("title"));
        task.setTaskType(rs.getString("task_type"));
        task.setTaskCategory(rs.getString("task_category"));
        task.setPriority(rs.getString("priority"));
        task.setStatus(rs.getString("status"));
        task.setAssignedTo(rs.getString("assigned_to"));
        task.setResponsiblePerson(rs.getString("responsible_person"));
        
        // Parse date strings
        String dueDateStr = rs.getString("due_date");
        // The due and completion dates are ISO text. Each parse failure logs a warning and leaves
        // its date unset, without stopping the rest of the mapping.
        if (dueDateStr != null && !dueDateStr.isEmpty()) {
            try {
                task.setDueDate(LocalDate.parse(dueDateStr));
            } catch (Exception e) {
                logger.warn("Failed to parse due date: {}", dueDateStr);
            }
        }
        
        String completionDateStr = rs.getString("completion_date");
        if (completionDateStr != null && !completionDateStr.isEmpty()) {
            try {
                task.setCompletionDate(LocalDate.parse(completionDateStr));
            } catch (Exception e) {
                logger.warn("Failed to parse completion date: {}", completionDateStr);
            }
        }
        
        task.setDescription(rs.getString("description"));
        task.setNotes(rs.getString("notes"));
        // A NULL expenses column becomes 0.0.
        task.setExpenses(rs.getDouble("expenses"));
        task.setExpenseNotes(rs.getString("expense_notes"));
        
        // Timestamp handling
        long createdTimestamp = rs.getLong("created_date");
        // The created and updated timestamps are epoch millis. A value of 0 or NULL leaves the
        // field unset.
        if (createdTimestamp > 0) {
            task.setCreatedDate(LocalDateTime.ofInstant(Instant.ofEpochMilli(createdTimestamp), ZoneId.systemDefault()));
        }

        long updatedTimestamp = rs.getLong("updated_date");
        if (updatedTimestamp > 0) {
            task.setUpdatedDate(LocalDateTime.ofInstant(Instant.ofEpochMilli(updatedTimestamp), ZoneId.systemDefault()));
        }
        // stage_id is optional, and SQL NULL leaves stageId unset.
        try{int sid=rs.getInt("stage_id");if(!rs.wasNull())task.setStageId(sid);}catch(SQLException ignored){ logger.debug("Optional column not found in ResultSet: {}", ignored.getMessage()); }

        return task;
    }

    /**
     * Maps a file attached to a task. file_size reads as 0 when NULL.
     */
    public static TaskAttachment mapTaskAttachment(ResultSet rs) throws SQLException {
        TaskAttachment attachment = new TaskAttachment();
        attachment.setId(rs.getInt("id"));
        attachment.setTaskId(rs.getInt("task_id"));
        attachment.setFileName(rs.getString("file_name"));
        attachment.setFilePath(rs.getString("file_path"));
        attachment.setFileSize(rs.getLong("file_size"));

        long uploadTimestamp = rs.getLong("upload_date");
        // A NULL or zero upload_date leaves uploadDate unset. Otherwise it is converted in the
        // default zone.
        if (uploadTimestamp > 0) {
            attachment.setUploadDate(LocalDateTime.ofInstant(Instant.ofEpochMilli(uploadTimestamp), ZoneId.systemDefault()));
        }

        return attachment;
    }

    /**
     * Maps a generic attachment, which is linked to its owner by the entity_type and entity_id
     * pair rather than by a typed foreign key.
     */
    public static Attachment mapAttachment(ResultSet rs) throws SQLException {
        Attachment attachment = new Attachment();
        attachment.setId(rs.getInt("id"));
        attachment.setFileName(rs.getString("file_name"));
        attachment.setFilePath(rs.getString("file_path"));
        attachment.setFileSize(rs.getLong("file_size"));
        attachment.setEntityType(rs.getString("entity_type"));
        attachment.setEntityId(rs.getInt("entity_id"));

        // Safe handling of optional JOIN columns
        // Do NOT set default value if the column is missing, let it remain null.
        try {
            // entityName is set only when the joined value is non-null, so a query without the
            // join leaves it unset instead of writing a placeholder.
            String entityName = rs.getString("entity_name");
            if (entityName != null) {
                attachment.setEntityName(entityName);
            }
        } catch (SQLException ignored) {
            // Ignore: column not present in this query
            logger.debug("Optional column 'entity_name' not found in ResultSet: {}", ignored.getMessage());
        }
        // Map lawsuit_id for stage filtering (optional column)
        try {
            // lawsuit_id and stage_id are optional, and SQL NULL leaves each unset rather than 0.
            int lawsuitId = rs.getInt("lawsuit_id");
            if (!rs.wasNull()) attachment.setLawsuitId(lawsuitId);
        } catch (SQLException ignored) { /* optional column */ }
        try { int sid = rs.getInt("stage_id"); if (!rs.wasNull()) attachment.setStageId(sid); } catch (SQLException ignored) { /* optional column */ }

        // upload_date is required here, and 0 or NULL leaves uploadDate unset.
        long uploadTimestamp = rs.getLong("upload_date");
        if (uploadTimestamp > 0) {
            attachment.setUploadDate(LocalDateTime.ofInstant(Instant.ofEpochMilli(uploadTimestamp), ZoneId.systemDefault()));
        }

        return attachment;
    }

    /**
     * Maps a task category. created_date follows the zero-means-absent epoch rule.
     */
    public static TaskCategory mapTaskCategory(ResultSet rs) throws SQLException {
        TaskCategory category = new TaskCategory();
        category.setId(rs.getInt("id"));
        category.setName(rs.getString("name"));
        category.setDescription(rs.getString("description"));

        long createdTimestamp = rs.getLong("created_date");
        if (createdTimestamp > 0) {
            category.setCreatedDate(LocalDateTime.ofInstant(Instant.ofEpochMilli(createdTimestamp), ZoneId.systemDefault()));
        }

        return category;
    }

    /**
     * Maps a power-of-attorney row. This is the full form of the object that mapLawsuit may build
     * as a number-only fallback.
     */
    public static PowerOfAttorney mapPowerOfAttorney(ResultSet rs) throws SQLException {
        PowerOfAttorney poa = new PowerOfAttorney();
        poa.setId(rs.getInt("id"));
        poa.setPoaNumber(rs.getString("poa_number"));
        poa.setPoaOfficeNumber(rs.getString("poa_office_number"));
        poa.setClientId(rs.getInt("client_id"));
        // getInt gives 0 for a NULL lawyer_id or client_id.
        poa.setLawyerId(rs.getInt("lawyer_id"));
        poa.setLawyerName(rs.getString("lawyer_name"));

        // --- Parse issueDate ---
        String issueDateStr = rs.getString("issue_date");
        // The check trims, but the raw text is parsed, so padded text fails. Each failure logs a
        // warning with its stack trace and leaves that date unset.
        if (issueDateStr != null && !issueDateStr.trim().isEmpty()) {
            try {
                poa.setIssueDate(LocalDate.parse(issueDateStr));
            } catch (DateTimeParseException e) {
                logger.warn("Failed to parse issue date: " + issueDateStr, e);
            }
        }

        // --- Parse expiryDate ---
        String expiryDateStr = rs.getString("expiry_date");
        if (expiryDateStr != null && !expiryDateStr.trim().isEmpty()) {
            try {
                poa.setExpiryDate(LocalDate.parse(expiryDateStr));
            } catch (DateTimeParseException e) {
                logger.warn("Failed to parse expiry date: " + expiryDateStr, e);
            }
        }

        poa.setPoaType(rs.getString("poa_type"));
        poa.setIssuingAuthority(rs.getString("issuing_authority"));
        // The status is copied exactly as stored. Only mapLawsuit's fallback supplies a fixed
        // status string.
        poa.setStatus(rs.getString("status"));
        poa.setDocumentPath(rs.getString("document_path"));

        return poa;
    }

    /**
     * Maps a police report. It mixes an ISO-text report date with an epoch-millis incident date
     * and time.
     */
    public static PoliceReport mapPoliceReport(ResultSet rs) throws SQLException {
        PoliceReport report = new PoliceReport();
        report.setId(rs.getInt("id"));
        report.setCaseId(rs.getInt("case_id"));
        report.setReportNumber(rs.getString("report_number"));

        // --- Get reportDate as String, parse, and set ---
        String reportDateStr = rs.getString("report_date");
        // A failed report_date parse is logged and leaves reportDate unset. The rest of the row is
        // still mapped.
        if (reportDateStr != null && !reportDateStr.trim().isEmpty()) {
            try {
                report.setReportDate(LocalDate.parse(reportDateStr));
            } catch (DateTimeParseException e) {
                logger.warn("Failed to parse report date: " + reportDateStr, e);
            }
        }

        report.setPoliceStation(rs.getString("police_station"));
        report.setOfficerName(rs.getString("officer_name"));

        // incidentDateTime is stored as epoch milliseconds
        long incidentTimestamp = rs.getLong("incident_datetime");
        // Unlike the date-only columns, this keeps the time of day, converted in the default zone.
        // NULL or 0 leaves it unset.
        if (incidentTimestamp > 0) {
            report.setIncidentDateTime(LocalDateTime.ofInstant(Instant.ofEpochMilli(incidentTimestamp), ZoneId.systemDefault()));
        }

        report.setIncidentDescription(rs.getString("incident_description"));
        report.setNotes(rs.getString("notes"));
        report.setDocumentsPath(rs.getString("document_path")); // Note: document_path in DB, documentsPath in Java
        
        // Case identification fields
        report.setInitialReportNumber(rs.getString("initial_report_number"));
        report.setDispatchNumber(rs.getString("dispatch_number"));
        report.setAdministrativeNumber(rs.getString("administrative_number")); // Administrative number
        report.setPrimaryCaseNumber(rs.getString("primary_case_number")); // Primary case number
        // stage_id is optional, and SQL NULL leaves stageId unset.
        try { int sid = rs.getInt("stage_id"); if (!rs.wasNull()) report.setStageId(sid); } catch (SQLException ignored) { logger.debug("Optional column not found in ResultSet: {}", ignored.getMessage()); }

        return report;
    }

    /**
     * Maps an expert assignment. The six date columns go through parseLocalDate, and created_date
     * is epoch millis.
     */
    public static Expert mapExpert(ResultSet rs) throws SQLException {
        Expert expert = new Expert();
        expert.setId(rs.getInt("id"));
        expert.setCaseId(rs.getInt("case_id"));
        expert.setName(rs.getString("name"));
        expert.setPhoneNumber(rs.getString("phone_number"));
        expert.setAddress(rs.getString("address"));
        expert.setSpecialization(rs.getString("specialization"));
        expert.setAppointmentDecisionNumber(rs.getString("appointment_decision_number"));
        expert.setIssuingAuthority(rs.getString("issuing_authority"));
        expert.setAssignedTaskDescription(rs.getString("assigned_task_description"));
        expert.setReportStatus(rs.getString("report_status"));
        // NULL fee columns read as 0.0.
        expert.setEstimatedFees(rs.getDouble("estimated_fees"));
        expert.setPaidFees(rs.getDouble("paid_fees"));
        expert.setPaymentReceiptNumber(rs.getString("payment_receipt_number"));
        expert.setFinalReportPath(rs.getString("final_report_path"));
        expert.setNotes(rs.getString("notes"));

        // Map String date columns to LocalDate properties using the helper
        expert.setAppointmentDate(parseLocalDate(rs.getString("appointment_date")));
        expert.setTaskReceiptDate(parseLocalDate(rs.getString("task_receipt_date")));
        expert.setFirstMeetingDate(parseLocalDate(rs.getString("first_meeting_date")));
        expert.setReportDueDate(parseLocalDate(rs.getString("report_due_date")));
        expert.setReportSubmissionDate(parseLocalDate(rs.getString("report_submission_date")));
        expert.setPaymentDate(parseLocalDate(rs.getString("payment_date")));

        long createdTimestamp = rs.getLong("created_date");
        if (createdTimestamp > 0) {
            expert.setCreatedDate(LocalDateTime.ofInstant(Instant.ofEpochMilli(createdTimestamp), ZoneId.systemDefault()));
        }
        // stage_id is optional, and SQL NULL leaves stageId unset.
        try{int sid=rs.getInt("stage_id");if(!rs.wasNull())expert.setStageId(sid);}catch(SQLException ignored){ logger.debug("Optional column not found in ResultSet: {}", ignored.getMessage()); }

        return expert;
    }

    /**
     * Maps a prosecution investigation. Its two text dates are parsed with only a null check.
     */
    public static ProsecutionInvestigation mapProsecutionInvestigation(ResultSet rs) throws SQLException {
        ProsecutionInvestigation investigation = new ProsecutionInvestigation();
        investigation.setId(rs.getInt("id"));
        investigation.setCaseId(rs.getInt("case_id"));
        investigation.setPoliceReportNumber(rs.getString("police_report_number"));
        investigation.setProsecutionLocalNumber(rs.getString("prosecution_local_number"));
        investigation.setProsecutionCentralNumber(rs.getString("prosecution_central_number"));
        investigation.setProsecutorName(rs.getString("prosecutor_name"));
        investigation.setProsecutionOffice(rs.getString("prosecution_office"));

        // Map String date columns to LocalDate properties
        String investigationDateStr = rs.getString("investigation_date");
        // Only null is checked, and there is no catch. An empty string or non-ISO text raises
        // DateTimeParseException out of the mapper.
        if (investigationDateStr != null) investigation.setInvestigationDate(LocalDate.parse(investigationDateStr));
        investigation.setInvestigationType(rs.getString("investigation_type"));
        investigation.setCharges(rs.getString("charges"));
        investigation.setInvestigationResult(rs.getString("investigation_result"));
        investigation.setWitnesses(rs.getString("witnesses"));
        investigation.setEvidence(rs.getString("evidence"));
        investigation.setDefendantStatement(rs.getString("defendant_statement"));
        investigation.setVictimStatement(rs.getString("victim_statement"));
        String hearingDateStr = rs.getString("next_hearing_date");
        // Same rule as investigation_date: only a null value is skipped.
        if (hearingDateStr != null) investigation.setNextHearingDate(LocalDate.parse(hearingDateStr));
        investigation.setInvestigationStatus(rs.getString("investigation_status"));
        investigation.setNotes(rs.getString("notes"));
        investigation.setDocumentPath(rs.getString("document_path"));

        // NULL or 0 leaves createdDate unset.
        long createdTimestamp = rs.getLong("created_date");
        if (createdTimestamp > 0) {
            investigation.setCreatedDate(LocalDateTime.ofInstant(Instant.ofEpochMilli(createdTimestamp), ZoneId.systemDefault()));
        }
        try{int sid=rs.getInt("stage_id");if(!rs.wasNull())investigation.setStageId(sid);}catch(SQLException ignored){ logger.debug("Optional column not found in ResultSet: {}", ignored.getMessage()); }

        return investigation;
    }

    /**
     * Maps an execution procedure. Its two ISO-text dates are parsed with warnings on failure, and
     * several optional columns follow.
     */
    public static ExecutionProcedure mapExecutionProcedure(ResultSet rs) throws SQLException {
        ExecutionProcedure procedure = new ExecutionProcedure();
        procedure.setId(rs.getInt("id"));
        procedure.setLawsuitId(rs.getInt("lawsuit_id"));
        procedure.setProcedureType(rs.getString("procedure_type"));
        procedure.setSubmissionMethod(rs.getString("submission_method"));

        // Parse request_date
        String requestDateStr = rs.getString("request_date");
        // The check trims, but the raw value is parsed. A failure logs a warning and leaves
        // requestDate unset. decision_date below follows the same rule.
        if (requestDateStr != null && !requestDateStr.trim().isEmpty()) {
            try {
                procedure.setRequestDate(LocalDate.parse(requestDateStr));
            } catch (Exception e) {
                logger.warn("Failed to parse request_date: {}", requestDateStr);
            }
        }

        // Parse decision_date
        String decisionDateStr = rs.getString("decision_date");
        if (decisionDateStr != null && !decisionDateStr.trim().isEmpty()) {
            try {
                procedure.setDecisionDate(LocalDate.parse(decisionDateStr));
            } catch (Exception e) {
                logger.warn("Failed to parse decision_date: {}", decisionDateStr);
            }
        }

        procedure.setStatus(rs.getString("status"));
        procedure.setResultSummary(rs.getString("result_summary"));
        procedure.setRulingText(rs.getString("ruling_text"));
        procedure.setAttachmentsFolder(rs.getString("attachments_folder"));
        // stage_id is optional, and SQL NULL leaves stageId unset.
        try{int sid=rs.getInt("stage_id");if(!rs.wasNull())procedure.setStageId(sid);}catch(SQLException ignored){ logger.debug("Optional column not found in ResultSet: {}", ignored.getMessage()); }
        // Formal execution & request fields (optional columns)
        try { String type = rs.getString("execution_type"); if (type != null) procedure.setExecutionType(type); } catch (SQLException ignored) {}
        try { procedure.setCircularNumber(rs.getString("circular_number")); } catch (SQLException ignored) {}
        try { procedure.setExecutionOfficer(rs.getString("execution_officer")); } catch (SQLException ignored) {}
        // wasNull keeps a NULL grace period or request id from being stored as 0.
        try { int grace = rs.getInt("grace_period_days"); if (!rs.wasNull()) procedure.setGracePeriodDays(grace); } catch (SQLException ignored) {}
        try { int reqId = rs.getInt("request_id"); if (!rs.wasNull()) procedure.setRequestId(reqId); } catch (SQLException ignored) {}

        return procedure;
    }

    /**
     * Maps a judgment. The registration, reception and deadline dates are ISO text, while created
     * and updated are epoch millis reduced to LocalDate.
     */
    public static Judgment mapJudgment(ResultSet rs) throws SQLException {
        Judgment judgment = new Judgment();
        judgment.setId(rs.getInt("id"));
        judgment.setLawsuitId(rs.getInt("lawsuit_id"));
        judgment.setCaseNumber(rs.getString("case_number"));
        // case_year is kept as a String here, while mapLawsuit converts the same-named column to
        // an Integer.
        judgment.setCaseYear(rs.getString("case_year"));
        judgment.setAuthorityName(rs.getString("authority_name"));
        judgment.setStage(rs.getString("stage"));
        judgment.setType(rs.getString("type"));

        // Parse judgment_date
        String judgmentDateStr = rs.getString("judgment_date");
        if (judgmentDateStr != null && !judgmentDateStr.trim().isEmpty()) {
            try {
                judgment.setJudgmentDate(LocalDate.parse(judgmentDateStr));
            } catch (Exception e) {
                logger.warn("Failed to parse judgment_date: {}", judgmentDateStr);
            }
        }

        // Parse reception_date
        String receptionDateStr = rs.getString("reception_date");
        if (receptionDateStr != null && !receptionDateStr.trim().isEmpty()) {
            try {
                judgment.setReceptionDate(LocalDate.parse(receptionDateStr));
            } catch (Exception e) {
                logger.warn("Failed to parse reception_date: {}", receptionDateStr);
            }
        }

        int appealDuration = rs.getInt("appeal_duration");
        // setAppealDuration is called only when the value is not NULL, so an absent duration is
        // not turned into 0.
        if (!rs.wasNull()) judgment.setAppealDuration(appealDuration);

        // Parse appeal_deadline
        String appealDeadlineStr = rs.getString("appeal_deadline");
        // The deadline is read from its own column and is not computed here from the reception
        // date and the duration.
        if (appealDeadlineStr != null && !appealDeadlineStr.trim().isEmpty()) {
            try {
                judgment.setAppealDeadline(LocalDate.parse(appealDeadlineStr));
            } catch (Exception e) {
                logger.warn("Failed to parse appeal_deadline: {}", appealDeadlineStr);
            }
        }

        // Map verdict_text field
        judgment.setVerdictText(rs.getString("verdict_text"));
        
        judgment.setAttachmentPath(rs.getString("attachment_path"));

        // Map client name if joined
        try {
            // client_name exists only in joined queries. A missing column is ignored without any
            // log.
            judgment.setClientName(rs.getString("client_name"));
        } catch (SQLException e) {
            // Client name not in result set
        }

        // Parse created and updated dates (stored as epoch milliseconds)
        long createdDateMillis = rs.getLong("created_date");
        // The stored millis are reduced to a calendar date in the default zone, dropping the time.
        // A value just before local midnight still falls on that day.
        if (createdDateMillis > 0) {
            judgment.setCreatedDate(Instant.ofEpochMilli(createdDateMillis).atZone(ZoneId.systemDefault()).toLocalDate());
        }

        long updatedDateMillis = rs.getLong("updated_date");
        if (updatedDateMillis > 0) {
            judgment.setUpdatedDate(Instant.ofEpochMilli(updatedDateMillis).atZone(ZoneId.systemDefault()).toLocalDate());
        }
        // stage_id is optional, and SQL NULL leaves stageId unset.
        try{int sid=rs.getInt("stage_id");if(!rs.wasNull())judgment.setStageId(sid);}catch(SQLException ignored){ logger.debug("Optional column not found in ResultSet: {}", ignored.getMessage()); }

        return judgment;
    }

    /**
     * Maps a company registration row. This covers the name reservation, capital, activities,
     * manager, location, register, tax and chamber data.
     */
    public static Company mapCompany(ResultSet rs) throws SQLException {
        Company company = new Company();
        company.setId(rs.getInt("id"));
        company.setClientId(rs.getInt("client_id"));
        
        // Name Reservation Data
        company.setCompanyType(rs.getString("company_type"));
        company.setProposedName(rs.getString("proposed_name"));
        String altNames = rs.getString("alternative_names");
        // The list is split on commas without trimming, so "A, B" gives ["A", " B"]. split drops
        // trailing empty parts, so "A," gives ["A"]. Arrays.asList returns a fixed-size list, and
        // add or remove on it throws UnsupportedOperationException.
        if (altNames != null && !altNames.isEmpty()) {
            company.setAlternativeNames(Arrays.asList(altNames.split(",")));
        }
        
        // Financial and Legal Data
        company.setLegalForm(rs.getString("legal_form"));
        // NULL capital or paid capital reads as 0.0.
        company.setCapital(rs.getDouble("capital"));
        company.setCurrency(rs.getString("currency"));
        company.setPaidCapital(rs.getDouble("paid_capital"));

        // Activity and Purpose
        company.setMainActivity(rs.getString("main_activity"));
        String subActs = rs.getString("sub_activities");
        if (subActs != null && !subActs.isEmpty()) {
            // Sub-activities use the same comma split, with the same untrimmed, fixed-size result.
            // An empty string leaves the list unset.
            company.setSubActivities(Arrays.asList(subActs.split(",")));
        }
        company.setPurpose(rs.getString("purpose"));

        // Manager and Representative Data
        company.setManagerName(rs.getString("manager_name"));
        company.setManagerTitle(rs.getString("manager_title"));
        company.setManagerNationalId(rs.getString("manager_national_id"));
        company.setManagerPhone(rs.getString("manager_phone"));
        company.setManagerEmail(rs.getString("manager_email"));

        // Headquarters Location
        company.setHeadquarters(rs.getString("headquarters"));
        company.setGovernorate(rs.getString("governorate"));
        company.setCity(rs.getString("city"));
        company.setPostalCode(rs.getString("postal_code"));

        // Government Authority Data
        company.setGovernmentAuthority(rs.getString("government_authority"));
        company.setOtherAuthority(rs.getString("other_authority"));
        company.setCommercialRegisterNumber(rs.getString("commercial_register_number"));
        
        // Parse dates
        String regIssueDate = rs.getString("register_issue_date");
        if (regIssueDate != null && !regIssueDate.isEmpty()) {
            // All company date parses ignore failures silently, with no log, and leave the field
            // unset.
            try { company.setRegisterIssueDate(LocalDate.parse(regIssueDate)); } catch (Exception e) {}
        }
        
        String regExpiryDate = rs.getString("register_expiry_date");
        if (regExpiryDate != null && !regExpiryDate.isEmpty()) {
            try { company.setRegisterExpiryDate(LocalDate.parse(regExpiryDate)); } catch (Exception e) {}
        }
        
        company.setRegisterIssuer(rs.getString("register_issuer"));
        company.setRegisterStatus(rs.getString("register_status"));
        
        // Tax and Administrative Data
        company.setTaxFileNumber(rs.getString("tax_file_number"));
        company.setTaxCardNumber(rs.getString("tax_card_number"));
        
        String taxIssueDate = rs.getString("tax_card_issue_date");
        if (taxIssueDate != null && !taxIssueDate.isEmpty()) {
            try { company.setTaxCardIssueDate(LocalDate.parse(taxIssueDate)); } catch (Exception e) {}
        }
        
        String taxExpiryDate = rs.getString("tax_card_expiry_date");
        if (taxExpiryDate != null && !taxExpiryDate.isEmpty()) {
            try { company.setTaxCardExpiryDate(LocalDate.parse(taxExpiryDate)); } catch (Exception e) {}
        }
        
        company.setTaxOffice(rs.getString("tax_office"));
        company.setChamberMembershipNumber(rs.getString("chamber_membership_number"));
        
        String chamberExpiry = rs.getString("chamber_expiry_date");
        if (chamberExpiry != null && !chamberExpiry.isEmpty()) {
            try { company.setChamberExpiryDate(LocalDate.parse(chamberExpiry)); } catch (Exception e) {}
        }
        
        company.setChamberName(rs.getString("chamber_name"));
        company.setNotes(rs.getString("notes"));
        company.setAttachmentsFolder(rs.getString("attachments_folder"));

        long createdTimestamp = rs.getLong("created_date");
        // The created and updated epoch values follow the zero-means-absent rule and keep their
        // time of day.
        if (createdTimestamp > 0) {
            company.setCreatedDate(LocalDateTime.ofInstant(Instant.ofEpochMilli(createdTimestamp), ZoneId.systemDefault()));
        }

        long updatedTimestamp = rs.getLong("updated_date");
        if (updatedTimestamp > 0) {
            company.setUpdatedDate(LocalDateTime.ofInstant(Instant.ofEpochMilli(updatedTimestamp), ZoneId.systemDefault()));
        }

        return company;
    }

    /**
     * Maps a company partner. A NULL share percentage or share value reads as 0.0.
     */
    public static Partner mapPartner(ResultSet rs) throws SQLException {
        Partner partner = new Partner();
        partner.setId(rs.getInt("id"));
        partner.setCompanyId(rs.getInt("company_id"));
        partner.setName(rs.getString("name"));
        partner.setPartnerType(rs.getString("partner_type"));
        partner.setNationalId(rs.getString("national_id"));
        partner.setCommercialRegister(rs.getString("commercial_register"));
        partner.setSharePercentage(rs.getDouble("share_percentage"));
        partner.setShareValue(rs.getDouble("share_value"));
        partner.setNationality(rs.getString("nationality"));
        partner.setPhone(rs.getString("phone"));
        partner.setEmail(rs.getString("email"));
        partner.setAddress(rs.getString("address"));
        partner.setNotes(rs.getString("notes"));

        long createdTimestamp = rs.getLong("created_date");
        // NULL or 0 in created_date or updated_date leaves that field unset.
        if (createdTimestamp > 0) {
            partner.setCreatedDate(LocalDateTime.ofInstant(Instant.ofEpochMilli(createdTimestamp), ZoneId.systemDefault()));
        }

        long updatedTimestamp = rs.getLong("updated_date");
        if (updatedTimestamp > 0) {
            partner.setUpdatedDate(LocalDateTime.ofInstant(Instant.ofEpochMilli(updatedTimestamp), ZoneId.systemDefault()));
        }

        return partner;
    }

    /**
     * Maps a fee line tied to a company and a client.
     */
    public static CompanyFeeItem mapCompanyFeeItem(ResultSet rs) throws SQLException {
        CompanyFeeItem item = new CompanyFeeItem();
        item.setItemId(rs.getInt("item_id"));
        item.setCompanyId(rs.getInt("company_id"));
        item.setClientId(rs.getInt("client_id"));
        item.setDescription(rs.getString("description"));
        item.setAmount(rs.getDouble("amount"));
        
        String dateStr = rs.getString("item_date");
        // There is no catch, and the check does not trim. Non-ISO text raises
        // DateTimeParseException to the caller.
        if (dateStr != null && !dateStr.isEmpty()) {
            item.setItemDate(LocalDate.parse(dateStr));
        }
        
        item.setStatus(rs.getString("status"));
        item.setNotes(rs.getString("notes"));
        return item;
    }

    /**
     * Maps a company payment. Here payment_date is epoch millis, unlike the ISO text read by
     * mapPayment.
     */
    public static CompanyPayment mapCompanyPayment(ResultSet rs) throws SQLException {
        CompanyPayment payment = new CompanyPayment();
        payment.setPaymentId(rs.getInt("payment_id"));
        payment.setCompanyId(rs.getInt("company_id"));
        payment.setAmount(rs.getDouble("amount"));

        // PaymentDate is stored as epoch milliseconds, convert to LocalDate
        long paymentDateMs = rs.getLong("payment_date");
        // The millis are reduced to a date in the default zone, and NULL or 0 leaves the date
        // unset.
        if (paymentDateMs > 0) {
            payment.setPaymentDate(Instant.ofEpochMilli(paymentDateMs).atZone(ZoneId.systemDefault()).toLocalDate());
        }

        payment.setPaymentMethod(rs.getString("payment_method"));
        int linkedId = rs.getInt("linked_fee_item_id");
        // A NULL linked_fee_item_id leaves the link unset rather than 0. The column itself is
        // required.
        if (!rs.wasNull()) payment.setLinkedFeeItemId(linkedId);
        payment.setNotes(rs.getString("notes"));
        return payment;
    }

    /**
     * Maps a lawsuit payment, whose payment_date is epoch millis converted to a date in the
     * default zone.
     */
    public static LawsuitPayment mapLawsuitPayment(ResultSet rs) throws SQLException {
        LawsuitPayment payment = new LawsuitPayment();
        payment.setPaymentId(rs.getInt("payment_id"));
        payment.setLawsuitId(rs.getInt("lawsuit_id"));
        payment.setAmount(rs.getDouble("amount"));

        // PaymentDate is stored as epoch milliseconds, convert to LocalDate
        long paymentDateMs = rs.getLong("payment_date");
        if (paymentDateMs > 0) {
            payment.setPaymentDate(Instant.ofEpochMilli(paymentDateMs).atZone(ZoneId.systemDefault()).toLocalDate());
        }

        payment.setNotes(rs.getString("notes"));
        // stage_id is optional, and SQL NULL leaves stageId unset.
        try{int sid=rs.getInt("stage_id");if(!rs.wasNull())payment.setStageId(sid);}catch(SQLException ignored){ logger.debug("Optional column not found in ResultSet: {}", ignored.getMessage()); }

        return payment;
    }

    /**
     * Maps a lawsuit expense or a company expense from the same kind of row. The caller passes the
     * type because the row itself does not identify which one it is.
     */
    public static Expense mapExpense(ResultSet rs, Expense.ExpenseType type) throws SQLException {
        Expense expense = new Expense();
        expense.setExpenseId(rs.getInt("expense_id"));
        expense.setType(type); // Set type based on context

        // Get reference ID based on type
        expense.setReferenceId(rs.getInt(type == Expense.ExpenseType.LAWSUIT ? "lawsuit_id" : "company_id"));

        expense.setDescription(rs.getString("description"));
        expense.setAmount(rs.getDouble("amount"));

        // --- Get expenseDate as String, parse, and set to LocalDate ---
        String dateStr = rs.getString("expense_date");
        // The check does not trim, and there is no catch. Non-ISO text raises
        // DateTimeParseException out of the mapper.
        if (dateStr != null && !dateStr.isEmpty()) {
            expense.setExpenseDate(LocalDate.parse(dateStr));
        }

        // notes are read only for company expenses
        if (type == Expense.ExpenseType.COMPANY) {
            // Only company expense rows are expected to carry a notes column. Lawsuit expenses
            // leave notes unset and need not select it.
            expense.setNotes(rs.getString("notes"));
        }
        try{int sid=rs.getInt("stage_id");if(!rs.wasNull())expense.setStageId(sid);}catch(SQLException ignored){ logger.debug("Optional column not found in ResultSet: {}", ignored.getMessage()); }
        // Fund fields (optional columns)
        try{int fid=rs.getInt("fund_id");if(!rs.wasNull())expense.setFundId(fid);}catch(SQLException ignored){ logger.debug("Optional column not found in ResultSet: {}", ignored.getMessage()); }
        try{String cat=rs.getString("expense_category");if(cat!=null&&!cat.isEmpty())expense.setExpenseCategory(cat);}catch(SQLException ignored){ logger.debug("Optional column not found in ResultSet: {}", ignored.getMessage()); }

        return expense;
    }

    /**
     * Maps one litigation stage of a lawsuit. This covers court and circuit data, role columns
     * with a placeholder, raw epoch timestamps and optional closing data.
     */
    public static LitigationStage mapLitigationStage(ResultSet rs) throws SQLException {
        LitigationStage stage = new LitigationStage();
        stage.setId(rs.getInt("id"));
        stage.setLawsuitId(rs.getInt("lawsuit_id"));
        // The stored text is converted with StageType.fromString.
        stage.setStageType(StageType.fromString(rs.getString("stage_type")));
        stage.setCaseNumber(rs.getString("case_number"));
        int caseYear = rs.getInt("case_year");
        // A NULL case_year or power_of_attorney_id is left unset instead of being stored as 0.
        if (!rs.wasNull()) stage.setCaseYear(caseYear);
        stage.setCourtName(rs.getString("court_name"));
        stage.setStatus(rs.getString("status"));
        String regDate = rs.getString("case_registration_date");
        if (regDate != null && !regDate.isEmpty()) {
            try { stage.setCaseRegistrationDate(LocalDate.parse(regDate)); } catch (Exception e) {}
        }
        stage.setCircuitNumber(rs.getString("circuit_number"));
        stage.setCircuitName(rs.getString("circuit_name"));
        stage.setJudgeName(rs.getString("judge_name"));
        stage.setCaseFileNumber(rs.getString("case_file_number"));
        stage.setOfficeNumber(rs.getString("office_number"));
        stage.setClassification(rs.getString("classification"));
        stage.setAuthority(rs.getString("authority"));
        stage.setAuthorityName(rs.getString("authority_name"));
        stage.setLawyerName(rs.getString("lawyer_name"));
        stage.setAutomaticCaseNumber(rs.getString("automatic_case_number"));
        stage.setPreviousCircuit(rs.getString("previous_circuit"));
        int poaId = rs.getInt("power_of_attorney_id");
        if (!rs.wasNull()) stage.setPowerOfAttorneyId(poaId);
        stage.setNotes(rs.getString("notes"));
        // Only an exact 1 marks the stage as deleted. 0, NULL (read as 0) or any other number
        // reads as not deleted.
        stage.setDeleted(rs.getInt("is_deleted") == 1);
        
        // Client Role and Opponent Role
        try {
            // The fixed placeholder string is used only when the column is missing from the query.
            // A present column holding NULL still sets null.
            stage.setClientRole(rs.getString("client_role"));
        } catch (SQLException ignored) {
            logger.debug("Optional column 'client_role' not found in ResultSet: {}", ignored.getMessage());
            stage.setClientRole("غير محدد");
        }
        
        try {
            stage.setOpponentRole(rs.getString("opponent_role"));
        } catch (SQLException ignored) {
            logger.debug("Optional column 'opponent_role' not found in ResultSet: {}", ignored.getMessage());
            stage.setOpponentRole("غير محدد");
        }
        
        // Unlike the other mappers, these epoch-millis values are stored as raw longs without
        // conversion. NULL gives 0.
        stage.setCreatedDate(rs.getLong("created_date"));
        stage.setUpdatedDate(rs.getLong("updated_date"));
        // closedDate, closedReason, promotedToStageId, judgmentServedDate are optional columns
        try { String closedDateStr = rs.getString("closed_date"); if (closedDateStr != null && !closedDateStr.trim().isEmpty()) stage.setClosedDate(LocalDate.parse(closedDateStr)); stage.setClosedReason(rs.getString("closed_reason")); int promId = rs.getInt("promoted_to_stage_id"); if (!rs.wasNull()) stage.setPromotedToStageId(promId); String servedDateStr = rs.getString("judgment_served_date"); if (servedDateStr != null && !servedDateStr.trim().isEmpty()) stage.setJudgmentServedDate(LocalDate.parse(servedDateStr)); } catch (SQLException ignored) { /* columns not present */ }
        return stage;
    }

    /**
     * Maps an execution file. Its dates go through parseLocalDate, and its status goes through
     * ExecutionFileStatus.fromString.
     */
    public static ExecutionFile mapExecutionFile(ResultSet rs) throws SQLException {
        ExecutionFile file = new ExecutionFile();
        file.setId(rs.getInt("id"));
        file.setLawsuitId(rs.getInt("lawsuit_id"));
        // stage_id and judgment_id are read outside any try, so they must be selected here. A NULL
        // in either leaves the field unset.
        int stageId = rs.getInt("stage_id");
        if (!rs.wasNull()) file.setStageId(stageId);
        int judgmentId = rs.getInt("judgment_id");
        if (!rs.wasNull()) file.setJudgmentId(judgmentId);
        file.setFileNumber(rs.getString("file_number"));
        file.setExecutionCourt(rs.getString("execution_court"));
        file.setObligationType(rs.getString("obligation_type"));
        file.setEnforceabilityBasis(rs.getString("enforceability_basis"));
        String jDate = rs.getString("judgment_date");
        // parseLocalDate turns non-ISO text into null with no log, so a malformed date leaves the
        // field null.
        if (jDate != null && !jDate.trim().isEmpty()) file.setJudgmentDate(parseLocalDate(jDate));
        String jsDate = rs.getString("judgment_served_date");
        if (jsDate != null && !jsDate.trim().isEmpty()) file.setJudgmentServedDate(parseLocalDate(jsDate));
        String writDate = rs.getString("writ_issued_date");
        if (writDate != null && !writDate.trim().isEmpty()) file.setWritIssuedDate(parseLocalDate(writDate));
        // NULL amounts read as 0.0. For example, a new file with no collection yet shows a
        // collected amount of 0.0.
        file.setClaimedAmount(rs.getDouble("claimed_amount"));
        file.setCollectedAmount(rs.getDouble("collected_amount"));
        // The status text is converted with ExecutionFileStatus.fromString.
        file.setStatus(ExecutionFileStatus.fromString(rs.getString("status")));
        String closedDate = rs.getString("closed_date");
        if (closedDate != null && !closedDate.trim().isEmpty()) file.setClosedDate(parseLocalDate(closedDate));
        file.setCloseReason(rs.getString("close_reason"));
        file.setNotes(rs.getString("notes"));
        // created_at and updated_at are kept as the raw stored strings, not converted like the
        // epoch created_date columns of other tables.
        file.setCreatedAt(rs.getString("created_at"));
        file.setUpdatedAt(rs.getString("updated_at"));
        return file;
    }

    /**
     * Maps one payment collected against an execution file. The date is ISO text that becomes null
     * when unreadable, and created_at is the raw string.
     */
    public static ExecutionPayment mapExecutionPayment(ResultSet rs) throws SQLException {
        ExecutionPayment payment = new ExecutionPayment();
        payment.setId(rs.getInt("id"));
        payment.setExecutionFileId(rs.getInt("execution_file_id"));
        payment.setAmount(rs.getDouble("amount"));
        String pDate = rs.getString("payment_date");
        if (pDate != null && !pDate.trim().isEmpty()) payment.setPaymentDate(parseLocalDate(pDate));
        payment.setReceiptRef(rs.getString("receipt_ref"));
        payment.setNotes(rs.getString("notes"));
        payment.setCreatedAt(rs.getString("created_at"));
        return payment;
    }

    /**
     * Copies one status-change record unchanged. from_status and to_status stay raw text and are
     * not converted through LawsuitLifecycleStatus as mapLawsuit does.
     */
    public static LawsuitStatusHistory mapLawsuitStatusHistory(ResultSet rs) throws SQLException {
        LawsuitStatusHistory history = new LawsuitStatusHistory();
        history.setId(rs.getInt("id"));
        history.setLawsuitId(rs.getInt("lawsuit_id"));
        history.setFromStatus(rs.getString("from_status"));
        history.setToStatus(rs.getString("to_status"));
        history.setReason(rs.getString("reason"));
        history.setNotes(rs.getString("notes"));
        history.setActor(rs.getString("actor"));
        history.setCreatedAt(rs.getString("created_at"));
        return history;
    }
}
