/*
 * JDBC data access for litigant records and their lawsuit role links, keeping no state between
 * calls: each method opens its own connection from DatabaseManager and closes it with
 * try-with-resources, so no transaction spans two methods. Rows are turned into objects by
 * EntityMapper, and saveLitigant picks insert or update from the id. Roles sit in three columns of
 * lawsuit_litigant_roles but reach callers as one pipe-separated string per litigant:
 * saveLitigantRoles splits it and loadLitigantRoles joins it back. The SQL uses SQLite syntax such
 * as COLLATE NOCASE and INSERT OR REPLACE.
 */
package com.example.demo.dao.impl;

import com.example.demo.dao.LitigantDAO;
import com.example.demo.dao.mapper.EntityMapper;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.Litigant;
import com.example.demo.utilities.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Its only field is the static logger, so one instance can serve any number of callers.
 */
public class LitigantDAOImpl implements LitigantDAO {
    private static final Logger logger = LoggerFactory.getLogger(LitigantDAOImpl.class);

    @Override
    public void addLitigant(Litigant litigant) throws SQLException {
        // The id column is left out so the database generates it, and the thirteenth placeholder
        // takes created_date as epoch milliseconds.
        String sql = "INSERT INTO litigants(lawsuit_id, name, phone, secondary_phone, email, litigant_type, national_id, commercial_register, id_issuing_authority, marital_status, address, attachments_folder, created_date) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            // The creation time comes from the clock at insert time, not from the Litigant object,
            // so any created date set on it beforehand is ignored.
            long currentTime = System.currentTimeMillis();

            // A lawsuit id of zero or below is stored as SQL NULL rather than as 0, leaving the
            // litigant unlinked; for example getLawsuitId() == 0 binds NULL.
            if (litigant.getLawsuitId() > 0) {
                pstmt.setInt(1, litigant.getLawsuitId());
            } else {
                pstmt.setNull(1, Types.INTEGER);
            }
            pstmt.setString(2, litigant.getName());
            pstmt.setString(3, litigant.getPhone());
            pstmt.setString(4, litigant.getSecondaryPhone());
            pstmt.setString(5, litigant.getEmail());
            pstmt.setString(6, litigant.getLitigantType());
            pstmt.setString(7, litigant.getNationalId());
            pstmt.setString(8, litigant.getCommercialRegister());
            pstmt.setString(9, litigant.getIdIssuingAuthority());
            pstmt.setString(10, litigant.getMaritalStatus());
            pstmt.setString(11, litigant.getAddress());
            pstmt.setString(12, litigant.getAttachmentsFolder());
            pstmt.setLong(13, currentTime);

            logger.debug("Executing addLitigant with updated parameters for: {}", litigant.getName());
            int affectedRows = pstmt.executeUpdate();
            logger.info("Litigant add operation affected {} rows.", affectedRows);

            if (affectedRows > 0) {
                // The generated key is written back into the passed object, so after the call a
                // later saveLitigant on the same object sees id > 0 and updates instead of
                // inserting again.
                try (ResultSet rs = pstmt.getGeneratedKeys()) {
                    if (rs.next()) {
                        litigant.setId(rs.getInt(1));
                        logger.info("Litigant added to DB with ID: {}", litigant.getId());
                    }
                }
            } else {
                // This warning fires only when no row was inserted; if a row was inserted but no
                // key came back, the id stays as it was and nothing is logged.
                logger.warn("No Litigant ID was generated.");
            }
        } catch (SQLException e) {
            // Failures are logged here and then rethrown unchanged, so callers still get the
            // original SQLException.
            logger.error("Error in addLitigant: {}", e.getMessage(), e);
            throw e;
        }
    }
    @Override
    public void updateLitigant(Litigant litigant) throws SQLException {
        // created_date is not in the SET list, so an update keeps the timestamp written at insert.
        String sql = "UPDATE litigants SET lawsuit_id = ?, name = ?, phone = ?, " +
                "secondary_phone = ?, email = ?, litigant_type = ?, national_id = ?, " +
                "commercial_register = ?, id_issuing_authority = ?, marital_status = ?, " +
                "address = ?, attachments_folder = ? WHERE id = ?"; // 13 total ؟

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            // Set parameters in exact order (13 total: 12 fields + 1 WHERE)
            if (litigant.getLawsuitId() > 0) {
                pstmt.setInt(1, litigant.getLawsuitId());
            } else {
                pstmt.setNull(1, Types.INTEGER);
            }
            pstmt.setString(2, litigant.getName());               // name
            pstmt.setString(3, litigant.getPhone());              // phone
            pstmt.setString(4, litigant.getSecondaryPhone());     // secondary_phone
            pstmt.setString(5, litigant.getEmail());              // email
            pstmt.setString(6, litigant.getLitigantType());       // litigant_type
            pstmt.setString(7, litigant.getNationalId());         // national_id
            pstmt.setString(8, litigant.getCommercialRegister()); // commercial_register
            pstmt.setString(9, litigant.getIdIssuingAuthority()); // id_issuing_authority
            pstmt.setString(10, litigant.getMaritalStatus());     // marital_status
            pstmt.setString(11, litigant.getAddress());           // address
            pstmt.setString(12, litigant.getAttachmentsFolder()); // attachments_folder
            // The id binds last because the WHERE placeholder comes after the twelve SET
            // placeholders in the SQL text.
            pstmt.setInt(13, litigant.getId());                   // WHERE id = ?

            logger.info("Executing updateLitigant for ID: {}", litigant.getId());
            // The update count is not checked, so an id that matches no row changes nothing and
            // raises no error.
            pstmt.executeUpdate();

        } catch (SQLException e) {
            logger.error("Error in updateLitigant for ID {}: {}", litigant.getId(), e.getMessage(), e);
            throw e;
        }
    }
    @Override
    public void saveLitigant(Litigant litigant) throws SQLException {
        // Dispatch rests only on the id: a new object with id 0 is inserted and receives its
        // generated id, and a second call with the same object then updates that row.
        if (litigant.getId() > 0) {
            updateLitigant(litigant);
        } else {
            addLitigant(litigant);
        }
    }

    @Override
    public void deleteLitigant(int id) throws SQLException {
        // Only the litigants row is deleted here; rows in lawsuit_litigant_roles that name this id
        // are not touched by this statement.
        String sql = "DELETE FROM litigants WHERE id = ?";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setInt(1, id);
            logger.info("Executing deleteLitigant for ID: {}", id);
            // As with updates, the affected row count is ignored, so deleting an id that does not
            // exist is silent.
            pstmt.executeUpdate();
            
        } catch (SQLException e) {
            logger.error("Error in deleteLitigant for ID {}: {}", id, e.getMessage(), e);
            throw e;
        }
    }

    @Override
    public List<Litigant> getLitigantsByLawsuitId(int lawsuitId) throws SQLException {
        List<Litigant> litigants = new ArrayList<>();
        // Membership is read through the roles link table, not through the lawsuit_id column that
        // addLitigant and updateLitigant write, so a litigant appears here only once a role row
        // exists for this lawsuit.
        String sql = "SELECT l.* FROM litigants l " +
                "JOIN lawsuit_litigant_roles llr ON l.id = llr.litigant_id " +
                "WHERE llr.lawsuit_id = ?";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setInt(1, lawsuitId);
            logger.debug("Executing CORRECTED getLitigantsByLawsuitId for lawsuit ID: {}", lawsuitId);

            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    Litigant litigant = EntityMapper.mapLitigant(rs);
                    litigants.add(litigant);
                }
            }
        } catch (SQLException e) {
            logger.error("Error in getLitigantsByLawsuitId for lawsuit ID {}: {}", lawsuitId, e.getMessage(), e);
            throw e;
        }

        logger.info("Found {} litigants for lawsuit ID {} using the correct JOIN method.", litigants.size(), lawsuitId);
        return litigants;
    }

    @Override
    public List<Litigant> getAllLitigants() throws SQLException {
        List<Litigant> litigants = new ArrayList<>();
        // No ORDER BY is given, so the row order is whatever the database returns.
        String sql = "SELECT * FROM litigants";

        try (Connection conn = DatabaseManager.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {

            logger.info("Executing getAllLitigants");

            while (rs.next()) {
                Litigant litigant = EntityMapper.mapLitigant(rs);
                litigants.add(litigant);
            }
        } catch (SQLException e) {
            logger.error("Error in getAllLitigants: {}", e.getMessage(), e);
            throw e;
        }

        return litigants;
    }

    @Override
    public List<Litigant> searchLitigants(String searchTerm, int offset, int limit) throws SQLException {
        List<Litigant> litigants = new ArrayList<>();

        // A null or blank term falls back to the unfiltered page with the same offset and limit,
        // so the paging that callers use works the same way with or without a filter.
        if (searchTerm == null || searchTerm.trim().isEmpty()) {
            return getLitigantsPage(offset, limit);
        }

        String sql = """
        SELECT * FROM litigants
        WHERE name LIKE ? COLLATE NOCASE
           OR phone LIKE ? COLLATE NOCASE
           OR secondary_phone LIKE ? COLLATE NOCASE
           OR email LIKE ? COLLATE NOCASE
           OR national_id LIKE ? COLLATE NOCASE
           OR commercial_register LIKE ? COLLATE NOCASE
           OR address LIKE ? COLLATE NOCASE
        ORDER BY name ASC
        LIMIT ? OFFSET ?
        """;

        // The term is trimmed and wrapped for a substring match: "  Ali " becomes "%Ali%". Any %
        // or _ typed by the user still acts as a LIKE wildcard.
        String searchPattern = "%" + searchTerm.trim() + "%";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            // All seven LIKE placeholders share one pattern, which makes the seven columns an OR
            // search.
            for (int i = 1; i <= 7; i++) {
                pstmt.setString(i, searchPattern);
            }
            // Limit binds before offset because the SQL reads LIMIT ? OFFSET ?. This method has no
            // catch block, so errors propagate without being logged.
            pstmt.setInt(8, limit);
            pstmt.setInt(9, offset);

            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    Litigant litigant = EntityMapper.mapLitigant(rs);
                    litigants.add(litigant);
                }
            }
        }
        return litigants;
    }
    @Override
    public List<Litigant> searchLitigants(String searchTerm) throws SQLException {
        // This overload matches the name column only, returns every match with no paging, and uses
        // the term exactly as given, without trimming.
        String sql = """
        SELECT * FROM litigants
        WHERE name LIKE ? COLLATE NOCASE
        ORDER BY name ASC
        """;

        List<Litigant> litigants = new ArrayList<>();
        String searchPattern = "%" + searchTerm + "%";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setString(1, searchPattern);

            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    Litigant litigant = EntityMapper.mapLitigant(rs);
                    litigants.add(litigant);
                }
            }
        }

        return litigants;
    }

    @Override
    public List<Litigant> getLitigantsPage(int offset, int limit) throws SQLException {
        List<Litigant> litigants = new ArrayList<>();
        // With offset 20 and limit 10, this returns the 21st to the 30th litigants in name order.
        String sql = "SELECT * FROM litigants ORDER BY name ASC LIMIT ? OFFSET ?";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setInt(1, limit);
            pstmt.setInt(2, offset);

            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    Litigant litigant = EntityMapper.mapLitigant(rs);
                    litigants.add(litigant);
                }
            }
        }

        return litigants;
    }

    @Override
    public List<Lawsuit> getCasesByLitigantId(int litigantId) throws SQLException {
        List<Lawsuit> lawsuits = new ArrayList<>();
        // Lawsuits are found through the litigant row's single lawsuit_id column rather than
        // through the roles table, and DISTINCT drops duplicate lawsuit rows from the join.
        String sql = """
    SELECT DISTINCT l.* FROM lawsuits l
    INNER JOIN litigants lit ON l.id = lit.lawsuit_id
    WHERE lit.id = ?
    ORDER BY l.case_number ASC
    """;

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setInt(1, litigantId);

            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    Lawsuit lawsuit = EntityMapper.mapLawsuit(rs);
                    lawsuits.add(lawsuit);
                }
            }
        }

        // Unlike the other reads, this method has no catch block, so failures are not logged here.
        logger.debug("Found {} lawsuits for litigant ID: {}", lawsuits.size(), litigantId);
        return lawsuits;
    }
    @Override
    public void saveLitigantRoles(int lawsuitId, Map<Integer, String> litigantRoles) throws SQLException {
        // A null or empty map returns at once, before any connection is opened.
        if (litigantRoles == null || litigantRoles.isEmpty()) {
            return;
        }

        // INSERT OR REPLACE deletes and rewrites any existing row that conflicts on a unique
        // constraint of the table, so saving again can overwrite roles stored earlier.
        String sql = "INSERT OR REPLACE INTO lawsuit_litigant_roles (lawsuit_id, litigant_id, primary_role, appeal_role, cassation_role) VALUES (?, ?, ?, ?, ?)";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            for (Map.Entry<Integer, String> entry : litigantRoles.entrySet()) {
                Integer litigantId = entry.getKey();
                String role = entry.getValue();

                // Entries with a null litigant id or a blank role are skipped; if every entry is
                // skipped, an empty batch is still executed.
                if (litigantId != null && role != null && !role.trim().isEmpty()) {
                    pstmt.setInt(1, lawsuitId);
                    pstmt.setInt(2, litigantId);

                    // *** Split the role into three parts if it contains "|" ***
                    String combinedRoles = role;
                    // Role parts that are not supplied keep this fixed placeholder string, which
                    // is the same default that loadLitigantRoles uses for null columns.
                    String primaryRole = "غير محدد";
                    String appealRole = "غير محدد";
                    String cassationRole = "غير محدد";

                    // "A|B|C" fills all three roles, "A|B" leaves cassation at the default, and
                    // "A" fills primary only. String.split drops trailing empty parts, so "A||"
                    // behaves like "A", while "|B" stores an empty primary role.
                    if (combinedRoles.contains("|")) {
                        String[] roles = combinedRoles.split("\\|");
                        if (roles.length > 0) primaryRole = roles[0];
                        if (roles.length > 1) appealRole = roles[1];
                        if (roles.length > 2) cassationRole = roles[2];
                    } else {
                        // If no "|", assign to primaryRole only
                        primaryRole = combinedRoles;
                    }

                    pstmt.setString(3, primaryRole);
                    pstmt.setString(4, appealRole);
                    pstmt.setString(5, cassationRole);

                    pstmt.addBatch();
                }
            }

            // The result array has one entry per batched statement, so the logged count is the
            // number of accepted entries, not the number of rows changed.
            int[] results = pstmt.executeBatch();
            logger.info("Saved {} litigant role records for lawsuit ID: {}", results.length, lawsuitId);

        } catch (SQLException e) {
            logger.error("Error saving litigant roles for lawsuit ID {}: {}", lawsuitId, e.getMessage(), e);
            // Errors are logged and rethrown
            throw e;
        }
    }

    @Override
    public Map<Integer, String> loadLitigantRoles(int lawsuitId) throws SQLException {
        // The map is keyed by litigant id; if two rows share a litigant id, the later row
        // overwrites the earlier one.
        Map<Integer, String> litigantRoles = new HashMap<>();
        String sql = "SELECT litigant_id, primary_role, appeal_role, cassation_role FROM lawsuit_litigant_roles WHERE lawsuit_id = ?";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setInt(1, lawsuitId);
            logger.debug("Loading litigant roles for lawsuit ID: {}", lawsuitId);

            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    int litigantId = rs.getInt("litigant_id");
                    String primaryRole = rs.getString("primary_role");
                    String appealRole = rs.getString("appeal_role");
                    String cassationRole = rs.getString("cassation_role");

                    // *** Combine the three roles into a single string ***
                    String combinedRoles = String.join("|",
                            primaryRole != null ? primaryRole : "غير محدد",
                            appealRole != null ? appealRole : "غير محدد",
                            cassationRole != null ? cassationRole : "غير محدد"
                    );

                    // The stored string always has exactly three parts, with null columns shown as
                    // the placeholder, so a role saved as "A" comes back as "A|" followed by the
                    // placeholder twice, and splitting it again gives the same three columns.
                    litigantRoles.put(litigantId, combinedRoles);
                }
            }
        } catch (SQLException e) {
            logger.error("Error loading litigant roles for lawsuit ID {}: {}", lawsuitId, e.getMessage(), e);
            throw e;
        }

        logger.info("Loaded {} litigant roles for lawsuit ID: {}", litigantRoles.size(), lawsuitId);
        return litigantRoles;
    }
    @Override
    public void updateLitigantsWithLawsuitId(int lawsuitId, Map<Integer, String> litigantRoles) throws SQLException {
        // Only the map's keys are used and the role values are ignored; each listed litigant's
        // lawsuit_id column is set to this lawsuit in one batch.
        String sql = "UPDATE litigants SET lawsuit_id = ? WHERE id = ?";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            for (Integer litigantId : litigantRoles.keySet()) {
                pstmt.setInt(1, lawsuitId);
                pstmt.setInt(2, litigantId);
                pstmt.addBatch();
            }

            pstmt.executeBatch();
        }
    }
}
