/*
 * Creates and upgrades the SQLite schema for case-management records (clients, lawsuits,
 * litigation stages, fees, companies, lawyers) and hands out JDBC connections from a HikariCP pool
 * built when the class loads. initializeDatabaseSchema makes tables with CREATE TABLE IF NOT
 * EXISTS, adds newer columns through ALTER statements whose failures are ignored, runs guarded
 * one-off data migrations, then MigrationRunner, and marks itself done only after all of them
 * succeed. For work that must commit together, a thread calls beginTransaction, then getConnection
 * as often as needed, then commitTransaction or rollbackTransaction. Transaction state lives in
 * two ThreadLocals, so each thread sees only its own open transaction.
 */
package com.example.demo.utilities;

import com.example.demo.utilities.migration.MigrationRunner;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All members are static. The static initializer further down runs on first use of the class, so
 * the pool exists before any method here can call getConnection.
 */
public class DatabaseManager {
    private static final Logger logger = LoggerFactory.getLogger(DatabaseManager.class);

    /**
     * Runs SQLite's built-in integrity check and logs the result.
     *
     * @return true if the database integrity check passes ("ok"), false otherwise.
     */
    public static boolean performIntegrityCheck() {
        // When a transaction is open on this thread, getConnection returns the close-suppressing
        // proxy. The check then runs on that transaction's connection, and the try-with-resources
        // close leaves it open.
        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("PRAGMA integrity_check")) {
            // SQLite reports a healthy file as a single row holding the text ok, and a damaged one
            // as one row per problem. Only the first row is read and logged.
            if (rs.next()) {
                String result = rs.getString(1);
                // Calling equalsIgnoreCase on the constant means a null first column yields false
                // instead of throwing.
                boolean ok = "ok".equalsIgnoreCase(result);
                if (ok) {
                    logger.debug("[DB] integrity_check: ok");
                } else {
                    logger.error("[DB] integrity_check FAILED: {}", result);
                }
                return ok;
            }
            // An empty result set counts as a failed check, not as success.
            logger.error("[DB] integrity_check returned no rows");
            return false;
        } catch (SQLException e) {
            // Any SQLException is logged and turned into false, including failure to borrow a
            // connection within the pool timeout. Callers get false rather than an SQLException.
            logger.error("[DB] تعذر تنفيذ فحص سلامة قاعدة البيانات", e);
            return false;
        }
    }
    /**
     * Set to true only after the whole initialization has succeeded, MigrationRunner included.
     * Until then each call repeats the schema work. The IF NOT EXISTS clauses, the ignored ALTER
     * failures and the migration guards make that repeat harmless.
     */
    private static final AtomicBoolean schemaInitialized = new AtomicBoolean(false);

    /**
     * Builds or upgrades the schema on one connection and one Statement, step by step. Order
     * matters: each ALTER must follow the CREATE of its table, the stage migration needs the
     * stage_id columns, and the lawyer name migration needs the lawyer id columns. A SQLException
     * from any unguarded step is logged and rethrown, and the flag is left unset.
     */
    public static void initializeDatabaseSchema() throws SQLException {
        // Only a run that completed earlier short-circuits here. A failed run left the flag false,
        // so the next call starts over from the first table.
        if (schemaInitialized.get()) {
            logger.info("[DB] Database schema already initialized, skipping duplicate initialization.");
            return;
        }

        // Outside a transaction each statement below commits on its own. If a step fails part way,
        // the tables and rows made before it stay in place, and those steps are skipped or
        // repeated harmlessly on the next attempt.
        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement()) {
            logger.info("[DB] Initializing database schema...");

            // Enable Foreign Key support for this session
            stmt.execute("PRAGMA foreign_keys = ON;");
            // The pool's init SQL also turns foreign keys on for each connection, so the ON DELETE
            // actions relied on by the migrations further down are enforced.
            logger.info("[DB] Foreign key support enabled.");

            // Clients table
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS clients ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "name TEXT NOT NULL, "
                    + "phone TEXT, "
                    + "secondary_phone TEXT, "
                    + "email TEXT, "
                    + "client_type TEXT DEFAULT 'فرد', " // 'فرد' or 'شركة'
                    + "role TEXT, "
                    + "national_id TEXT, "
                    + "commercial_register TEXT, "
                    + "id_issuing_authority TEXT, "
                    + "marital_status TEXT, "
                    + "tax_card TEXT, "
                    + "address TEXT, "
                    + "created_date INTEGER, "
                    + "attachments_folder TEXT, "
                    + "total_fees REAL DEFAULT 0, "
                    + "paid_fees REAL DEFAULT 0, "
                    + "remaining_fees REAL DEFAULT 0, "
                    + "client_source TEXT DEFAULT 'موكل مكتب', "
                    + "external_source TEXT"
                    + ");");
            // clients has no foreign keys of its own. Lawsuits, fee items, payments, companies and
            // powers of attorney all point at it with ON DELETE CASCADE, so deleting a client
            // removes those rows and, through them, their own cascading children.
            logger.info("[DB] 'clients' table checked/created.");

            // Migration: add new source columns if they don't exist yet
            try { stmt.executeUpdate("ALTER TABLE clients ADD COLUMN client_source TEXT DEFAULT 'موكل مكتب'"); } catch (SQLException ignored) {}
            // This is the upgrade pattern used throughout. On a new database the CREATE above
            // already has the column, so SQLite rejects the ALTER with a duplicate column error,
            // which is swallowed. On a database whose table predates the column, CREATE IF NOT
            // EXISTS does nothing and this ALTER adds the column. Any other ALTER error is
            // swallowed the same way.
            try { stmt.executeUpdate("ALTER TABLE clients ADD COLUMN external_source TEXT"); } catch (SQLException ignored) {}

            // Prosecution investigations table
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS prosecution_investigations ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "case_id INTEGER NOT NULL, "
                    + "police_report_number TEXT, "
                    + "prosecution_local_number TEXT, "
                    + "prosecution_central_number TEXT, "
                    + "investigation_date TEXT, "
                    + "prosecutor_name TEXT, "
                    + "prosecution_office TEXT, "
                    + "investigation_type TEXT, "
                    + "charges TEXT, "
                    + "investigation_result TEXT, "
                    + "witnesses TEXT, "
                    + "evidence TEXT, "
                    + "defendant_statement TEXT, "
                    + "victim_statement TEXT, "
                    + "next_hearing_date TEXT, "
                    + "investigation_status TEXT, "
                    + "notes TEXT, "
                    + "document_path TEXT, "
                    + "created_date INTEGER, "
                    + "FOREIGN KEY(case_id) REFERENCES lawsuits(id) ON DELETE CASCADE);");
            // This table references lawsuits before lawsuits is created. SQLite does not check a
            // parent table at CREATE time, only when foreign keys are enforced on writes, so this
            // order works.
            logger.info("[DB] 'prosecution_investigations' table checked/created.");

            // Power of Attorney table
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS power_of_attorney ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "poa_number TEXT, "
                    + "poa_office_number TEXT, "
                    + "client_id INTEGER NOT NULL, "
                    + "lawyer_id INTEGER, "
                    + "lawyer_name TEXT, "
                    + "issue_date TEXT, "
                    + "expiry_date TEXT, "
                    + "poa_type TEXT, "
                    + "issuing_authority TEXT, "
                    + "status TEXT DEFAULT 'ساري', "
                    + "document_path TEXT, "
                    + "created_date INTEGER, "
                    + "updated_date INTEGER, "
                    + "FOREIGN KEY(client_id) REFERENCES clients(id) ON DELETE CASCADE"
                    + ");");
            // status gets a default when an insert omits it. client_id is required and cascades on
            // client delete. lawyer_id is a plain integer with no foreign key clause;
            // deduplicateLawyers and the lawyer name migration update it directly.
            logger.info("[DB] 'power_of_attorney' table checked/created.");

            // Lawsuits table
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS lawsuits ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "client_id INTEGER, "
                    + "client_role TEXT, "
                    + "litigant_role TEXT, "
                    + "court_name TEXT, "
                    + "case_type TEXT, "
                    + "case_subject TEXT, "
                    + "case_number TEXT, "
                    + "case_year INTEGER, "
                    + "power_of_attorney_id INTEGER, "
                    + "power_of_attorney_number TEXT, "
                    + "case_registration_date TEXT, "
                    + "circuit_number TEXT, "
                    + "circuit_name TEXT, "
                    + "judge_name TEXT, "
                    + "case_file_number TEXT, "
                    + "office_number TEXT, "
                    + "classification TEXT, "
                    + "litigation_degree TEXT, "
                    + "authority TEXT, "
                    + "authority_name TEXT, "
                    + "lawyer_name TEXT, "
                    + "case_code TEXT, "
                    + "automatic_case_number TEXT, "
                    + "previous_circuit TEXT, "
                    + "first_degree_number TEXT, "
                    + "appeal_number TEXT, "
                    + "cassation_number TEXT, "
                    + "FOREIGN KEY(client_id) REFERENCES clients(id) ON DELETE CASCADE, "
                    + "FOREIGN KEY(power_of_attorney_id) REFERENCES power_of_attorney(id) ON DELETE SET NULL"
                    + ");");
            // Deleting a lawsuit cascades to every table below whose lawsuit foreign key uses ON
            // DELETE CASCADE. Deleting a power of attorney only clears power_of_attorney_id here,
            // because of SET NULL.
            logger.info("[DB] 'lawsuits' table checked/created.");

            // Litigants table
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS litigants ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "lawsuit_id INTEGER, "
                    + "name TEXT NOT NULL, "
                    + "phone TEXT, "
                    + "secondary_phone TEXT, "
                    + "email TEXT, "
                    + "litigant_type TEXT DEFAULT 'فرد', " // 'فرد' or 'شركة'
                    + "role TEXT, " // Litigant role
                    + "national_id TEXT, "
                    + "commercial_register TEXT, "
                    + "id_issuing_authority TEXT, "
                    + "marital_status TEXT, "
                    + "address TEXT, "
                    + "attachments_folder TEXT, "
                    + "created_date INTEGER, "
                    + "FOREIGN KEY (lawsuit_id) REFERENCES lawsuits(id) ON DELETE CASCADE"
                    + ");");
            // lawsuit_id is nullable, so a litigant can exist with no lawsuit. When it is set,
            // deleting that lawsuit deletes the litigant.
            logger.info("[DB] 'litigants' table checked/created.");

            // This is a junction table. The UNIQUE pair lets a client hold one role row per
            // lawsuit, and the INSERT OR IGNORE statements in migrateExistingRoleData rely on it
            // to drop duplicate pairs.
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS lawsuit_client_roles ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "lawsuit_id INTEGER NOT NULL, "
                    + "client_id INTEGER NOT NULL, "
                    + "dispute_role TEXT, "
                    + "primary_role TEXT NOT NULL, "
                    + "appeal_role TEXT, "
                    + "execution_role TEXT, "
                    + "cassation_role TEXT, "
                    + "created_date INTEGER, "
                    + "FOREIGN KEY(lawsuit_id) REFERENCES lawsuits(id) ON DELETE CASCADE, "
                    + "FOREIGN KEY(client_id) REFERENCES clients(id) ON DELETE CASCADE, "
                    + "UNIQUE(lawsuit_id, client_id)"
                    + ");");
            logger.info("[DB] 'lawsuit_client_roles' table checked/created.");

            // Same shape as lawsuit_client_roles, but keyed by litigant instead of client.
            // Deleting either the litigant or the lawsuit removes the row.
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS lawsuit_litigant_roles ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "lawsuit_id INTEGER NOT NULL, "
                    + "litigant_id INTEGER NOT NULL, "
                    + "dispute_role TEXT, "
                    + "primary_role TEXT NOT NULL, "
                    + "appeal_role TEXT, "
                    + "execution_role TEXT, "
                    + "cassation_role TEXT, "
                    + "created_date INTEGER, "
                    + "FOREIGN KEY(lawsuit_id) REFERENCES lawsuits(id) ON DELETE CASCADE, "
                    + "FOREIGN KEY(litigant_id) REFERENCES litigants(id) ON DELETE CASCADE, "
                    + "UNIQUE(lawsuit_id, litigant_id)"
                    + ");");
            logger.info("[DB] 'lawsuit_litigant_roles' table checked/created.");

            // Migration for existing tables: Add new role columns if they don't exist
            try {
                stmt.executeUpdate("ALTER TABLE lawsuit_client_roles ADD COLUMN dispute_role TEXT");
                // Logged only when the ALTER succeeds, so this line appears once, on the run that
                // upgrades an older database.
                logger.info("[DB] Added 'dispute_role' column to 'lawsuit_client_roles' table.");
            } catch (SQLException e) {
                // Column likely already exists
            }

            try {
                stmt.executeUpdate("ALTER TABLE lawsuit_client_roles ADD COLUMN execution_role TEXT");
                logger.info("[DB] Added 'execution_role' column to 'lawsuit_client_roles' table.");
            } catch (SQLException e) {
                // Column likely already exists
            }

            try {
                stmt.executeUpdate("ALTER TABLE lawsuit_litigant_roles ADD COLUMN dispute_role TEXT");
                logger.info("[DB] Added 'dispute_role' column to 'lawsuit_litigant_roles' table.");
            } catch (SQLException e) {
                // Column likely already exists
            }

            try {
                stmt.executeUpdate("ALTER TABLE lawsuit_litigant_roles ADD COLUMN execution_role TEXT");
                logger.info("[DB] Added 'execution_role' column to 'lawsuit_litigant_roles' table.");
            } catch (SQLException e) {
                // Column likely already exists
            }

            // Migration: Add attachments_folder column to existing litigants table if it doesn't exist
            try {
                stmt.executeUpdate("ALTER TABLE litigants ADD COLUMN attachments_folder TEXT");
                logger.info("[DB] Added 'attachments_folder' column to existing 'litigants' table.");
            } catch (SQLException e) {
                // Column likely already exists
                if (e.getMessage().contains("duplicate column name")) {
                    // Only errors whose message contains duplicate column name are logged. Any
                    // other SQLException from this ALTER passes silently, as in the neighbouring
                    // blocks.
                    logger.info("[DB] 'attachments_folder' column already exists in 'litigants' table.");
                }
            }

            // Opposing counsel table
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS opposing_counsel ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "lawsuit_id INTEGER UNIQUE, " // Ensure only one counsel per lawsuit
                    + "name TEXT NOT NULL, "
                    + "phone TEXT, "
                    + "secondary_phone TEXT, "
                    + "email TEXT, "
                    + "address TEXT, "
                    + "specialization TEXT, "
                    + "firm_name TEXT, "
                    + "created_date INTEGER, "
                    + "FOREIGN KEY(lawsuit_id) REFERENCES lawsuits(id) ON DELETE CASCADE"
                    + ");");
            // Because lawsuit_id is UNIQUE, a second counsel insert for the same lawsuit fails
            // with a constraint error. Rows with a NULL lawsuit_id are not limited, since SQLite
            // treats NULLs as distinct in a UNIQUE column.
            logger.info("[DB] 'opposing_counsel' table checked/created.");

            // Judicial sessions table
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS judicial_sessions ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "lawsuit_id INTEGER NOT NULL, "
                    + "session_date INTEGER, "
                    + "role_number TEXT, "
                    + "decision TEXT, "
                    + "executor TEXT, "
                        + "session_secretary TEXT, "
                    + "judge TEXT, "
                    + "next_session_date INTEGER, "
                    + "previous_session_decision TEXT, "
                    + "session_type TEXT, "
                    + "notes TEXT, "
                    + "session_time TEXT, "
                    + "FOREIGN KEY(lawsuit_id) REFERENCES lawsuits(id) ON DELETE CASCADE"
                    + ");");
            // session_date and next_session_date are INTEGER columns, while session_time is TEXT.
            // session_time is also added by an ALTER further down; on a fresh database that ALTER
            // hits the duplicate column case and is ignored.
            logger.info("[DB] 'judicial_sessions' table checked/created.");

            // Fee items table (associated with clients)
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS fee_items ("
                    + "item_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "client_id INTEGER NOT NULL, "
                    + "description TEXT NOT NULL, "
                    + "amount REAL NOT NULL DEFAULT 0, "
                    + "item_date TEXT, "
                    + "FOREIGN KEY(client_id) REFERENCES clients(id) ON DELETE CASCADE"
                    + ");");
            // fee_items hangs off clients, not lawsuits. Per-lawsuit fees live in
            // lawsuit_fee_items below.
            logger.info("[DB] 'fee_items' table checked/created.");

            // Lawsuit fee items table (lawsuit-specific fees)
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS lawsuit_fee_items ("
                    + "item_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "lawsuit_id INTEGER NOT NULL, "
                    + "client_id INTEGER NOT NULL, "
                    + "description TEXT NOT NULL, "
                    + "amount REAL NOT NULL DEFAULT 0, "
                    + "item_date TEXT, "
                    + "category TEXT DEFAULT 'عام', "
                    + "status TEXT DEFAULT 'مستحق', "
                    + "notes TEXT, "
                    + "created_date INTEGER, "
                    + "updated_date INTEGER, "
                    + "FOREIGN KEY(lawsuit_id) REFERENCES lawsuits(id) ON DELETE CASCADE, "
                    + "FOREIGN KEY(client_id) REFERENCES clients(id) ON DELETE CASCADE"
                    + ");");
            // Each row carries both lawsuit_id and client_id, and deleting either parent cascades
            // to it. stage_id is added later by ALTER, and so are agreement_id and fee_line_type,
            // in createFeeAgreementTables.
            logger.info("[DB] 'lawsuit_fee_items' table checked/created.");

            // Lawsuit payments table
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS lawsuit_payments ("
                    + "payment_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "lawsuit_id INTEGER NOT NULL, "
                    + "amount REAL NOT NULL, "
                    + "payment_date INTEGER NOT NULL, " // Storing as epoch milliseconds
                    + "notes TEXT, "
                    + "FOREIGN KEY(lawsuit_id) REFERENCES lawsuits(id) ON DELETE CASCADE"
                    + ");");
            // payment_date here is INTEGER epoch milliseconds, while the generic payments table
            // below stores it as TEXT. Code reading both tables has to convert them differently.
            logger.info("[DB] 'lawsuit_payments' table checked/created.");

            // Payments table (associated with clients - generic)
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS payments ("
                    + "payment_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "client_id INTEGER NOT NULL, "
                    + "amount REAL NOT NULL DEFAULT 0, "
                    + "payment_date TEXT NOT NULL, "
                    + "notes TEXT, "
                    + "FOREIGN KEY(client_id) REFERENCES clients(id) ON DELETE CASCADE"
                    + ");");
            logger.info("[DB] 'payments' table checked/created.");

            // App counters singleton table for atomic sequences
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS app_counters ("
                    + "id INTEGER PRIMARY KEY CHECK(id=1), "
                    + "client_count INTEGER NOT NULL DEFAULT 0, "
                    + "lawsuit_count INTEGER NOT NULL DEFAULT 0, "
                    + "session_count INTEGER NOT NULL DEFAULT 0, "
                    + "execution_procedure_count INTEGER NOT NULL DEFAULT 0, "
                    + "police_report_count INTEGER NOT NULL DEFAULT 0, "
                    + "expert_count INTEGER NOT NULL DEFAULT 0, "
                    + "administrative_task_count INTEGER NOT NULL DEFAULT 0, "
                    + "prosecution_investigation_count INTEGER NOT NULL DEFAULT 0, "
                    + "updated_at INTEGER"
                    + ");");
            // CHECK(id=1) lets the table hold at most one row, the one with id 1; an insert with
            // any other id is rejected. The row itself is ensured further down.
            logger.info("[DB] 'app_counters' table checked/created.");

            // Experts table
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS experts ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "case_id INTEGER NOT NULL, "
                    + "name TEXT, "
                    + "phone_number TEXT, "
                    + "address TEXT, "
                    + "specialization TEXT, "
                    + "appointment_decision_number TEXT, "
                    + "appointment_date TEXT, "
                    + "issuing_authority TEXT, "
                    + "assigned_task_description TEXT, "
                    + "task_receipt_date TEXT, "
                    + "first_meeting_date TEXT, "
                    + "report_due_date TEXT, "
                    + "report_submission_date TEXT, "
                    + "report_status TEXT, "
                    + "estimated_fees REAL DEFAULT 0.0, "
                    + "paid_fees REAL DEFAULT 0.0, "
                    + "payment_date TEXT, "
                    + "payment_receipt_number TEXT, "
                    + "final_report_path TEXT, "
                    + "notes TEXT, "
                    + "created_date INTEGER, "
                    + "FOREIGN KEY(case_id) REFERENCES lawsuits(id) ON DELETE CASCADE"
                    + ");");
            // Experts link to lawsuits through case_id, not lawsuit_id, which is why the
            // stage-linking UPDATE for experts matches on case_id.
            logger.info("[DB] 'experts' table checked/created.");

            // Companies table - For managing company information and legal documentation
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS companies ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "client_id INTEGER NOT NULL, " // Link to client (owner of the company record)
                    + "company_type TEXT NOT NULL, " // 'شركة عميلة' or 'صاحب ممارسة مهنية'
                    + "proposed_name TEXT, " // الاسم المقترح
                    + "alternative_names TEXT, " // أسماء بديلة (مفصولة بفواصل)
                    + "legal_form TEXT, " // شكل قانوني (فردي / تضامن / توصية / مساهمة / ذ.م.م)
                    + "capital REAL DEFAULT 0, " // رأس المال
                    + "currency TEXT DEFAULT '$', " // العملة
                    + "paid_capital REAL DEFAULT 0, " // رأس المال المسدد
                    + "main_activity TEXT, " // النشاط أو الحرفة
                    + "sub_activities TEXT, " // الأنشطة الفرعية (مفصولة بفواصل)
                    + "purpose TEXT, " // الغرض
                    + "manager_name TEXT, " // اسم المدير أو المفوض
                    + "manager_title TEXT, " // صفة المدير (مدير / رئيس مجلس إدارة / الشريك المؤسس)
                    + "manager_national_id TEXT, " // الرقم القومي للمدير
                    + "manager_phone TEXT, " // هاتف المدير
                    + "manager_email TEXT, " // إيميل المدير
                    + "headquarters TEXT, " // المقر أو مقر العمل
                    + "governorate TEXT, " // المحافظة
                    + "city TEXT, " // مدينة أو مركز
                    + "postal_code TEXT, " // الرقم البريدي
                    + "government_authority TEXT, " // الوزارة أو الجهة الحكومية
                    + "other_authority TEXT, " // جهة أخرى
                    + "commercial_register_number TEXT, " // رقم السجل التجاري
                    + "register_issue_date TEXT, " // تاريخ إصدار السجل
                    + "register_expiry_date TEXT, " // تاريخ نهاية السجل (إن وُجد كما غاب)
                    + "register_issuer TEXT, " // الجهة المصدرة للسجل
                    + "register_status TEXT, " // حالة السجل (نشط / موقوف / ملغي)
                    + "tax_file_number TEXT, " // رقم الملف الضريبي
                    + "tax_card_number TEXT, " // رقم البطاقة الضريبية
                    + "tax_card_issue_date TEXT, " // تاريخ إصدار البطاقة
                    + "tax_card_expiry_date TEXT, " // مدة صلاحية البطاقة
                    + "tax_office TEXT, " // مكتب الضرائب المختص
                    + "chamber_membership_number TEXT, " // رقم العضوية بالشهر العقاري أو الغرفة التجارية
                    + "chamber_expiry_date TEXT, " // تاريخ انتهاء الغرفة
                    + "chamber_name TEXT, " // اسم الغرفة
                    + "notes TEXT, " // ملاحظات
                    + "attachments_folder TEXT, " // مسار مجلد المرفقات
                    + "created_date INTEGER, "
                    + "updated_date INTEGER, "
                    + "FOREIGN KEY(client_id) REFERENCES clients(id) ON DELETE CASCADE"
                    + ");");
            // A companies row belongs to a client and cascades on client delete. Partners,
            // company_fee_items, company_payments and company_expenses below cascade from
            // companies in turn.
            logger.info("[DB] 'companies' table checked/created.");

            // Partners table - For company partners/shareholders
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS partners ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "company_id INTEGER NOT NULL, " // Link to company
                    + "name TEXT NOT NULL, " // Partner name
                    + "partner_type TEXT DEFAULT 'فرد', " // 'فرد' or 'شركة'
                    + "national_id TEXT, " // Individual: National ID
                    + "commercial_register TEXT, " // Corporate: Commercial Register
                    + "share_percentage REAL DEFAULT 0, " // نسبة المشاركة
                    + "share_value REAL DEFAULT 0, " // قيمة الحصة
                    + "nationality TEXT, " // الجنسية
                    + "phone TEXT, "
                    + "email TEXT, "
                    + "address TEXT, "
                    + "notes TEXT, "
                    + "created_date INTEGER, "
                    + "updated_date INTEGER, "
                    + "FOREIGN KEY(company_id) REFERENCES companies(id) ON DELETE CASCADE"
                    + ");");
            // share_percentage and share_value default to 0. Nothing in this table makes one
            // company's partner percentages add up to a total.
            logger.info("[DB] 'partners' table checked/created.");

            // Company Fee Items table - For the "Fees" tab
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS company_fee_items ("
                    + "item_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "company_id INTEGER NOT NULL, "
                    + "client_id INTEGER NOT NULL, "
                    + "description TEXT NOT NULL, "
                    + "amount REAL NOT NULL DEFAULT 0, "
                    + "item_date TEXT, "
                    + "status TEXT DEFAULT 'مستحق', " // مستحق / مدفوع / معفاة
                    + "notes TEXT, "
                    + "created_date INTEGER, "
                    + "updated_date INTEGER, "
                    + "FOREIGN KEY(company_id) REFERENCES companies(id) ON DELETE CASCADE, "
                    + "FOREIGN KEY(client_id) REFERENCES clients(id) ON DELETE CASCADE"
                    + ");");
            logger.info("[DB] 'company_fee_items' table checked/created.");

            // Company Payments table - For tracking fee payments
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS company_payments ("
                    + "payment_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "company_id INTEGER NOT NULL, "
                    + "amount REAL NOT NULL, "
                    + "payment_date INTEGER NOT NULL, " // payment received date (epoch ms)
                    + "payment_method TEXT, " // طريقة التحصيل (كاش / تحويل بنكي / شيك)
                    + "linked_fee_item_id INTEGER, " // optional link to company_fee_items
                    + "notes TEXT, "
                    + "FOREIGN KEY(company_id) REFERENCES companies(id) ON DELETE CASCADE, "
                    + "FOREIGN KEY(linked_fee_item_id) REFERENCES company_fee_items(item_id) ON DELETE SET NULL"
                    + ");");
            // linked_fee_item_id is optional. Deleting that fee item sets it to NULL and keeps the
            // payment, while deleting the company removes the payment.
            logger.info("[DB] 'company_payments' table checked/created.");

            // Company Expenses table - For tracking expenses (مصروفات)
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS company_expenses ("
                    + "expense_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "company_id INTEGER NOT NULL, "
                    + "description TEXT NOT NULL, "
                    + "amount REAL NOT NULL DEFAULT 0, "
                    + "expense_date TEXT, "
                    + "notes TEXT, "
                    + "FOREIGN KEY(company_id) REFERENCES companies(id) ON DELETE CASCADE"
                    + ");");
            // fund_id and expense_category are added to this table later, in
            // createFeeAgreementTables.
            logger.info("[DB] 'company_expenses' table checked/created.");

            // Lawsuit Expenses table — standalone expenses for a lawsuit (independent of fee items)
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS lawsuit_expenses ("
                    + "expense_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "lawsuit_id INTEGER NOT NULL, "
                    + "description TEXT NOT NULL, "
                    + "amount REAL NOT NULL DEFAULT 0, "
                    + "expense_date TEXT, "
                    + "FOREIGN KEY(lawsuit_id) REFERENCES lawsuits(id) ON DELETE CASCADE"
                    + ");");
            // This table later gains stage_id, fund_id and expense_category through ALTER
            // statements.
            logger.info("[DB] 'lawsuit_expenses' table checked/created.");

            // Ensure singleton row exists in app_counters
            String upsert = "INSERT INTO app_counters (id, client_count, lawsuit_count, session_count, execution_procedure_count, police_report_count, expert_count, administrative_task_count, prosecution_investigation_count, updated_at) " +
                    "SELECT 1, 0, 0, 0, 0, 0, 0, 0, 0, CAST(strftime('%s','now')*1000 AS INTEGER) "
                    + "WHERE NOT EXISTS (SELECT 1 FROM app_counters WHERE id = 1)";
            // WHERE NOT EXISTS turns the insert into a no-op when row 1 is already present, so
            // stored counts survive a restart; a client_count of 12 stays 12. updated_at is
            // strftime seconds times 1000, which gives milliseconds with the last three digits
            // zero.
            try (PreparedStatement ps = conn.prepareStatement(upsert)) {
                ps.executeUpdate();
            }
            logger.info("[DB] 'app_counters' singleton row ensured.");

            // Administrative Tasks table
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS administrative_tasks ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "lawsuit_id INTEGER NOT NULL, "
                    + "client_id INTEGER, "
                    + "title TEXT NOT NULL, "
                    + "task_type TEXT, " // 'إقران' or 'إعلان'
                    + "task_category TEXT, "
                    + "priority TEXT DEFAULT 'عادي', "
                    + "status TEXT DEFAULT 'جديد', "
                    + "assigned_to TEXT, "
                    + "responsible_person TEXT, "
                    + "due_date TEXT, " // YYYY-MM-DD
                    + "completion_date TEXT, "
                    + "description TEXT, "
                    + "notes TEXT, "
                    + "expenses REAL DEFAULT 0.0, "
                    + "expense_notes TEXT, "
                    + "created_date INTEGER, "
                    + "updated_date INTEGER, "
                    + "FOREIGN KEY (client_id) REFERENCES clients(id) ON DELETE CASCADE"
                    + ");");
            // Only client_id carries a foreign key clause; lawsuit_id is a required plain integer.
            // The stage_id column added later does cascade from litigation_stages, and
            // assigned_lawyer_id is added later too.
            logger.info("[DB] 'administrative_tasks' table checked/created.");

            // Task Attachments table
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS task_attachments ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "task_id INTEGER NOT NULL, "
                    + "file_name TEXT NOT NULL, "
                    + "file_path TEXT NOT NULL, "
                    + "file_size INTEGER DEFAULT 0, "
                    + "upload_date INTEGER, "
                    + "FOREIGN KEY (task_id) REFERENCES administrative_tasks(id) ON DELETE CASCADE"
                    + ");");
            // Attachment rows go with their task through the cascade. file_path is only a stored
            // string, so deleting a row does not touch the file itself.
            logger.info("[DB] 'task_attachments' table checked/created.");

            // Task Categories table
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS task_categories ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "name TEXT UNIQUE NOT NULL, "
                    + "description TEXT, "
                    + "created_date INTEGER"
                    + ");");
            // The UNIQUE name is what lets the default-category loop below use INSERT OR IGNORE
            // without adding duplicates on later runs.
            logger.info("[DB] 'task_categories' table checked/created.");

            // Police Reports table
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS police_reports ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "case_id INTEGER NOT NULL, "
                    + "report_number TEXT, "
                    + "report_date TEXT, "
                    + "police_station TEXT, "
                    + "officer_name TEXT, "
                    + "incident_datetime INTEGER, "
                    + "incident_description TEXT, "
                    + "notes TEXT, "
                    + "document_path TEXT, "
                    + "initial_report_number TEXT, "
                    + "dispatch_number TEXT, "
                    + "administrative_number TEXT, "
                    + "primary_case_number TEXT, "
                    + "created_date INTEGER, "
                    + "FOREIGN KEY(case_id) REFERENCES lawsuits(id) ON DELETE CASCADE"
                    + ");");
            // Linked through case_id, like experts. stage_id is added later by ALTER.
            logger.info("[DB] 'police_reports' table checked/created.");

            // Insert default task categories if they don't exist
            String[] defaultCategories = {
                    "استخراج مستندات", "متابعة إعلان", "إجراء بنكي", "تسجيل عقد",
                    "مهمة داخلية", "استشارة قانونية", "مراجعة وثائق", "متابعة محكمة"
            };

            // The eight fixed categories are inserted one at a time. A name that already exists
            // makes its insert a silent no-op, so a default category is re-added on a later start
            // only when no row with that exact name remains.
            for (String category : defaultCategories) {
                String insertCategory = "INSERT OR IGNORE INTO task_categories (name, description, created_date) VALUES (?, ?, ?)";
                try (PreparedStatement ps = conn.prepareStatement(insertCategory)) {
                    ps.setString(1, category);
                    ps.setString(2, "تصنيف افتراضي للأعمال الإدارية");
                    // created_date is read for each row, so the eight rows can differ by a few
                    // milliseconds.
                    ps.setLong(3, System.currentTimeMillis());
                    ps.executeUpdate();
                }
            }

            // Later ALTERs add execution_type, circular_number, execution_officer,
            // grace_period_days, request_id and stage_id to this table.
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS execution_procedures ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "lawsuit_id INTEGER NOT NULL, "
                    + "procedure_type TEXT NOT NULL, "
                    + "submission_method TEXT, "
                    + "request_date TEXT, "
                    + "decision_date TEXT, "
                    + "status TEXT NOT NULL, "
                    + "result_summary TEXT, "
                    + "ruling_text TEXT, "
                    + "attachments_folder TEXT, "
                    + "FOREIGN KEY(lawsuit_id) REFERENCES lawsuits(id) ON DELETE CASCADE"
                    + ");");
            logger.info("[DB] 'execution_procedures' table checked/created.");

            // This message comes after the execution_procedures step, even though the category
            // inserts already ran in the loop above.
            logger.info("[DB] Default task categories inserted.");

            // Calendar Events table
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS calendar_events ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "title TEXT NOT NULL, "
                    + "description TEXT, "
                    + "event_date TEXT NOT NULL, "
                    + "event_time TEXT, "
                    + "event_type TEXT NOT NULL, "
                    + "priority TEXT NOT NULL, "
                    + "lawsuit_id INTEGER, "
                    + "client_id INTEGER, "
                    + "location TEXT, "
                    + "notes TEXT, "
                    + "notification_enabled INTEGER DEFAULT 1, "
                    + "notification_minutes_before INTEGER DEFAULT 60, "
                    + "completed INTEGER DEFAULT 0, "
                    + "created_at INTEGER NOT NULL, "
                    + "updated_at INTEGER NOT NULL, "
                    + "FOREIGN KEY(lawsuit_id) REFERENCES lawsuits(id) ON DELETE CASCADE, "
                    + "FOREIGN KEY(client_id) REFERENCES clients(id) ON DELETE CASCADE"
                    + ");");
            // created_at and updated_at are NOT NULL with no default, so every insert must supply
            // them. Notifications default to enabled, 60 minutes before the event, and completed
            // defaults to 0.
            logger.info("[DB] 'calendar_events' table checked/created.");

            // Event Notifications table (for tracking notification status)
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS event_notifications ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "event_id INTEGER NOT NULL, "
                    + "notification_time INTEGER NOT NULL, "
                    + "shown INTEGER DEFAULT 0, "
                    + "dismissed INTEGER DEFAULT 0, "
                    + "created_at INTEGER NOT NULL, "
                    + "FOREIGN KEY(event_id) REFERENCES calendar_events(id) ON DELETE CASCADE"
                    + ");");
            // Deleting a calendar event removes its notification rows through the cascade.
            logger.info("[DB] 'event_notifications' table checked/created.");

            // Judgments table
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS judgments ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "lawsuit_id INTEGER NOT NULL, "
                    + "case_number TEXT, "
                    + "case_year TEXT, "
                    + "authority_name TEXT, "
                    + "stage TEXT, "             // ابتدائى، استئناف، نقض
                    + "type TEXT, "              // حضورى، غيابى، وجاهى
                    + "judgment_date TEXT, "
                    + "reception_date TEXT, "
                    + "appeal_duration INTEGER, " // عدد الأيام (15, 30, 40, 60)
                    + "appeal_deadline TEXT, "    // يحسب تلقائياً
                    + "verdict_text TEXT, "       // منطوق الحكم
                    + "attachment_path TEXT, "    // مسار المرفق الواحد
                    + "created_date INTEGER, "
                    + "updated_date INTEGER, "
                    + "FOREIGN KEY(lawsuit_id) REFERENCES lawsuits(id) ON DELETE CASCADE"
                    + ");");
            logger.info("[DB] 'judgments' table checked/created.");

            // The composite primary key blocks a repeat of the same ordered pair. The reversed
            // pair is a different key, so this constraint does not block it.
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS related_lawsuits ("
                    + "lawsuit_id_1 INTEGER NOT NULL, "
                    + "lawsuit_id_2 INTEGER NOT NULL, "
                    + "created_date INTEGER, "
                    + "PRIMARY KEY (lawsuit_id_1, lawsuit_id_2), "
                    + "FOREIGN KEY(lawsuit_id_1) REFERENCES lawsuits(id) ON DELETE CASCADE, "
                    + "FOREIGN KEY(lawsuit_id_2) REFERENCES lawsuits(id) ON DELETE CASCADE"
                    + ");");
            logger.info("[DB] 'related_lawsuits' table checked/created.");


            // Migration: Migrate existing data from old role columns to new junction tables
            migrateExistingRoleData(conn);

            // Litigation Stages table - multi-degree lawsuit management
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS litigation_stages ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "lawsuit_id INTEGER NOT NULL, "
                    + "stage_type TEXT NOT NULL DEFAULT 'PRIMARY', " // PRIMARY, APPEAL, CASSATION, EXECUTION, ALTERNATE
                    + "case_number TEXT, "
                    + "case_year INTEGER, "
                    + "court_name TEXT, "
                    + "status TEXT DEFAULT 'جارية', " // جارية، منتهية، تم الطعن، تمت الإحالة لمرحلة أخرى
                    + "case_registration_date TEXT, "
                    + "circuit_number TEXT, "
                    + "circuit_name TEXT, "
                    + "judge_name TEXT, "
                    + "case_file_number TEXT, "
                    + "office_number TEXT, "
                    + "classification TEXT, "
                    + "authority TEXT, "
                    + "authority_name TEXT, "
                    + "lawyer_name TEXT, "
                    + "automatic_case_number TEXT, "
                    + "previous_circuit TEXT, "
                    + "power_of_attorney_id INTEGER, "
                    + "notes TEXT, "
                    + "is_deleted INTEGER DEFAULT 0, "
                    + "created_date INTEGER, "
                    + "updated_date INTEGER, "
                    + "FOREIGN KEY(lawsuit_id) REFERENCES lawsuits(id) ON DELETE CASCADE, "
                    + "FOREIGN KEY(power_of_attorney_id) REFERENCES power_of_attorney(id) ON DELETE SET NULL"
                    + ");");
            // stage_type defaults to PRIMARY and is_deleted to 0. Rows made by
            // migrateToStagesSystem set both of these explicitly.
            logger.info("[DB] 'litigation_stages' table checked/created.");

            // Migration: Add stage_id columns to operational tables
            String[] stageIdAlters = {
                "ALTER TABLE judicial_sessions ADD COLUMN stage_id INTEGER REFERENCES litigation_stages(id) ON DELETE CASCADE",
                "ALTER TABLE administrative_tasks ADD COLUMN stage_id INTEGER REFERENCES litigation_stages(id) ON DELETE CASCADE",
                "ALTER TABLE judgments ADD COLUMN stage_id INTEGER REFERENCES litigation_stages(id) ON DELETE CASCADE",
                "ALTER TABLE experts ADD COLUMN stage_id INTEGER REFERENCES litigation_stages(id) ON DELETE CASCADE",
                "ALTER TABLE police_reports ADD COLUMN stage_id INTEGER REFERENCES litigation_stages(id) ON DELETE CASCADE",
                "ALTER TABLE prosecution_investigations ADD COLUMN stage_id INTEGER REFERENCES litigation_stages(id) ON DELETE CASCADE",
                "ALTER TABLE execution_procedures ADD COLUMN stage_id INTEGER REFERENCES litigation_stages(id) ON DELETE CASCADE",
                "ALTER TABLE opposing_counsel ADD COLUMN stage_id INTEGER REFERENCES litigation_stages(id) ON DELETE CASCADE",
                "ALTER TABLE lawsuit_fee_items ADD COLUMN stage_id INTEGER REFERENCES litigation_stages(id) ON DELETE CASCADE",
                "ALTER TABLE lawsuit_payments ADD COLUMN stage_id INTEGER REFERENCES litigation_stages(id) ON DELETE CASCADE",
                "ALTER TABLE lawsuit_expenses ADD COLUMN stage_id INTEGER REFERENCES litigation_stages(id) ON DELETE CASCADE"
            };
            // Adds a nullable stage_id to eleven tables, each cascading from litigation_stages, so
            // deleting a stage deletes the records linked to it. These columns must exist before
            // migrateToStagesSystem runs its UPDATE statements. SQLite only accepts an added
            // REFERENCES column whose default is NULL while foreign keys are on, which holds here
            // since none has a default.
            for (String alter : stageIdAlters) {
                try { stmt.executeUpdate(alter); } catch (SQLException ignored) {}
            }
            logger.info("[DB] stage_id columns ensured on all operational tables.");

            // Migration: Add client_role and opponent_role to litigation_stages
            try {
                // Existing rows read the default text once the column is added, so stages made
                // before this upgrade carry the default client role.
                stmt.executeUpdate("ALTER TABLE litigation_stages ADD COLUMN client_role TEXT DEFAULT 'غير محدد'");
                logger.info("[DB] Added 'client_role' column to 'litigation_stages' table.");
            } catch (SQLException e) { /* already exists */ }
            try {
                stmt.executeUpdate("ALTER TABLE litigation_stages ADD COLUMN opponent_role TEXT DEFAULT 'غير محدد'");
                logger.info("[DB] Added 'opponent_role' column to 'litigation_stages' table.");
            } catch (SQLException e) { /* already exists */ }

            // Migration: Create default stages for existing lawsuits and link records
            migrateToStagesSystem(conn);

            // Migration: Add session_time column to judicial_sessions
            try {
                stmt.executeUpdate("ALTER TABLE judicial_sessions ADD COLUMN session_time TEXT");
                logger.info("[DB] Added 'session_time' column to 'judicial_sessions' table.");
            } catch (SQLException e) { /* Column already exists */ }

            // Migration: Add execution_type column to execution_procedures
            try {
                // Procedures that existed before this column read REQUEST through the default.
                stmt.executeUpdate("ALTER TABLE execution_procedures ADD COLUMN execution_type TEXT DEFAULT 'REQUEST'");
                logger.info("[DB] Added 'execution_type' column to 'execution_procedures' table.");
            } catch (SQLException e) { /* Column already exists */ }

            // Migration: Add circular_number column to execution_procedures
            try {
                stmt.executeUpdate("ALTER TABLE execution_procedures ADD COLUMN circular_number TEXT");
                logger.info("[DB] Added 'circular_number' column to 'execution_procedures' table.");
            } catch (SQLException e) { /* Column already exists */ }

            // Migration: Add execution_officer column to execution_procedures
            try {
                stmt.executeUpdate("ALTER TABLE execution_procedures ADD COLUMN execution_officer TEXT");
                logger.info("[DB] Added 'execution_officer' column to 'execution_procedures' table.");
            } catch (SQLException e) { /* Column already exists */ }

            // Migration: Add grace_period_days column to execution_procedures
            try {
                // Rows that existed before this column read 15 through the default.
                stmt.executeUpdate("ALTER TABLE execution_procedures ADD COLUMN grace_period_days INTEGER DEFAULT 15");
                logger.info("[DB] Added 'grace_period_days' column to 'execution_procedures' table.");
            } catch (SQLException e) { /* Column already exists */ }

            // Migration: Add request_id column to execution_procedures (links ORDER → source REQUEST)
            try {
                // request_id points back into the same table. Deleting the referenced procedure
                // sets it to NULL; the row that points at it is kept.
                stmt.executeUpdate("ALTER TABLE execution_procedures ADD COLUMN request_id INTEGER REFERENCES execution_procedures(id) ON DELETE SET NULL");
                logger.info("[DB] Added 'request_id' column to 'execution_procedures' table.");
            } catch (SQLException e) { /* Column already exists */ }

            // Document templates table
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS document_templates ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "name TEXT NOT NULL, "
                    + "template_key TEXT UNIQUE, "
                    + "html_content TEXT, "
                    + "is_custom INTEGER DEFAULT 0, "
                    + "created_date INTEGER, "
                    + "updated_date INTEGER"
                    + ");");
            // template_key is UNIQUE, but SQLite still allows several rows whose key is NULL.
            logger.info("[DB] 'document_templates' table checked/created.");

            // Legal documents table
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS legal_documents ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "title TEXT NOT NULL, "
                    + "file_path TEXT NOT NULL, "
                    + "html_content TEXT, "
                    + "lawsuit_id INTEGER REFERENCES lawsuits(id) ON DELETE SET NULL, "
                    + "client_id INTEGER REFERENCES clients(id) ON DELETE SET NULL, "
                    + "stage_id INTEGER REFERENCES litigation_stages(id) ON DELETE SET NULL, "
                    + "created_date INTEGER"
                    + ");");
            // Every link here uses ON DELETE SET NULL, so a document row outlives the lawsuit,
            // client or stage it was tied to.
            logger.info("[DB] 'legal_documents' table checked/created.");

            // General purpose attachments table
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS attachments ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "file_name TEXT NOT NULL, "
                    + "file_path TEXT NOT NULL, "
                    + "file_size INTEGER DEFAULT 0, "
                    + "upload_date INTEGER, "
                    + "entity_type TEXT NOT NULL, "
                    + "entity_id INTEGER NOT NULL, "
                    + "lawsuit_id INTEGER REFERENCES lawsuits(id) ON DELETE SET NULL, "
                    + "stage_id INTEGER REFERENCES litigation_stages(id) ON DELETE SET NULL"
                    + ");");
            // entity_type and entity_id name the owning record without a foreign key, so the
            // database does not remove an attachment row when that record is deleted. Only
            // lawsuit_id and stage_id are cleared on delete.
            logger.info("[DB] 'attachments' table checked/created.");

            // Lawyers table - Lawyer accounts and profiles
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS lawyers ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "name TEXT NOT NULL, "
                    + "national_id TEXT, "
                    + "bar_association_number TEXT UNIQUE, "
                    + "license_number TEXT, "
                    + "phone TEXT, "
                    + "secondary_phone TEXT, "
                    + "email TEXT, "
                    + "address TEXT, "
                    + "specialization TEXT, "
                    + "law_firm TEXT, "              // مكتب المحاماة
                    + "office_name TEXT, "            // اسم المكتب أو الشركة
                    + "username TEXT UNIQUE, "
                    + "password_hash TEXT, "
                    + "password_salt TEXT, "
                    + "role TEXT DEFAULT 'LAWYER', "  // 'ADMIN' or 'LAWYER'
                    + "is_active INTEGER DEFAULT 1, "
                    + "last_login INTEGER, "
                    + "notes TEXT, "
                    + "attachments_folder TEXT, "
                    + "created_date INTEGER NOT NULL, "
                    + "updated_date INTEGER"
                    + ");");
            // username and bar_association_number are UNIQUE, yet more than one row may hold NULL
            // in them. created_date is required and has no default.
            logger.info("[DB] 'lawyers' table checked/created.");

            // Ensure unique index on name (COLLATE NOCASE for case-insensitive duplicate prevention)
            try {
                // NOCASE folds ASCII letter case, so names that differ only in ASCII case collide.
                // If existing rows already collide, SQLite refuses to build the index, and the
                // catch below merges the duplicates before retrying.
                stmt.executeUpdate("CREATE UNIQUE INDEX IF NOT EXISTS idx_lawyers_name_unique ON lawyers(name COLLATE NOCASE)");
                logger.info("[DB] Unique index on lawyers.name checked/created.");
            } catch (SQLException dupEx) {
                logger.info("[DB] Duplicate lawyers detected, cleaning up before creating unique index...");
                // deduplicateLawyers repoints references and deletes the extra rows before the
                // retry. A SQLException it throws leaves this catch block and reaches the outer
                // handler, which rethrows it.
                deduplicateLawyers(conn);
                try {
                    stmt.executeUpdate("CREATE UNIQUE INDEX IF NOT EXISTS idx_lawyers_name_unique ON lawyers(name COLLATE NOCASE)");
                    logger.info("[DB] Unique index on lawyers.name created after cleanup.");
                } catch (SQLException retryEx) {
                    // A second failure is only logged, and initialization carries on without the
                    // index.
                    logger.error("[DB] Could not create unique index on lawyers.name: " + retryEx.getMessage());
                }
            }

            // Migration: Add lawyer_id to existing tables that use lawyer_name
            try {
                // The lawyer id columns sit beside the existing lawyer_name text columns. Each id
                // is set to NULL if its lawyer row is deleted.
                stmt.executeUpdate("ALTER TABLE lawsuits ADD COLUMN responsible_lawyer_id INTEGER REFERENCES lawyers(id) ON DELETE SET NULL");
                logger.info("[DB] Added 'responsible_lawyer_id' to 'lawsuits' table.");
            } catch (SQLException e) { /* Column already exists */ }

            try {
                stmt.executeUpdate("ALTER TABLE litigation_stages ADD COLUMN lawyer_id INTEGER REFERENCES lawyers(id) ON DELETE SET NULL");
                logger.info("[DB] Added 'lawyer_id' to 'litigation_stages' table.");
            } catch (SQLException e) { /* Column already exists */ }

            try {
                stmt.executeUpdate("ALTER TABLE administrative_tasks ADD COLUMN assigned_lawyer_id INTEGER REFERENCES lawyers(id) ON DELETE SET NULL");
                logger.info("[DB] Added 'assigned_lawyer_id' to 'administrative_tasks' table.");
            } catch (SQLException e) { /* Column already exists */ }

            try {
                stmt.executeUpdate("ALTER TABLE companies ADD COLUMN responsible_lawyer_id INTEGER REFERENCES lawyers(id) ON DELETE SET NULL");
                logger.info("[DB] Added 'responsible_lawyer_id' to 'companies' table.");
            } catch (SQLException e) { /* Column already exists */ }

            // attending_lawyer_id is added to both sessions and prosecution investigations, and
            // deduplicateLawyers repoints both.
            try {
                stmt.executeUpdate("ALTER TABLE judicial_sessions ADD COLUMN attending_lawyer_id INTEGER REFERENCES lawyers(id) ON DELETE SET NULL");
                logger.info("[DB] Added 'attending_lawyer_id' to 'judicial_sessions' table.");
            } catch (SQLException e) { /* Column already exists */ }

            try {
                stmt.executeUpdate("ALTER TABLE prosecution_investigations ADD COLUMN attending_lawyer_id INTEGER REFERENCES lawyers(id) ON DELETE SET NULL");
                logger.info("[DB] Added 'attending_lawyer_id' to 'prosecution_investigations' table.");
            } catch (SQLException e) { /* Column already exists */ }

            // Migration: Auto-populate lawyers table from existing lawyer_name values
            migrateLawyerNamesToLawyersTable(conn);

            // Fee agreement tables and migration
            createFeeAgreementTables(stmt);
            logger.info("[DB] Fee agreement tables checked/created.");

            logger.info("[DB] Database schema initialization complete.");

            // Run versioned migrations
            MigrationRunner.run(conn);

            // Reached only when every step above, MigrationRunner included, returned normally.
            schemaInitialized.set(true);
        } catch (SQLException e) {
            logger.error("[DB] CRITICAL ERROR initializing database schema: " + e.getMessage(), e);
            // Logged with the stack trace and rethrown so the caller sees the failure. The flag
            // stays false.
            throw e;
        }
    }

    /**
     * Migrates existing role data from old role columns to new junction tables.
     * This ensures data compatibility when upgrading to the new role system.
     */
    private static void migrateExistingRoleData(Connection conn) throws SQLException {
        logger.info("[DB] Starting migration of existing role data...");

        try {
            // Check if migration has already been done by looking for any data in junction tables
            String checkMigration = "SELECT COUNT(*) FROM lawsuit_client_roles";
            try (PreparedStatement checkStmt = conn.prepareStatement(checkMigration);
                 ResultSet rs = checkStmt.executeQuery()) {
                // Any row in lawsuit_client_roles counts as already migrated. The copy therefore
                // runs on each start until the table first holds a row; when there are no lawsuits
                // to copy, it just inserts nothing again.
                if (rs.next() && rs.getInt(1) > 0) {
                    logger.info("[DB] Role data migration already completed, skipping.");
                    return;
                }
            }

            // Migrate client roles from lawsuits table
            String migrateClientRoles = """
                INSERT OR IGNORE INTO lawsuit_client_roles (lawsuit_id, client_id, primary_role, created_date)
                SELECT l.id, l.client_id, l.client_role, CAST(strftime('%s','now')*1000 AS INTEGER)
                FROM lawsuits l
                WHERE l.client_id IS NOT NULL
                AND l.client_role IS NOT NULL
                AND l.client_role != ''
                """;

            // Worked example: lawsuit 7 with client_id 3 and a non-empty client_role gets the pair
            // (7, 3) with that role as primary_role. Lawsuits with a NULL or empty role are
            // skipped, which keeps the NOT NULL primary_role satisfied.
            try (PreparedStatement migrateStmt = conn.prepareStatement(migrateClientRoles)) {
                int migratedRows = migrateStmt.executeUpdate();
                logger.info("[DB] Migrated " + migratedRows + " client roles from lawsuits table.");
            }

            // Also migrate from clients table if they have role data
            String migrateFromClients = """
                INSERT OR IGNORE INTO lawsuit_client_roles (lawsuit_id, client_id, primary_role, created_date)
                SELECT l.id, c.id, c.role, CAST(strftime('%s','now')*1000 AS INTEGER)
                FROM clients c
                JOIN lawsuits l ON l.client_id = c.id
                WHERE c.role IS NOT NULL
                AND c.role != ''
                AND NOT EXISTS (
                    SELECT 1 FROM lawsuit_client_roles lcr
                    WHERE lcr.lawsuit_id = l.id AND lcr.client_id = c.id
                )
                """;

            // Fills in pairs the first copy left out, using the client's own role column.
            // Continuing the example: if lawsuit 8 also has client_id 3 but an empty client_role,
            // pair (8, 3) is added with clients.role. Pair (7, 3) already exists, so NOT EXISTS
            // skips it.
            try (PreparedStatement migrateFromClientsStmt = conn.prepareStatement(migrateFromClients)) {
                int additionalRows = migrateFromClientsStmt.executeUpdate();
                logger.info("[DB] Migrated " + additionalRows + " additional client roles from clients table.");
            }

            logger.info("[DB] Role data migration completed successfully.");

        } catch (SQLException e) {
            // Only the message is logged, and the exception is rethrown. That aborts
            // initializeDatabaseSchema before the tables after this call are created.
            logger.error("[DB] Error during role data migration: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Migrates existing lawsuits to use the litigation stages system.
     * Creates a default stage for each existing lawsuit and links operational records to these stages.
     */
    private static void migrateToStagesSystem(Connection conn) throws SQLException {
        logger.info("[DB] Starting migration to litigation stages system...");

        try {
            // Check if migration has already been done
            String checkMigration = "SELECT COUNT(*) FROM litigation_stages";
            try (PreparedStatement checkStmt = conn.prepareStatement(checkMigration);
                 ResultSet rs = checkStmt.executeQuery()) {
                // A single existing stage of any lawsuit stops the whole migration, so the copy
                // runs only on a database that has no stages at all.
                if (rs.next() && rs.getInt(1) > 0) {
                    logger.info("[DB] Stages migration already completed, skipping.");
                    return;
                }
            }

            // Create a default stage for every existing lawsuit
            // Map lawsuit data to determine stage_type
            String createStages = """
                INSERT INTO litigation_stages (
                    lawsuit_id, stage_type, case_number, case_year, court_name,
                    status, case_registration_date, circuit_number, circuit_name,
                    judge_name, case_file_number, office_number, classification,
                    authority, authority_name, lawyer_name, automatic_case_number,
                    previous_circuit, power_of_attorney_id, is_deleted,
                    created_date, updated_date
                )
                SELECT
                    id,
                    CASE
                        WHEN litigation_degree = 'استئناف' THEN 'APPEAL'
                        WHEN litigation_degree = 'تنفيذ' THEN 'EXECUTION'
                        ELSE 'PRIMARY'
                    END,
                    case_number, case_year, court_name,
                    'جارية', case_registration_date, circuit_number, circuit_name,
                    judge_name, case_file_number, office_number, classification,
                    authority, authority_name, lawyer_name, automatic_case_number,
                    previous_circuit, power_of_attorney_id, 0,
                    CAST(strftime('%s','now')*1000 AS INTEGER),
                    CAST(strftime('%s','now')*1000 AS INTEGER)
                FROM lawsuits
                """;

            // Makes one stage per lawsuit, copying the court and numbering fields. The CASE maps
            // two literal litigation_degree values to APPEAL and EXECUTION; any other value, NULL
            // included, becomes PRIMARY. status is a fixed literal and is_deleted is 0. Both dates
            // are the current time in milliseconds built from whole seconds, so 1000 s becomes
            // 1000000.
            try (PreparedStatement createStmt = conn.prepareStatement(createStages)) {
                int createdRows = createStmt.executeUpdate();
                logger.info("[DB] Created " + createdRows + " default litigation stages from existing lawsuits.");
            }

            // Link all operational records to their lawsuit's first stage
            // This is done for all tables that have stage_id column
            String[] updateStatements = {
                "UPDATE judicial_sessions SET stage_id = (SELECT ls.id FROM litigation_stages ls WHERE ls.lawsuit_id = judicial_sessions.lawsuit_id LIMIT 1) WHERE stage_id IS NULL OR stage_id = 0",
                "UPDATE administrative_tasks SET stage_id = (SELECT ls.id FROM litigation_stages ls WHERE ls.lawsuit_id = administrative_tasks.lawsuit_id LIMIT 1) WHERE stage_id IS NULL OR stage_id = 0",
                "UPDATE judgments SET stage_id = (SELECT ls.id FROM litigation_stages ls WHERE ls.lawsuit_id = judgments.lawsuit_id LIMIT 1) WHERE stage_id IS NULL OR stage_id = 0",
                "UPDATE experts SET stage_id = (SELECT ls.id FROM litigation_stages ls WHERE ls.lawsuit_id = experts.case_id LIMIT 1) WHERE stage_id IS NULL OR stage_id = 0",
                "UPDATE police_reports SET stage_id = (SELECT ls.id FROM litigation_stages ls WHERE ls.lawsuit_id = police_reports.case_id LIMIT 1) WHERE stage_id IS NULL OR stage_id = 0",
                "UPDATE prosecution_investigations SET stage_id = (SELECT ls.id FROM litigation_stages ls WHERE ls.lawsuit_id = prosecution_investigations.case_id LIMIT 1) WHERE stage_id IS NULL OR stage_id = 0",
                "UPDATE execution_procedures SET stage_id = (SELECT ls.id FROM litigation_stages ls WHERE ls.lawsuit_id = execution_procedures.lawsuit_id LIMIT 1) WHERE stage_id IS NULL OR stage_id = 0",
                "UPDATE opposing_counsel SET stage_id = (SELECT ls.id FROM litigation_stages ls WHERE ls.lawsuit_id = opposing_counsel.lawsuit_id LIMIT 1) WHERE stage_id IS NULL OR stage_id = 0",
                "UPDATE lawsuit_fee_items SET stage_id = (SELECT ls.id FROM litigation_stages ls WHERE ls.lawsuit_id = lawsuit_fee_items.lawsuit_id LIMIT 1) WHERE stage_id IS NULL OR stage_id = 0",
                "UPDATE lawsuit_payments SET stage_id = (SELECT ls.id FROM litigation_stages ls WHERE ls.lawsuit_id = lawsuit_payments.lawsuit_id LIMIT 1) WHERE stage_id IS NULL OR stage_id = 0",
                "UPDATE lawsuit_expenses SET stage_id = (SELECT ls.id FROM litigation_stages ls WHERE ls.lawsuit_id = lawsuit_expenses.lawsuit_id LIMIT 1) WHERE stage_id IS NULL OR stage_id = 0"
            };

            // The stages table was empty before the insert above, so each lawsuit now has exactly
            // one stage and LIMIT 1 picks it. A row whose lawsuit has no stage gets NULL. Only
            // rows whose stage_id is NULL or 0 are touched. experts, police_reports and
            // prosecution_investigations match on case_id.
            for (String update : updateStatements) {
                try (PreparedStatement updateStmt = conn.prepareStatement(update)) {
                    int updatedRows = updateStmt.executeUpdate();
                    // The count is logged without the table name, and a table with no updated rows
                    // logs nothing.
                    if (updatedRows > 0) {
                        logger.info("[DB] Linked " + updatedRows + " records to stages.");
                    }
                }
            }

            logger.info("[DB] Stages migration completed successfully.");

        } catch (SQLException e) {
            logger.error("[DB] Error during stages migration: " + e.getMessage());
            // Rethrown so the failure reaches initializeDatabaseSchema, which logs it again and
            // rethrows.
            throw e;
        }
    }

    /**
     * Merges duplicate lawyer entries (same name, different case) by relinking all FK
     * references to the earliest (lowest id) lawyer_id, then deleting duplicate rows.
     * Must be called before creating the unique index.
     */
    private static void deduplicateLawyers(Connection conn) throws SQLException {
        // Called only from the catch around the unique index creation. Each UPDATE below works the
        // same way. Say lawyers 4 and 9 are named Ab and AB: a lawsuit with responsible_lawyer_id
        // 9 looks up name AB, finds 4 as the smallest NOCASE match, and is repointed to 4. Rows
        // already on the smallest id keep it, and an id with no lawyer row becomes NULL.
        logger.info("[DB] Deduplicating lawyers...");

        // Fix all lawyer_id FK columns using a COLLATE NOCASE correlated UPDATE
        String fixLawsuits = "UPDATE lawsuits SET responsible_lawyer_id = " +
            "(SELECT MIN(l_keep.id) FROM lawyers l_keep WHERE l_keep.name COLLATE NOCASE = " +
            "(SELECT l_dup.name FROM lawyers l_dup WHERE l_dup.id = lawsuits.responsible_lawyer_id)) " +
            "WHERE responsible_lawyer_id IS NOT NULL";
        try (PreparedStatement pstmt = conn.prepareStatement(fixLawsuits)) { pstmt.executeUpdate(); }

        String fixStages = "UPDATE litigation_stages SET lawyer_id = " +
            "(SELECT MIN(l_keep.id) FROM lawyers l_keep WHERE l_keep.name COLLATE NOCASE = " +
            "(SELECT l_dup.name FROM lawyers l_dup WHERE l_dup.id = litigation_stages.lawyer_id)) " +
            "WHERE lawyer_id IS NOT NULL";
        try (PreparedStatement pstmt = conn.prepareStatement(fixStages)) { pstmt.executeUpdate(); }

        String fixTasks = "UPDATE administrative_tasks SET assigned_lawyer_id = " +
            "(SELECT MIN(l_keep.id) FROM lawyers l_keep WHERE l_keep.name COLLATE NOCASE = " +
            "(SELECT l_dup.name FROM lawyers l_dup WHERE l_dup.id = administrative_tasks.assigned_lawyer_id)) " +
            "WHERE assigned_lawyer_id IS NOT NULL";
        try (PreparedStatement pstmt = conn.prepareStatement(fixTasks)) { pstmt.executeUpdate(); }

        String fixCompanies = "UPDATE companies SET responsible_lawyer_id = " +
            "(SELECT MIN(l_keep.id) FROM lawyers l_keep WHERE l_keep.name COLLATE NOCASE = " +
            "(SELECT l_dup.name FROM lawyers l_dup WHERE l_dup.id = companies.responsible_lawyer_id)) " +
            "WHERE responsible_lawyer_id IS NOT NULL";
        try (PreparedStatement pstmt = conn.prepareStatement(fixCompanies)) { pstmt.executeUpdate(); }

        String fixSessions = "UPDATE judicial_sessions SET attending_lawyer_id = " +
            "(SELECT MIN(l_keep.id) FROM lawyers l_keep WHERE l_keep.name COLLATE NOCASE = " +
            "(SELECT l_dup.name FROM lawyers l_dup WHERE l_dup.id = judicial_sessions.attending_lawyer_id)) " +
            "WHERE attending_lawyer_id IS NOT NULL";
        try (PreparedStatement pstmt = conn.prepareStatement(fixSessions)) { pstmt.executeUpdate(); }

        String fixProsecution = "UPDATE prosecution_investigations SET attending_lawyer_id = " +
            "(SELECT MIN(l_keep.id) FROM lawyers l_keep WHERE l_keep.name COLLATE NOCASE = " +
            "(SELECT l_dup.name FROM lawyers l_dup WHERE l_dup.id = prosecution_investigations.attending_lawyer_id)) " +
            "WHERE attending_lawyer_id IS NOT NULL";
        try (PreparedStatement pstmt = conn.prepareStatement(fixProsecution)) { pstmt.executeUpdate(); }

        String fixPoa = "UPDATE power_of_attorney SET lawyer_id = " +
            "(SELECT MIN(l_keep.id) FROM lawyers l_keep WHERE l_keep.name COLLATE NOCASE = " +
            "(SELECT l_dup.name FROM lawyers l_dup WHERE l_dup.id = power_of_attorney.lawyer_id)) " +
            "WHERE lawyer_id IS NOT NULL";
        // power_of_attorney.lawyer_id has no foreign key clause, so this explicit update is the
        // only thing here that keeps it pointing at a surviving lawyer.
        try (PreparedStatement pstmt = conn.prepareStatement(fixPoa)) { pstmt.executeUpdate(); }

        // Now delete duplicate rows — keep only the minimum id per case-insensitive name
        String deleteDups = "DELETE FROM lawyers WHERE id NOT IN " +
            "(SELECT MIN(id) FROM lawyers GROUP BY name COLLATE NOCASE)";
        // Repointing must come first. With foreign keys on, deleting first would trigger ON DELETE
        // SET NULL on the lawyer id columns and drop the links instead of moving them. The
        // subquery keeps MIN(id) per NOCASE name group, so in the example row 4 survives and row 9
        // is deleted.
        try (PreparedStatement pstmt = conn.prepareStatement(deleteDups)) {
            int deleted = pstmt.executeUpdate();
            if (deleted > 0) {
                logger.info("[DB] Removed " + deleted + " duplicate lawyer(s).");
            }
        }
    }

    /**
     * Migrates existing lawyer_name text values from tables into the lawyers table
     * and links them via lawyer_id columns. Only runs if the lawyers table is empty.
     */
    private static void migrateLawyerNamesToLawyersTable(Connection conn) throws SQLException {
        logger.info("[DB] Checking lawyer names migration...");

        try {
            // Only migrate if lawyers table is empty (first-time migration)
            String checkLawyersCount = "SELECT COUNT(*) FROM lawyers";
            int existingLawyers = 0;
            try (PreparedStatement checkStmt = conn.prepareStatement(checkLawyersCount);
                 ResultSet rs = checkStmt.executeQuery()) {
                // If COUNT somehow returned no row, existingLawyers stays 0 and the migration
                // runs.
                if (rs.next()) existingLawyers = rs.getInt(1);
            }

            if (existingLawyers > 0) {
                logger.info("[DB] Lawyers already exist, skipping name migration.");
                // Any lawyer row means the migration is skipped for good, whether the rows came
                // from this migration or were added later.
                return;
            }

            // One timestamp is shared by every inserted row, for both created_date and
            // updated_date.
            long now = System.currentTimeMillis();

            // Collect all unique lawyer names from all tables
            String insertAll =
                "INSERT OR IGNORE INTO lawyers (name, created_date, updated_date, is_active, role) " +
                "SELECT DISTINCT name, ?, ?, 1, 'LAWYER' FROM (" +
                "  SELECT DISTINCT lawyer_name AS name FROM lawsuits WHERE lawyer_name IS NOT NULL AND trim(lawyer_name) != '' " +
                "  UNION " +
                "  SELECT DISTINCT lawyer_name AS name FROM litigation_stages WHERE lawyer_name IS NOT NULL AND trim(lawyer_name) != '' " +
                "  UNION " +
                "  SELECT DISTINCT lawyer_name AS name FROM power_of_attorney WHERE lawyer_name IS NOT NULL AND trim(lawyer_name) != '' " +
                ")";

            // UNION removes exact duplicates across the three sources. INSERT OR IGNORE drops any
            // name the NOCASE unique index would reject, so Ab and AB produce a single row holding
            // one of the two spellings. Names are inserted as stored; trim only serves to skip
            // blank values.
            try (PreparedStatement pstmt = conn.prepareStatement(insertAll)) {
                pstmt.setLong(1, now);
                pstmt.setLong(2, now);
                int rows = pstmt.executeUpdate();
                logger.info("[DB] Migrated " + rows + " unique lawyer names from existing data.");
            }

            // Link lawsuits.lawyer_name → lawsuits.responsible_lawyer_id
            String updateLawsuits = "UPDATE lawsuits SET responsible_lawyer_id = " +
                "(SELECT id FROM lawyers WHERE lawyers.name = lawsuits.lawyer_name) " +
                "WHERE responsible_lawyer_id IS NULL AND lawyer_name IS NOT NULL AND trim(lawyer_name) != ''";
            // The correlated subquery matches lawyers.name by plain equality. Only rows that are
            // not yet linked and have a non-blank name are touched; a name with no equal lawyers
            // row leaves the id NULL.
            try (PreparedStatement pstmt = conn.prepareStatement(updateLawsuits)) {
                int rows = pstmt.executeUpdate();
                logger.info("[DB] Linked " + rows + " lawsuits to migrated lawyers.");
            }

            // Link litigation_stages.lawyer_name → litigation_stages.lawyer_id
            String updateStages = "UPDATE litigation_stages SET lawyer_id = " +
                "(SELECT id FROM lawyers WHERE lawyers.name = litigation_stages.lawyer_name) " +
                "WHERE lawyer_id IS NULL AND lawyer_name IS NOT NULL AND trim(lawyer_name) != ''";
            try (PreparedStatement pstmt = conn.prepareStatement(updateStages)) {
                int rows = pstmt.executeUpdate();
                logger.info("[DB] Linked " + rows + " litigation stages to migrated lawyers.");
            }

            // Link power_of_attorney.lawyer_name → power_of_attorney.lawyer_id
            String updatePoa = "UPDATE power_of_attorney SET lawyer_id = " +
                "(SELECT id FROM lawyers WHERE lawyers.name = power_of_attorney.lawyer_name) " +
                "WHERE lawyer_id IS NULL AND lawyer_name IS NOT NULL AND trim(lawyer_name) != ''";
            // power_of_attorney.lawyer_id comes from the CREATE statement itself, so linking it
            // needs no ALTER.
            try (PreparedStatement pstmt = conn.prepareStatement(updatePoa)) {
                int rows = pstmt.executeUpdate();
                logger.info("[DB] Linked " + rows + " power of attorney records to migrated lawyers.");
            }

            logger.info("[DB] Lawyer names migration completed.");

        } catch (SQLException e) {
            // Only the message is logged and initialization goes on. When no transaction is open,
            // statements that already ran stay committed.
            logger.error("[DB] Error during lawyer names migration: " + e.getMessage());
            // Non-critical — not rethrown
        }
    }

    /**
     * Runs on the caller's Statement, so everything here uses the schema connection. It creates
     * the fee agreement tables, then adds agreement, fund and category columns to fee and expense
     * tables made earlier, so it must run after those exist. Each fee_agreement_ detail table uses
     * agreement_id as its own primary key: at most one detail row per agreement per table, removed
     * with the agreement by cascade.
     */
    private static void createFeeAgreementTables(Statement stmt) throws SQLException {
        // Fee Agreements table - Core agreement metadata
        stmt.executeUpdate("CREATE TABLE IF NOT EXISTS fee_agreements ("
                + "agreement_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "record_type TEXT NOT NULL, "
                + "lawsuit_id INTEGER, "
                + "company_id INTEGER, "
                + "client_id INTEGER NOT NULL, "
                + "fee_type TEXT NOT NULL, "
                + "currency TEXT DEFAULT 'EGP', "
                + "status TEXT DEFAULT 'مسودة', "
                + "litigation_stage TEXT, "
                + "notes TEXT, "
                + "created_date INTEGER, "
                + "updated_date INTEGER, "
                + "FOREIGN KEY(lawsuit_id) REFERENCES lawsuits(id) ON DELETE CASCADE, "
                + "FOREIGN KEY(company_id) REFERENCES companies(id) ON DELETE CASCADE, "
                + "FOREIGN KEY(client_id) REFERENCES clients(id) ON DELETE CASCADE"
                + ");");

        // Polymorphic detail tables
        stmt.executeUpdate("CREATE TABLE IF NOT EXISTS fee_agreement_fixed ("
                + "agreement_id INTEGER PRIMARY KEY, "
                + "total_amount REAL NOT NULL, "
                + "installments_json TEXT, "
                + "FOREIGN KEY(agreement_id) REFERENCES fee_agreements(agreement_id) ON DELETE CASCADE"
                + ");");

        // actual_collected_amount starts at 0, trigger_event defaults to COLLECTION, and the min
        // and max bounds may be NULL.
        stmt.executeUpdate("CREATE TABLE IF NOT EXISTS fee_agreement_success ("
                + "agreement_id INTEGER PRIMARY KEY, "
                + "success_percentage REAL NOT NULL, "
                + "target_collection_amount REAL, "
                + "actual_collected_amount REAL DEFAULT 0, "
                + "min_applicable REAL, "
                + "max_applicable REAL, "
                + "trigger_event TEXT DEFAULT 'COLLECTION', "
                + "FOREIGN KEY(agreement_id) REFERENCES fee_agreements(agreement_id) ON DELETE CASCADE"
                + ");");

        // triggered defaults to 0 and triggered_date has no default.
        stmt.executeUpdate("CREATE TABLE IF NOT EXISTS fee_agreement_contingent ("
                + "agreement_id INTEGER PRIMARY KEY, "
                + "contingent_amount REAL NOT NULL, "
                + "success_condition TEXT NOT NULL, "
                + "triggered INTEGER DEFAULT 0, "
                + "triggered_date INTEGER, "
                + "FOREIGN KEY(agreement_id) REFERENCES fee_agreements(agreement_id) ON DELETE CASCADE"
                + ");");

        // cost_cap may be NULL, and cap_warning_threshold defaults to 0.8.
        stmt.executeUpdate("CREATE TABLE IF NOT EXISTS fee_agreement_hourly ("
                + "agreement_id INTEGER PRIMARY KEY, "
                + "hourly_rate REAL NOT NULL, "
                + "cost_cap REAL, "
                + "cap_warning_threshold REAL DEFAULT 0.8, "
                + "FOREIGN KEY(agreement_id) REFERENCES fee_agreements(agreement_id) ON DELETE CASCADE"
                + ");");

        // included_hours is INTEGER, while consumed_hours is REAL and starts at 0. The cycle start
        // and end are INTEGER columns with no default.
        stmt.executeUpdate("CREATE TABLE IF NOT EXISTS fee_agreement_retainer ("
                + "agreement_id INTEGER PRIMARY KEY, "
                + "periodic_rate REAL NOT NULL, "
                + "billing_cycle TEXT NOT NULL, "
                + "included_hours INTEGER NOT NULL, "
                + "overage_hourly_rate REAL NOT NULL, "
                + "current_cycle_start INTEGER, "
                + "current_cycle_end INTEGER, "
                + "consumed_hours REAL DEFAULT 0, "
                + "FOREIGN KEY(agreement_id) REFERENCES fee_agreements(agreement_id) ON DELETE CASCADE"
                + ");");

        // Time Entries (consumption logs for hourly/retainer)
        stmt.executeUpdate("CREATE TABLE IF NOT EXISTS time_entries ("
                + "entry_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "agreement_id INTEGER NOT NULL, "
                + "lawsuit_id INTEGER, "
                + "lawyer_id INTEGER, "
                + "description TEXT NOT NULL, "
                + "duration_minutes INTEGER NOT NULL, "
                + "entry_date TEXT, "
                + "is_billable INTEGER DEFAULT 1, "
                + "created_date INTEGER, "
                + "FOREIGN KEY(agreement_id) REFERENCES fee_agreements(agreement_id) ON DELETE CASCADE"
                + ");");

        // Expense Trust Fund (Revolving Fund / Usul)
        stmt.executeUpdate("CREATE TABLE IF NOT EXISTS expense_trust_funds ("
                + "fund_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "record_type TEXT NOT NULL, "
                + "lawsuit_id INTEGER, "
                + "company_id INTEGER, "
                + "client_id INTEGER NOT NULL, "
                + "initial_amount REAL NOT NULL, "
                + "remaining_amount REAL NOT NULL, "
                + "status TEXT DEFAULT 'نشط', "
                + "notes TEXT, "
                + "created_date INTEGER, "
                + "FOREIGN KEY(lawsuit_id) REFERENCES lawsuits(id) ON DELETE CASCADE, "
                + "FOREIGN KEY(company_id) REFERENCES companies(id) ON DELETE CASCADE"
                + ");");

        // Expense Trust Transactions (fund replenishments, deductions, refunds)
        stmt.executeUpdate("CREATE TABLE IF NOT EXISTS expense_trust_transactions ("
                + "transaction_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "fund_id INTEGER NOT NULL, "
                + "transaction_type TEXT NOT NULL, "
                + "amount REAL NOT NULL, "
                + "transaction_date INTEGER, "
                + "linked_expense_id INTEGER, "
                + "notes TEXT, "
                + "FOREIGN KEY(fund_id) REFERENCES expense_trust_funds(fund_id) ON DELETE CASCADE"
                + ");");

        // Awarded Fees (judgment-awarded court fees → office revenue)
        stmt.executeUpdate("CREATE TABLE IF NOT EXISTS awarded_fees ("
                + "awarded_fee_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "lawsuit_id INTEGER NOT NULL, "
                + "judgment_id INTEGER, "
                + "stage_id INTEGER, "
                + "amount REAL NOT NULL, "
                + "awarded_date TEXT, "
                + "collection_status TEXT DEFAULT 'مستحقة', "
                + "collected_amount REAL DEFAULT 0, "
                + "disposal_type TEXT DEFAULT 'OFFICE', "
                + "notes TEXT, "
                + "FOREIGN KEY(lawsuit_id) REFERENCES lawsuits(id) ON DELETE CASCADE, "
                + "FOREIGN KEY(judgment_id) REFERENCES judgments(id) ON DELETE SET NULL, "
                + "FOREIGN KEY(stage_id) REFERENCES litigation_stages(id) ON DELETE SET NULL"
                + ");");

        // Collection Receipts / Tracking
        stmt.executeUpdate("CREATE TABLE IF NOT EXISTS collection_receipts ("
                + "receipt_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "lawsuit_id INTEGER NOT NULL, "
                + "stage_id INTEGER, "
                + "receipt_date TEXT, "
                + "amount REAL NOT NULL, "
                + "notes TEXT, "
                + "created_date INTEGER, "
                + "FOREIGN KEY(lawsuit_id) REFERENCES lawsuits(id) ON DELETE CASCADE, "
                + "FOREIGN KEY(stage_id) REFERENCES litigation_stages(id) ON DELETE SET NULL"
                + ");");

        // Lawsuit Financial States (ACTIVE/SUSPENDED/TERMINATED)
        stmt.executeUpdate("CREATE TABLE IF NOT EXISTS lawsuit_financial_states ("
                + "state_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "lawsuit_id INTEGER NOT NULL UNIQUE, "
                + "financial_state TEXT DEFAULT 'ACTIVE', "
                + "state_date TEXT, "
                + "triggered_fees REAL DEFAULT 0, "
                + "notes TEXT, "
                + "FOREIGN KEY(lawsuit_id) REFERENCES lawsuits(id) ON DELETE CASCADE"
                + ");");

        // Compliance Rules (country-specific fee regulation)
        stmt.executeUpdate("CREATE TABLE IF NOT EXISTS fee_compliance_rules ("
                + "rule_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "country_code TEXT NOT NULL, "
                + "case_type TEXT, "
                + "min_percentage REAL, "
                + "max_percentage REAL, "
                + "min_fixed_fee REAL, "
                + "prohibit_in_kind INTEGER DEFAULT 1, "
                + "notes TEXT, "
                + "updated_date INTEGER"
                + ");");

        // ALTER existing operational tables to add agreement linkage columns
        try { stmt.executeUpdate("ALTER TABLE lawsuit_fee_items ADD COLUMN agreement_id INTEGER REFERENCES fee_agreements(agreement_id) ON DELETE SET NULL"); logger.info("[DB] Added 'agreement_id' to 'lawsuit_fee_items' table."); } catch (SQLException e) { /* already exists */ }
        // Each ALTER here logs only when it adds its column; a duplicate column error is
        // swallowed, as with the other upgrade statements.
        try { stmt.executeUpdate("ALTER TABLE company_fee_items ADD COLUMN agreement_id INTEGER REFERENCES fee_agreements(agreement_id) ON DELETE SET NULL"); logger.info("[DB] Added 'agreement_id' to 'company_fee_items' table."); } catch (SQLException e) { /* already exists */ }
        // Fee lines that existed before this column read FEE through the default.
        try { stmt.executeUpdate("ALTER TABLE lawsuit_fee_items ADD COLUMN fee_line_type TEXT DEFAULT 'FEE'"); logger.info("[DB] Added 'fee_line_type' to 'lawsuit_fee_items' table."); } catch (SQLException e) { /* already exists */ }
        try { stmt.executeUpdate("ALTER TABLE company_fee_items ADD COLUMN fee_line_type TEXT DEFAULT 'FEE'"); logger.info("[DB] Added 'fee_line_type' to 'company_fee_items' table."); } catch (SQLException e) { /* already exists */ }
        try { stmt.executeUpdate("ALTER TABLE lawsuit_expenses ADD COLUMN fund_id INTEGER REFERENCES expense_trust_funds(fund_id) ON DELETE SET NULL"); logger.info("[DB] Added 'fund_id' to 'lawsuit_expenses' table."); } catch (SQLException e) { /* already exists */ }
        // Lawsuit expenses and company expenses get different default category texts, so rows
        // predating these columns read their table's default.
        try { stmt.executeUpdate("ALTER TABLE lawsuit_expenses ADD COLUMN expense_category TEXT DEFAULT 'قضائي'"); logger.info("[DB] Added 'expense_category' to 'lawsuit_expenses' table."); } catch (SQLException e) { /* already exists */ }
        try { stmt.executeUpdate("ALTER TABLE company_expenses ADD COLUMN fund_id INTEGER REFERENCES expense_trust_funds(fund_id) ON DELETE SET NULL"); logger.info("[DB] Added 'fund_id' to 'company_expenses' table."); } catch (SQLException e) { /* already exists */ }
        try { stmt.executeUpdate("ALTER TABLE company_expenses ADD COLUMN expense_category TEXT DEFAULT 'إداري'"); logger.info("[DB] Added 'expense_category' to 'company_expenses' table."); } catch (SQLException e) { /* already exists */ }
    }

    // =========================================================================
    // HikariCP Connection Pool & Transaction Management
    // =========================================================================

    private static final HikariDataSource dataSource;

    /**
     * Holds the real, unwrapped connection of this thread's open transaction. getConnection wraps
     * it, and cleanupTransactionConnection removes it.
     */
    private static final ThreadLocal<Connection> threadLocalConnection = new ThreadLocal<>();
    /**
     * withInitial(false) makes get() return false, never null, on a thread that has not begun a
     * transaction.
     */
    private static final ThreadLocal<Boolean> threadLocalTransactionActive = ThreadLocal.withInitial(() -> false);

    static {
        // The URL is built from the database file path. SQLite creates the file on first open if
        // it does not exist.
        String dbUrlString = "jdbc:sqlite:" + AppPaths.DATABASE_FILE.toString();

        try {
            // A missing driver is only logged here; execution continues into the pool setup.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            logger.error("[DB] FATAL: SQLite JDBC Driver not found in classpath!");
        }

        HikariConfig config = new HikariConfig();
        config.setJdbcUrl(dbUrlString);
        config.setDriverClassName("org.sqlite.JDBC");
        // At most five connections are open at once, and a caller that waits longer than the
        // 30,000 ms connection timeout gets an SQLException. One idle connection is kept. Idle
        // extras are closed after 600,000 ms (10 minutes), and connections are retired once older
        // than 1,800,000 ms (30 minutes).
        config.setMaximumPoolSize(5);
        config.setMinimumIdle(1);
        config.setConnectionTimeout(30_000);
        config.setIdleTimeout(600_000);
        config.setMaxLifetime(1_800_000);
        // busy_timeout 5000 makes a blocked writer wait up to 5 seconds for the lock. A negative
        // cache_size is in KiB, so -64000 asks for about 64,000 KiB of page cache, and mmap_size
        // 268435456 is 256 MiB. WAL lets readers carry on while one writer works.
        config.setConnectionInitSql("PRAGMA foreign_keys = ON; PRAGMA journal_mode = WAL; PRAGMA synchronous = NORMAL; PRAGMA busy_timeout = 5000; PRAGMA cache_size = -64000; PRAGMA temp_store = MEMORY; PRAGMA mmap_size = 268435456;");
        // The SQLite driver runs only the first statement of that string, so the other settings are
        // handed to the driver too, which applies each of them to every connection it opens.
        config.addDataSourceProperty("journal_mode", "WAL");
        config.addDataSourceProperty("synchronous", "NORMAL");
        config.addDataSourceProperty("busy_timeout", "5000");
        config.addDataSourceProperty("cache_size", "-64000");
        config.addDataSourceProperty("temp_store", "MEMORY");
        config.addDataSourceProperty("mmap_size", "268435456");

        // If this constructor throws, the exception escapes the static initializer and class
        // initialization fails, so every later use of DatabaseManager in that JVM fails too.
        dataSource = new HikariDataSource(config);
        logger.info("[DB] HikariCP Connection Pool initialized successfully.");
    }

    /**
     * A second call sees isClosed and does nothing.
     */
    public static void shutdownDataSource() {
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
            logger.info("[DB] HikariCP Connection Pool shut down.");
        }
    }

    /** True while a transaction begun with {@link #beginTransaction()} is open on this thread. */
    public static boolean isTransactionActive() {
        // Reflects the calling thread only; a transaction open on another thread is invisible
        // here.
        return threadLocalTransactionActive.get();
    }

    /**
     * Begins a database transaction on the current thread.
     * All subsequent {@link #getConnection()} calls on this thread will return
     * the same transactional connection until {@link #commitTransaction()}
     * or {@link #rollbackTransaction()} is called.
     *
     * @throws SQLException if a transaction is already active on this thread
     *                      or if the connection cannot be obtained or configured
     */
    public static void beginTransaction() throws SQLException {
        // Nesting is not supported: a second begin on the same thread fails instead of joining the
        // open transaction.
        if (threadLocalTransactionActive.get()) {
            throw new SQLException("A transaction is already active on the current thread.");
        }
        // The borrowed connection stays checked out until commit or rollback, so five transactions
        // open on different threads use up the whole pool.
        Connection conn = dataSource.getConnection();
        // With autoCommit off, every statement on this connection belongs to one transaction until
        // it is committed or rolled back.
        conn.setAutoCommit(false);
        // The connection is stored before the flag is raised, because getConnection checks the
        // flag and then reads the stored connection.
        threadLocalConnection.set(conn);
        threadLocalTransactionActive.set(true);
    }

    /**
     * Commits the active transaction on the current thread and resets connection state.
     *
     * @throws SQLException if no transaction is active on this thread
     */
    public static void commitTransaction() throws SQLException {
        if (!threadLocalTransactionActive.get()) {
            throw new SQLException("No active transaction to commit on the current thread.");
        }
        // This is the real connection, not a proxy, so the commit actually takes place.
        Connection conn = threadLocalConnection.get();
        try {
            conn.commit();
        } finally {
            // Cleanup runs whether or not commit succeeds: it clears the thread's state and
            // returns the connection. After a failed commit, a later rollbackTransaction call
            // finds no active transaction and returns.
            cleanupTransactionConnection(conn);
        }
    }

    /**
     * Rolls back the active transaction on the current thread and resets connection state.
     * Safe to call even if no transaction is active on this thread.
     */
    public static void rollbackTransaction() {
        if (!threadLocalTransactionActive.get()) {
            return;
        }
        Connection conn = threadLocalConnection.get();
        try {
            // The isClosed guard skips the rollback on a connection that is already closed. A
            // rollback error is logged, and cleanup still runs.
            if (conn != null && !conn.isClosed()) {
                conn.rollback();
            }
        } catch (SQLException e) {
            logger.error("[DB] Error during rollback: " + e.getMessage());
        } finally {
            cleanupTransactionConnection(conn);
        }
    }

    /**
     * Clears the thread-local state first, so this thread can begin a new transaction even if
     * resetting or closing the connection fails. autoCommit is switched back on before the close
     * hands the connection back to the pool, so the next borrower does not get it with autoCommit
     * off.
     */
    private static void cleanupTransactionConnection(Connection conn) {
        threadLocalConnection.remove();
        threadLocalTransactionActive.set(false);
        if (conn != null) {
            try {
                conn.setAutoCommit(true);
            } catch (SQLException e) {
                // Best-effort reset before returning to pool
            }
            // conn is the raw connection, so closeConnection really closes it, which for a
            // HikariCP connection returns it to the pool.
            closeConnection(conn);
        }
    }

    /**
     * Returns a connection.
     * <ul>
     *   <li>When <b>no</b> transaction is active on the current thread, returns a
     *       pooled connection from HikariCP (auto-commit is on by default).
     *       {@link #closeConnection(Connection)} returns it to the pool.</li>
     *   <li>When a transaction <b>is</b> active on the current thread, returns the
     *       thread-local transactional connection inside a dynamic proxy so that
     *       application code that calls {@code connection.close()} does <em>not</em>
     *       actually close the underlying connection.  The caller (who called
     *       {@link #commitTransaction()} / {@link #rollbackTransaction()}) is
     *       responsible for the real close via {@link #cleanupTransactionConnection}.</li>
     * </ul>
     *
     * @return a Connection — never closes the underlying connection when inside a transaction
     * @throws SQLException if the connection cannot be obtained
     */
    public static Connection getConnection() throws SQLException {
        // Each call creates a new proxy, but they all wrap the same connection, so statements made
        // through any of them share one transaction.
        if (threadLocalTransactionActive.get()) {
            Connection conn = threadLocalConnection.get();
            // Wrap in a proxy that suppresses close(), setAutoCommit(), commit(), rollback()
            return (Connection) Proxy.newProxyInstance(
                    Connection.class.getClassLoader(),
                    new Class[]{Connection.class},
                    (proxy, method, args) -> {
                        String methodName = method.getName();
                        if ("close".equals(methodName)) {
                            // Suppress close inside transaction — the transaction owner will close
                            return null;
                        }
                        if ("setAutoCommit".equals(methodName)) {
                            return null;
                        }
                        // Suppressed calls return null, which matches their void return type. With
                        // commit and rollback ignored, code inside a transaction cannot end it on
                        // its own; only commitTransaction or rollbackTransaction do.
                        if ("commit".equals(methodName)) {
                            return null;
                        }
                        if ("rollback".equals(methodName)) {
                            return null;
                        }
                        try {
                            // Every other call, including isClosed, equals, hashCode and toString,
                            // goes to the real connection, so the Statement and PreparedStatement
                            // objects come from it.
                            return method.invoke(conn, args);
                        } catch (InvocationTargetException e) {
                            // Unwraps the reflection wrapper, so callers see the original
                            // SQLException or runtime exception rather than an
                            // InvocationTargetException.
                            throw e.getCause();
                        }
                    }
            );
        }
        // Outside transaction: return a real connection from the pool with autoCommit on
        return dataSource.getConnection();
    }

    /**
     * Closes a connection.
     * <ul>
     *   <li>For a pooled connection: returns it to the HikariCP pool.</li>
     *   <li>For the transactional proxy from {@link #getConnection()}: the close is
     *       suppressed by the proxy. The transaction owner will clean up via
     *       {@link #cleanupTransactionConnection}.</li>
     * </ul>
     *
     * @param connection the connection to close (may be null)
     */
    public static void closeConnection(Connection connection) {
        try {
            // For the transactional proxy, isClosed is forwarded and returns false while the
            // transaction is open, and the proxy then swallows the close. Calling this inside a
            // transaction therefore leaves the connection open.
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            // Close errors are only logged, so a caller using this in a finally block does not get
            // a second exception.
            logger.error("[DB] Error closing connection: " + e.getMessage());
        }
    }
}
