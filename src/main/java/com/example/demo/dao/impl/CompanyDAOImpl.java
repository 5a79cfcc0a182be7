/*
 * Reads and writes company records and their partners in a relational database through JDBC. Each
 * method takes its own connection from DatabaseManager inside try-with-resources, binds parameters
 * by position, and releases everything before it returns, so calls share no state beyond the
 * static logger. Inserts stamp created_date and updated_date with one epoch-millisecond value and
 * write the generated key back onto the passed object, while updates refresh only updated_date.
 * List fields are stored as comma-joined text and date fields as their toString text. Rows are
 * turned back into objects by EntityMapper.
 */
package com.example.demo.dao.impl;

import com.example.demo.dao.CompanyDAO;
import com.example.demo.dao.mapper.EntityMapper;
import com.example.demo.model.Company;
import com.example.demo.model.Partner;
import com.example.demo.utilities.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-instance fields, so any number of callers can share one instance; every query opens
 * and closes its own connection.
 */
public class CompanyDAOImpl implements CompanyDAO {

    private static final Logger logger = LoggerFactory.getLogger(CompanyDAOImpl.class);

    /**
     * Inserts one company row and returns the database-generated id, also storing it on the
     * company through setId. The 40 placeholders must stay in the same order as the column list;
     * adding a column means changing the column list, the placeholder count and the index of every
     * later setter together.
     */
    @Override
    public int addCompany(Company company) throws SQLException {
        String sql = """
            INSERT INTO companies (client_id, company_type, proposed_name, alternative_names,
                legal_form, capital, currency, paid_capital, main_activity, sub_activities,
                purpose, manager_name, manager_title, manager_national_id, manager_phone,
                manager_email, headquarters, governorate, city, postal_code,
                government_authority, other_authority, commercial_register_number,
                register_issue_date, register_expiry_date, register_issuer, register_status,
                tax_file_number, tax_card_number, tax_card_issue_date, tax_card_expiry_date,
                tax_office, chamber_membership_number, chamber_expiry_date, chamber_name,
                notes, attachments_folder, responsible_lawyer_id, created_date, updated_date)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,
                ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """;

        // Try-with-resources closes the statement and then the connection on every exit path,
        // including when a setter or executeUpdate throws.
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            // One clock read feeds both timestamps, so a new row starts with created_date equal to
            // updated_date.
            long currentTime = System.currentTimeMillis();

            pstmt.setInt(1, company.getClientId());
            pstmt.setString(2, company.getCompanyType());
            pstmt.setString(3, company.getProposedName());
            // Join alternative names list to string
            pstmt.setString(4, company.getAlternativeNames() != null ?
                    String.join(",", company.getAlternativeNames()) : null);
            pstmt.setString(5, company.getLegalForm());
            pstmt.setDouble(6, company.getCapital());
            pstmt.setString(7, company.getCurrency());
            pstmt.setDouble(8, company.getPaidCapital());
            pstmt.setString(9, company.getMainActivity());
            // Join sub-activities list to string
            pstmt.setString(10, company.getSubActivities() != null ?
                    String.join(",", company.getSubActivities()) : null);
            pstmt.setString(11, company.getPurpose());
            pstmt.setString(12, company.getManagerName());
            pstmt.setString(13, company.getManagerTitle());
            pstmt.setString(14, company.getManagerNationalId());
            pstmt.setString(15, company.getManagerPhone());
            pstmt.setString(16, company.getManagerEmail());
            pstmt.setString(17, company.getHeadquarters());
            pstmt.setString(18, company.getGovernorate());
            pstmt.setString(19, company.getCity());
            pstmt.setString(20, company.getPostalCode());
            pstmt.setString(21, company.getGovernmentAuthority());
            pstmt.setString(22, company.getOtherAuthority());
            pstmt.setString(23, company.getCommercialRegisterNumber());
            // Dates are written as text through toString; a null date becomes SQL NULL instead of
            // the literal string "null".
            pstmt.setString(24, company.getRegisterIssueDate() != null ?
                    company.getRegisterIssueDate().toString() : null);
            pstmt.setString(25, company.getRegisterExpiryDate() != null ?
                    company.getRegisterExpiryDate().toString() : null);
            pstmt.setString(26, company.getRegisterIssuer());
            pstmt.setString(27, company.getRegisterStatus());
            pstmt.setString(28, company.getTaxFileNumber());
            pstmt.setString(29, company.getTaxCardNumber());
            pstmt.setString(30, company.getTaxCardIssueDate() != null ?
                    company.getTaxCardIssueDate().toString() : null);
            pstmt.setString(31, company.getTaxCardExpiryDate() != null ?
                    company.getTaxCardExpiryDate().toString() : null);
            pstmt.setString(32, company.getTaxOffice());
            pstmt.setString(33, company.getChamberMembershipNumber());
            pstmt.setString(34, company.getChamberExpiryDate() != null ?
                    company.getChamberExpiryDate().toString() : null);
            pstmt.setString(35, company.getChamberName());
            pstmt.setString(36, company.getNotes());
            pstmt.setString(37, company.getAttachmentsFolder());
            // The lawyer id is a nullable wrapper. setInt cannot take null, and unboxing a null
            // would throw NullPointerException, so the empty case binds an SQL NULL of type
            // INTEGER.
            if (company.getResponsibleLawyerId() != null) {
                pstmt.setInt(38, company.getResponsibleLawyerId());
            } else {
                pstmt.setNull(38, java.sql.Types.INTEGER);
            }
            pstmt.setLong(39, currentTime);
            pstmt.setLong(40, currentTime);

            // Only an insert that reports at least one affected row and returns a key reaches the
            // return. Every other outcome falls through to the exception below, so callers never
            // receive a sentinel id.
            int affectedRows = pstmt.executeUpdate();

            if (affectedRows > 0) {
                // The nested try closes the generated-keys result set before the statement and
                // connection close.
                try (ResultSet generatedKeys = pstmt.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        int id = generatedKeys.getInt(1);
                        company.setId(id);
                        logger.info("Company added successfully with ID: {}", id);
                        return id;
                    }
                }
            }

