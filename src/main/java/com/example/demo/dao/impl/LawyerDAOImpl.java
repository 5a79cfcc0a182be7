/*
 * Stores and reads lawyer records in a SQLite lawyers table through JDBC, and counts a lawyer's
 * related rows in lawsuits, litigation stages and administrative tasks. Each public method gets
 * its own connection from DatabaseManager and closes it, along with its statements and result
 * sets, through try-with-resources, so no connection is held between calls. Writes stamp created,
 * updated and last-login times as epoch milliseconds, and mapLawyer turns a row back into a
 * Lawyer, converting those numbers to LocalDateTime in the system default zone. Callers share one
 * instance handed out by getInstance, which keeps no other state.
 */
package com.example.demo.dao.impl;

import com.example.demo.dao.LawyerDAO;
import com.example.demo.model.Lawyer;
import com.example.demo.utilities.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of LawyerDAO using SQLite.
 */
public class LawyerDAOImpl implements LawyerDAO {

    private static final Logger logger = LoggerFactory.getLogger(LawyerDAOImpl.class);
    /**
     * The shared instance, created lazily by getInstance and never reassigned afterwards.
     */
    private static LawyerDAOImpl instance;

    /**
     * Private, so instances come only through getInstance.
     */
    private LawyerDAOImpl() {
    }

    /**
     * The outer null check skips the lock once the instance exists; the inner check under the
     * class lock stops a thread that was waiting on the lock from creating a second instance.
     */
    public static LawyerDAOImpl getInstance() {
        if (instance == null) {
            synchronized (LawyerDAOImpl.class) {
                if (instance == null) {
                    instance = new LawyerDAOImpl();
                }
            }
        }
        return instance;
    }