            // Also reached when the row was inserted but the driver returned no key; the company's
            // id is then left unset.
            throw new SQLException("Failed to add company, no ID obtained.");
        }
    }

    /**
     * Overwrites every column except created_date on the row whose id equals company.getId(), so
     * fields left null on the object clear their stored values. The affected-row count is not
     * read, so an id with no row returns normally and is still logged as updated.
     */
    @Override
    public void updateCompany(Company company) throws SQLException {
        String sql = """
            UPDATE companies SET
                client_id=?, company_type=?, proposed_name=?, alternative_names=?,
                legal_form=?, capital=?, currency=?, paid_capital=?, main_activity=?,
                sub_activities=?, purpose=?, manager_name=?, manager_title=?,
                manager_national_id=?, manager_phone=?, manager_email=?, headquarters=?,
                governorate=?, city=?, postal_code=?, government_authority=?,
                other_authority=?, commercial_register_number=?, register_issue_date=?,
                register_expiry_date=?, register_issuer=?, register_status=?,
                tax_file_number=?, tax_card_number=?, tax_card_issue_date=?,
                tax_card_expiry_date=?, tax_office=?, chamber_membership_number=?,
                chamber_expiry_date=?, chamber_name=?, notes=?, attachments_folder=?,
                responsible_lawyer_id=?, updated_date=?
            WHERE id=?
        """;

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            // Indexes 1 to 38 follow the same order as addCompany, so a column change must be made
            // in both methods; 39 is updated_date and 40 is the WHERE id.
            pstmt.setInt(1, company.getClientId());
            pstmt.setString(2, company.getCompanyType());
            pstmt.setString(3, company.getProposedName());
            pstmt.setString(4, company.getAlternativeNames() != null ?
                    String.join(",", company.getAlternativeNames()) : null);
            pstmt.setString(5, company.getLegalForm());
            pstmt.setDouble(6, company.getCapital());
            pstmt.setString(7, company.getCurrency());
            pstmt.setDouble(8, company.getPaidCapital());
            pstmt.setString(9, company.getMainActivity());
            pstmt.setString(10, company.getSubActivities() != null ?
                    String.join(",", company.getSubActivities()) : null);
            pstmt.setString(11, company.getPurpose());
            pstmt.setString(12, company.getManagerName());
            pstmt.setString(13, company.getManagerTitle());
            pstmt.setString(14, company.getManagerNationalId());
            pstmt.setString(15, company.getManagerPhone());
            pstmt.setString(16, company.getManagerEmail());
            pstmt.setString(17, company.getHeadquarters());
            pstmt.setString(18, company.getGovernorate());
            pstmt.setString(19, company.getCity());
            pstmt.setString(20, company.getPostalCode());
            pstmt.setString(21, company.getGovernmentAuthority());
            pstmt.setString(22, company.getOtherAuthority());
            pstmt.setString(23, company.getCommercialRegisterNumber());
            pstmt.setString(24, company.getRegisterIssueDate() != null ?
                    company.getRegisterIssueDate().toString() : null);
            pstmt.setString(25, company.getRegisterExpiryDate() != null ?
                    company.getRegisterExpiryDate().toString() : null);
            pstmt.setString(26, company.getRegisterIssuer());
            pstmt.setString(27, company.getRegisterStatus());
            pstmt.setString(28, company.getTaxFileNumber());
            pstmt.setString(29, company.getTaxCardNumber());
            pstmt.setString(30, company.getTaxCardIssueDate() != null ?
                    company.getTaxCardIssueDate().toString() : null);
            pstmt.setString(31, company.getTaxCardExpiryDate() != null ?
                    company.getTaxCardExpiryDate().toString() : null);
            pstmt.setString(32, company.getTaxOffice());
            pstmt.setString(33, company.getChamberMembershipNumber());
            pstmt.setString(34, company.getChamberExpiryDate() != null ?
                    company.getChamberExpiryDate().toString() : null);
            pstmt.setString(35, company.getChamberName());
            pstmt.setString(36, company.getNotes());
            pstmt.setString(37, company.getAttachmentsFolder());
            if (company.getResponsibleLawyerId() != null) {
                pstmt.setInt(38, company.getResponsibleLawyerId());
            } else {
                pstmt.setNull(38, java.sql.Types.INTEGER);
            }
            // A fresh timestamp marks this update; created_date stays at its insert value.
            pstmt.setLong(39, System.currentTimeMillis());
            // The id binds the last placeholder, the one in the WHERE clause.
            pstmt.setInt(40, company.getId());

            pstmt.executeUpdate();
            logger.info("Company updated successfully with ID: {}", company.getId());
        }
    }

    /**
     * Issues a single DELETE for the given id; an id that matches no row is not treated as an
     * error and is still logged.
     */
    @Override
    public void deleteCompany(int id) throws SQLException {
        String sql = "DELETE FROM companies WHERE id = ?";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setInt(1, id);
            pstmt.executeUpdate();

            logger.info("Company deleted successfully with ID: {}", id);
        }
    }

    /**
     * Returns the mapped first row for the id, or null when no row matches.
     */
    @Override
    public Company getCompanyById(int id) throws SQLException {
        String sql = "SELECT * FROM companies WHERE id = ?";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setInt(1, id);

            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    return EntityMapper.mapCompany(rs);
                }
            }
        }
        // Reached only when the query found no row, so callers must check for null.
        return null;
    }

    /**
     * Returns the client's companies newest first. created_date holds epoch milliseconds, so the
     * ordering is numeric. A client with no companies yields an empty list, never null.
     */
    @Override
    public List<Company> getCompaniesByClientId(int clientId) throws SQLException {
        List<Company> companies = new ArrayList<>();
        String sql = "SELECT * FROM companies WHERE client_id = ? ORDER BY created_date DESC";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setInt(1, clientId);

            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    companies.add(EntityMapper.mapCompany(rs));
                }
            }
        }
        return companies;
    }

    /**
     * Matches company_type exactly. A null type binds SQL NULL, and "= NULL" matches no row, so
     * the result is then an empty list.
     */
    @Override
    public List<Company> getCompaniesByType(String type) throws SQLException {
        List<Company> companies = new ArrayList<>();
        String sql = "SELECT * FROM companies WHERE company_type = ? ORDER BY created_date DESC";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setString(1, type);

            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    companies.add(EntityMapper.mapCompany(rs));
                }
            }
        }
        return companies;
    }

    /**
     * Uses a plain Statement because the query takes no parameters, and it loads every company row
     * into memory at once.
     */
    @Override
    public List<Company> getAllCompanies() throws SQLException {
        List<Company> companies = new ArrayList<>();
        String sql = "SELECT * FROM companies ORDER BY created_date DESC";

        try (Connection conn = DatabaseManager.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {

            while (rs.next()) {
                companies.add(EntityMapper.mapCompany(rs));
            }
        }
        return companies;
    }

    /**
     * Selects companies where any of the register, tax card or chamber expiry dates falls on or
     * before today plus daysBeforeExpiry, so dates already past are included. For example, with 30
     * the cutoff is thirty days ahead, and a register date ten days in the past also matches. A
     * negative argument moves the cutoff into the past.
     */
    @Override
    public List<Company> getExpiringCompanies(int daysBeforeExpiry) throws SQLException {
        List<Company> companies = new ArrayList<>();
        // LocalDate.now reads the system default time zone, so the cutoff day depends on the
        // host's zone setting.
        LocalDate targetDate = LocalDate.now().plusDays(daysBeforeExpiry);
        // Results are sorted by register_expiry_date alone. Rows that match only through the tax
        // or chamber dates are still ordered by their register date, and the position of rows with
        // a NULL register date follows the database's NULL ordering.
        String sql = """
            SELECT * FROM companies
            WHERE (register_expiry_date IS NOT NULL AND register_expiry_date <= ?)
            OR (tax_card_expiry_date IS NOT NULL AND tax_card_expiry_date <= ?)
            OR (chamber_expiry_date IS NOT NULL AND chamber_expiry_date <= ?)
            ORDER BY register_expiry_date ASC
        """;

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            // The comparison is done on text. LocalDate.toString gives yyyy-MM-dd, which sorts in
            // date order, so <= follows date order only when the stored values use that same form.
            String dateStr = targetDate.toString();
            // The same cutoff string is bound once for each of the three expiry columns.
            pstmt.setString(1, dateStr);
            pstmt.setString(2, dateStr);
            pstmt.setString(3, dateStr);

            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    companies.add(EntityMapper.mapCompany(rs));
                }
            }
        }
        return companies;
    }

    // ============ PARTNER OPERATIONS ============

    @Override
    public int addPartner(Partner partner) throws SQLException {
        // Inserts a partner tied to company_id and returns its generated id, following the same
        // steps as addCompany: one timestamp for both date columns, the id written back through
        // setId, and an SQLException when no key is returned.
        String sql = """
            INSERT INTO partners (company_id, name, partner_type, national_id,
                commercial_register, share_percentage, share_value, nationality,
                phone, email, address, notes, created_date, updated_date)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """;

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            long currentTime = System.currentTimeMillis();

            pstmt.setInt(1, partner.getCompanyId());
            pstmt.setString(2, partner.getName());
            pstmt.setString(3, partner.getPartnerType());
            pstmt.setString(4, partner.getNationalId());
            pstmt.setString(5, partner.getCommercialRegister());
            // The share percentage and share value are stored as given; this method checks neither
            // their ranges nor how they add up across a company's partners.
            pstmt.setDouble(6, partner.getSharePercentage());
            pstmt.setDouble(7, partner.getShareValue());
            pstmt.setString(8, partner.getNationality());
            pstmt.setString(9, partner.getPhone());
            pstmt.setString(10, partner.getEmail());
            pstmt.setString(11, partner.getAddress());
            pstmt.setString(12, partner.getNotes());
            pstmt.setLong(13, currentTime);
            pstmt.setLong(14, currentTime);

            // As in addCompany, zero affected rows or a missing key both end in the exception
            // below.
            int affectedRows = pstmt.executeUpdate();

            if (affectedRows > 0) {
                try (ResultSet generatedKeys = pstmt.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        int id = generatedKeys.getInt(1);
                        partner.setId(id);
                        logger.info("Partner added successfully with ID: {}", id);
                        return id;
                    }
                }
            }

            throw new SQLException("Failed to add partner, no ID obtained.");
        }
    }

    /**
     * Overwrites all partner fields except created_date on the row matching partner.getId().
     * Because company_id is among them, an update can move a partner to another company. The
     * affected-row count is not read.
     */
    @Override
    public void updatePartner(Partner partner) throws SQLException {
        String sql = """
            UPDATE partners SET
                company_id=?, name=?, partner_type=?, national_id=?,
                commercial_register=?, share_percentage=?, share_value=?,
                nationality=?, phone=?, email=?, address=?, notes=?, updated_date=?
            WHERE id=?
        """;

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setInt(1, partner.getCompanyId());
            pstmt.setString(2, partner.getName());
            pstmt.setString(3, partner.getPartnerType());
            pstmt.setString(4, partner.getNationalId());
            pstmt.setString(5, partner.getCommercialRegister());
            pstmt.setDouble(6, partner.getSharePercentage());
            pstmt.setDouble(7, partner.getShareValue());
            pstmt.setString(8, partner.getNationality());
            pstmt.setString(9, partner.getPhone());
            pstmt.setString(10, partner.getEmail());
            pstmt.setString(11, partner.getAddress());
            pstmt.setString(12, partner.getNotes());
            // A fresh timestamp marks the update; created_date keeps its insert value.
            pstmt.setLong(13, System.currentTimeMillis());
            // The id binds the last placeholder, the one in the WHERE clause.
            pstmt.setInt(14, partner.getId());

            pstmt.executeUpdate();
            logger.info("Partner updated successfully with ID: {}", partner.getId());
        }
    }

    /**
     * Deletes only the partners row with this id; an unknown id is not an error and is still
     * logged.
     */
    @Override
    public void deletePartner(int id) throws SQLException {
        String sql = "DELETE FROM partners WHERE id = ?";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setInt(1, id);
            pstmt.executeUpdate();

            logger.info("Partner deleted successfully with ID: {}", id);
        }
    }

    /**
     * Returns the mapped partner for the id, or null when no row matches.
     */
    @Override
    public Partner getPartnerById(int id) throws SQLException {
        String sql = "SELECT * FROM partners WHERE id = ?";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setInt(1, id);

            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    return EntityMapper.mapPartner(rs);
                }
            }
        }
        // Reached only when no partner row matched.
        return null;
    }

    /**
     * Lists a company's partners with the largest share_percentage first, or an empty list when
     * the company has none.
     */
    @Override
    public List<Partner> getPartnersByCompanyId(int companyId) throws SQLException {
        List<Partner> partners = new ArrayList<>();
        String sql = "SELECT * FROM partners WHERE company_id = ? ORDER BY share_percentage DESC";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setInt(1, companyId);

            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    partners.add(EntityMapper.mapPartner(rs));
                }
            }
        }
        return partners;
    }
}