    /**
     * Returns an id in both paths and writes it back into the passed Lawyer. Example: with a row
     * named "Sam Lee" under id 7, adding " sam lee " returns 7 and inserts nothing. A null or
     * blank name skips the lookup, so such lawyers are always inserted.
     */
    @Override
    public int addLawyer(Lawyer lawyer) throws SQLException {
        // Reuse an existing lawyer with the same trimmed name (case-insensitive) instead of inserting a duplicate.
        if (lawyer.getName() != null && !lawyer.getName().trim().isEmpty()) {
            // The lookup's connection is closed before the insert below opens a new one, so the
            // check and the insert run as separate statements.
            try (Connection conn = DatabaseManager.getConnection();
                    PreparedStatement checkStmt = conn
                            .prepareStatement("SELECT id FROM lawyers WHERE name = ? COLLATE NOCASE LIMIT 1")) {
                // Only the lookup value is trimmed; the insert stores getName() exactly as given.
                checkStmt.setString(1, lawyer.getName().trim());
                try (ResultSet rs = checkStmt.executeQuery()) {
                    if (rs.next()) {
                        int existingId = rs.getInt(1);
                        // On this path no other field of the passed lawyer is written to the
                        // table.
                        logger.warn("Lawyer with name '{}' already exists (ID: {}), returning existing ID.",
                                lawyer.getName(),
                                existingId);
                        lawyer.setId(existingId);
                        return existingId;
                    }
                }
            }
        }

        // Twenty placeholders are bound below in this column order, so adding a column means
        // adding a placeholder and renumbering the indices that follow it.
        String sql = "INSERT INTO lawyers (name, national_id, bar_association_number, license_number, phone, secondary_phone, email, address, "
                +
                "specialization, law_firm, office_name, username, password_hash, password_salt, role, is_active, notes, attachments_folder, created_date, updated_date) "
                +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            // Reading the clock once makes created_date and updated_date equal on a new row.
            long now = System.currentTimeMillis();
            pstmt.setString(1, lawyer.getName());
            pstmt.setString(2, lawyer.getNationalId());
            pstmt.setString(3, lawyer.getBarAssociationNumber());
            pstmt.setString(4, lawyer.getLicenseNumber());
            pstmt.setString(5, lawyer.getPhone());
            pstmt.setString(6, lawyer.getSecondaryPhone());
            pstmt.setString(7, lawyer.getEmail());
            pstmt.setString(8, lawyer.getAddress());
            pstmt.setString(9, lawyer.getSpecialization());
            pstmt.setString(10, lawyer.getLawFirm());
            pstmt.setString(11, lawyer.getOfficeName());
            pstmt.setString(12, lawyer.getUsername());
            pstmt.setString(13, lawyer.getPasswordHash());
            pstmt.setString(14, lawyer.getPasswordSalt());
            // A null role becomes "LAWYER" here only; updateLawyer writes a null role as SQL NULL.
            pstmt.setString(15, lawyer.getRole() != null ? lawyer.getRole() : "LAWYER");
            // Activity is stored as the integer 1 or 0; mapLawyer treats only 1 as active.
            pstmt.setInt(16, lawyer.isActive() ? 1 : 0);
            pstmt.setString(17, lawyer.getNotes());
            pstmt.setString(18, lawyer.getAttachmentsFolder());
            pstmt.setLong(19, now);
            pstmt.setLong(20, now);

            pstmt.executeUpdate();

            // The key is available because the statement was prepared with RETURN_GENERATED_KEYS;
            // its first column is the new row id.
            try (ResultSet rs = pstmt.getGeneratedKeys()) {
                if (rs.next()) {
                    int id = rs.getInt(1);
                    lawyer.setId(id);
                    logger.info("Lawyer added with ID {}: {}", id, lawyer.getName());
                    return id;
                }
            }
        }
        // Reached only when the insert returned no generated-key row.
        throw new SQLException("Failed to add lawyer, no ID obtained.");
    }

    /**
     * Overwrites every listed column of the row whose id equals lawyer.getId(), including username
     * and password hash and salt, and sets updated_date to now; created_date and last_login are
     * left as they are. Null fields on the object become NULL in the row, and an id with no row
     * changes nothing and raises no error.
     */
    @Override
    public void updateLawyer(Lawyer lawyer) throws SQLException {
        String sql = "UPDATE lawyers SET name = ?, national_id = ?, bar_association_number = ?, license_number = ?, phone = ?, "
                +
                "secondary_phone = ?, email = ?, address = ?, specialization = ?, law_firm = ?, office_name = ?, " +
                "username = ?, password_hash = ?, password_salt = ?, role = ?, is_active = ?, " +
                "notes = ?, attachments_folder = ?, updated_date = ? WHERE id = ?";

        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setString(1, lawyer.getName());
            pstmt.setString(2, lawyer.getNationalId());
            pstmt.setString(3, lawyer.getBarAssociationNumber());
            pstmt.setString(4, lawyer.getLicenseNumber());
            pstmt.setString(5, lawyer.getPhone());
            pstmt.setString(6, lawyer.getSecondaryPhone());
            pstmt.setString(7, lawyer.getEmail());
            pstmt.setString(8, lawyer.getAddress());
            pstmt.setString(9, lawyer.getSpecialization());
            pstmt.setString(10, lawyer.getLawFirm());
            pstmt.setString(11, lawyer.getOfficeName());
            pstmt.setString(12, lawyer.getUsername());
            pstmt.setString(13, lawyer.getPasswordHash());
            pstmt.setString(14, lawyer.getPasswordSalt());
            pstmt.setString(15, lawyer.getRole());
            pstmt.setInt(16, lawyer.isActive() ? 1 : 0);
            pstmt.setString(17, lawyer.getNotes());
            pstmt.setString(18, lawyer.getAttachmentsFolder());
            pstmt.setLong(19, System.currentTimeMillis());
            // The id goes last because the WHERE placeholder follows the nineteen SET
            // placeholders.
            pstmt.setInt(20, lawyer.getId());

            pstmt.executeUpdate();
            logger.info("Lawyer updated: ID {} - {}", lawyer.getId(), lawyer.getName());
        }
    }

    /**
     * The affected-row count is not checked, so an unknown id logs the same deletion message.
     */
    @Override
    public void deleteLawyer(int id) throws SQLException {
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement("DELETE FROM lawyers WHERE id = ?")) {
            pstmt.setInt(1, id);
            pstmt.executeUpdate();
            logger.info("Lawyer deleted: ID {}", id);
        }
    }

    /**
     * Returns null when no row has the id.
     */
    @Override
    public Lawyer getLawyerById(int id) throws SQLException {
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement("SELECT * FROM lawyers WHERE id = ?")) {
            pstmt.setInt(1, id);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    return mapLawyer(rs);
                }
            }
        }
        return null;
    }

    /**
     * A null or blank username returns null without querying. The trimmed value is matched
     * case-insensitively, and when several rows match, the first row the query returns is mapped.
     */
    @Override
    public Lawyer getLawyerByUsername(String username) throws SQLException {
        if (username == null || username.trim().isEmpty())
            return null;
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn
                        .prepareStatement("SELECT * FROM lawyers WHERE username = ? COLLATE NOCASE")) {
            pstmt.setString(1, username.trim());
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    return mapLawyer(rs);
                }
            }
        }
        return null;
    }

    /**
     * Returns an empty list, not null, when the table has no rows.
     */
    @Override
    public List<Lawyer> getAllLawyers() throws SQLException {
        List<Lawyer> lawyers = new ArrayList<>();
        try (Connection conn = DatabaseManager.getConnection();
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery("SELECT * FROM lawyers ORDER BY name ASC")) {
            while (rs.next()) {
                lawyers.add(mapLawyer(rs));
            }
        }
        return lawyers;
    }

    /**
     * Only rows whose is_active is exactly 1 are returned, ordered by name.
     */
    @Override
    public List<Lawyer> getActiveLawyers() throws SQLException {
        List<Lawyer> lawyers = new ArrayList<>();
        try (Connection conn = DatabaseManager.getConnection();
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery("SELECT * FROM lawyers WHERE is_active = 1 ORDER BY name ASC")) {
            while (rs.next()) {
                lawyers.add(mapLawyer(rs));
            }
        }
        return lawyers;
    }

    /**
     * A null or blank term falls back to getAllLawyers. Otherwise the trimmed term is wrapped in
     * percent signs, so "ali" becomes "%ali%" and matches anywhere in any of the five columns.
     * Percent or underscore characters inside the term keep their LIKE meaning.
     */
    @Override
    public List<Lawyer> searchLawyers(String term) throws SQLException {
        List<Lawyer> lawyers = new ArrayList<>();
        if (term == null || term.trim().isEmpty())
            return getAllLawyers();

        String searchPattern = "%" + term.trim() + "%";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(
                        "SELECT * FROM lawyers WHERE name LIKE ? OR phone LIKE ? OR specialization LIKE ? OR bar_association_number LIKE ? OR username LIKE ? ORDER BY name ASC")) {
            pstmt.setString(1, searchPattern);
            pstmt.setString(2, searchPattern);
            pstmt.setString(3, searchPattern);
            pstmt.setString(4, searchPattern);
            pstmt.setString(5, searchPattern);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    lawyers.add(mapLawyer(rs));
                }
            }
        }
        return lawyers;
    }

    /**
     * Returns one page in name order; offset 20 with limit 10 yields the 21st through 30th rows.
     */
    @Override
    public List<Lawyer> getLawyersPage(int offset, int limit) throws SQLException {
        List<Lawyer> lawyers = new ArrayList<>();
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn
                        .prepareStatement("SELECT * FROM lawyers ORDER BY name ASC LIMIT ? OFFSET ?")) {
            // LIMIT is the first placeholder and OFFSET the second, so the parameters are bound in
            // the reverse of the method's argument order.
            pstmt.setInt(1, limit);
            pstmt.setInt(2, offset);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    lawyers.add(mapLawyer(rs));
                }
            }
        }
        return lawyers;
    }

    /**
     * Counts every row, whether active or not.
     */
    @Override
    public int getLawyerCount() throws SQLException {
        try (Connection conn = DatabaseManager.getConnection();
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM lawyers")) {
            if (rs.next())
                return rs.getInt(1);
        }
        return 0;
    }

    /**
     * Counts distinct lawsuits for which this lawyer is responsible and at least one non-deleted
     * stage has the status literal in the query. DISTINCT makes a lawsuit with three such stages
     * count once, not three times.
     */
    @Override
    public int getLawyerActiveCasesCount(int lawyerId) throws SQLException {
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(
                        "SELECT COUNT(DISTINCT l.id) FROM lawsuits l INNER JOIN litigation_stages s ON s.lawsuit_id = l.id WHERE l.responsible_lawyer_id = ? AND s.status = 'جارية' AND s.is_deleted = 0")) {
            pstmt.setInt(1, lawyerId);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next())
                    return rs.getInt(1);
            }
        }
        return 0;
    }

    /**
     * Counts every lawsuit assigned to the lawyer, whatever the status of its stages.
     */
    @Override
    public int getLawyerTotalCasesCount(int lawyerId) throws SQLException {
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn
                        .prepareStatement("SELECT COUNT(*) FROM lawsuits WHERE responsible_lawyer_id = ?")) {
            pstmt.setInt(1, lawyerId);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next())
                    return rs.getInt(1);
            }
        }
        return 0;
    }

    /**
     * Counts administrative tasks whose assigned_lawyer_id matches, with no filter on task state.
     */
    @Override
    public int getLawyerTasksCount(int lawyerId) throws SQLException {
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn
                        .prepareStatement("SELECT COUNT(*) FROM administrative_tasks WHERE assigned_lawyer_id = ?")) {
            pstmt.setInt(1, lawyerId);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next())
                    return rs.getInt(1);
            }
        }
        return 0;
    }

    /**
     * Stores the current epoch milliseconds, which mapLawyer reads back as last login in the
     * system zone.
     */
    @Override
    public void updateLawyerLastLogin(int lawyerId) throws SQLException {
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement("UPDATE lawyers SET last_login = ? WHERE id = ?")) {
            pstmt.setLong(1, System.currentTimeMillis());
            pstmt.setInt(2, lawyerId);
            pstmt.executeUpdate();
        }
    }

    /**
     * A null or blank username returns false without querying. The match ignores case, so "Admin"
     * is reported as existing when "admin" is stored.
     */
    @Override
    public boolean usernameExists(String username) throws SQLException {
        if (username == null || username.trim().isEmpty())
            return false;
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement("SELECT COUNT(*) FROM lawyers WHERE username = ? COLLATE NOCASE")) {
            pstmt.setString(1, username.trim());
            try (ResultSet rs = pstmt.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    /**
     * Builds a Lawyer from the row the cursor is on, so the caller must already have called next()
     * and got true. Columns are read by name, so their order in the query does not matter, but
     * every column read outside the try blocks below must be present.
     */
    public static Lawyer mapLawyer(ResultSet rs) throws SQLException {
        Lawyer lawyer = new Lawyer();
        lawyer.setId(rs.getInt("id"));
        lawyer.setName(rs.getString("name"));
        lawyer.setNationalId(rs.getString("national_id"));
        lawyer.setBarAssociationNumber(rs.getString("bar_association_number"));
        lawyer.setLicenseNumber(rs.getString("license_number"));
        lawyer.setPhone(rs.getString("phone"));
        lawyer.setSecondaryPhone(rs.getString("secondary_phone"));
        lawyer.setEmail(rs.getString("email"));
        lawyer.setAddress(rs.getString("address"));
        lawyer.setSpecialization(rs.getString("specialization"));
        lawyer.setLawFirm(rs.getString("law_firm"));
        lawyer.setOfficeName(rs.getString("office_name"));
        lawyer.setUsername(rs.getString("username"));
        lawyer.setPasswordHash(rs.getString("password_hash"));
        lawyer.setPasswordSalt(rs.getString("password_salt"));
        lawyer.setRole(rs.getString("role"));
        // Any is_active value other than 1, including NULL, which getInt reads as 0, maps to
        // inactive.
        lawyer.setActive(rs.getInt("is_active") == 1);
        lawyer.setNotes(rs.getString("notes"));
        lawyer.setAttachmentsFolder(rs.getString("attachments_folder"));

        // getLong returns 0 for SQL NULL, so a NULL or zero created_date leaves the created date
        // unset rather than setting it to the epoch.
        long createdTs = rs.getLong("created_date");
        if (createdTs > 0) {
            lawyer.setCreatedDate(LocalDateTime.ofInstant(Instant.ofEpochMilli(createdTs), ZoneId.systemDefault()));
        }
        // JDBC getLong throws SQLException for a column label absent from the result, so this
        // wrapper lets rows without updated_date still map, leaving that field unset.
        try {
            long updatedTs = rs.getLong("updated_date");
            if (updatedTs > 0) {
                lawyer.setUpdatedDate(LocalDateTime.ofInstant(Instant.ofEpochMilli(updatedTs), ZoneId.systemDefault()));
            }
        } catch (SQLException ignored) {
        }
        // The same guard applies to last_login, which addLawyer never writes; new rows keep it
        // unset until updateLawyerLastLogin stores a time.
        try {
            long lastLoginTs = rs.getLong("last_login");
            if (lastLoginTs > 0) {
                lawyer.setLastLogin(LocalDateTime.ofInstant(Instant.ofEpochMilli(lastLoginTs), ZoneId.systemDefault()));
            }
        } catch (SQLException ignored) {
        }
        return lawyer;
    }
}
