/*
 * Stores and reads the firm's money records over JDBC: fee items, payments and expenses for
 * clients, lawsuits and companies, plus fee agreements with one detail row per agreement type,
 * lawsuit financial states, collection receipts, expense trust funds with their ledger, awarded
 * fees and time entries. Each public method obtains a connection from DatabaseManager. Simple
 * writes run in auto-commit. The writes that must keep a stored figure in step (client fee and
 * payment changes, expense creation with a trust withdrawal, trust ledger entries and agreement
 * saves) turn auto-commit off, run every statement on that one connection and commit; on
 * SQLException they roll back and rethrow. The private helpers that write through a passed-in
 * connection must be called inside such a transaction, so their writes commit or roll back with
 * the caller's. Reads map rows through EntityMapper or local map methods, and the unified summary
 * and account statement queries aggregate fees, expenses and payments in SQL.
 */
package com.example.demo.dao.impl;

import com.example.demo.dao.FinancialDAO;
import com.example.demo.dao.mapper.EntityMapper;
import com.example.demo.model.AccountTransaction;
import com.example.demo.model.AwardedFee;
import com.example.demo.model.CollectionReceipt;
import com.example.demo.model.CompanyFeeItem;
import com.example.demo.model.CompanyPayment;
import com.example.demo.model.ContingentFeeDetails;
import com.example.demo.model.Expense;
import com.example.demo.model.ExpenseTrustFund;
import com.example.demo.model.ExpenseTrustTransaction;
import com.example.demo.model.FeeAgreement;
import com.example.demo.model.FeeAgreementType;
import com.example.demo.model.FeeItem;
import com.example.demo.model.FinancialState;
import com.example.demo.model.FixedFeeDetails;
import com.example.demo.model.HourlyFeeDetails;
import com.example.demo.model.LawsuitFeeItem;
import com.example.demo.model.LawsuitFinancialState;
import com.example.demo.model.LawsuitPayment;
import com.example.demo.model.Payment;
import com.example.demo.model.RetainerFeeDetails;
import com.example.demo.model.SuccessFeeDetails;
import com.example.demo.model.TimeEntry;
import com.example.demo.model.UnifiedFeeSummary;
import com.example.demo.utilities.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ========================================================================
 * FINANCIAL DAO IMPLEMENTATION
 * ========================================================================
 *
 * Uses:
 * - DatabaseManager for connections
 * - EntityMapper for ResultSet-to-Entity mapping
 */
public class FinancialDAOImpl implements FinancialDAO {

    /**
     * Shared by all methods; the transactional writes log start, commit and rollback here, and the
     * unified summary logs missing optional columns at debug level.
     */
    private static final Logger logger = LoggerFactory.getLogger(FinancialDAOImpl.class);

    // ========================================================================
    // CLIENT FEE ITEMS
    // ========================================================================

    @Override
    public void addFeeItem(FeeItem feeItem) throws SQLException {
        // Inserts a client fee item and recomputes the client's stored total fees in one
        // transaction. The insert and ClientDAOImpl.updateClientTotalFees share conn, so the
        // recomputation sees the new row before commit, and a failure in either step rolls both
        // back. The generated key is written back into feeItem so the caller can use the new id
        // afterwards.
        String sql = "INSERT INTO fee_items(client_id, description, amount, item_date) VALUES(?, ?, ?, ?)";
        Connection conn = null;
        try {
            conn = DatabaseManager.getConnection();
            // Auto-commit is turned off so the insert and the total-fees update form one unit; the
            // finally block turns it back on before the connection is handed back to
            // DatabaseManager.
            conn.setAutoCommit(false);

            logger.info("Starting transaction for addFeeItem for client ID: {}", feeItem.getClientId());
            try (PreparedStatement pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                pstmt.setInt(1, feeItem.getClientId());
                pstmt.setString(2, feeItem.getDescription());
                pstmt.setDouble(3, feeItem.getAmount());
                // A null date is bound as a VARCHAR NULL; otherwise the date's toString text is
                // stored.
                if (feeItem.getItemDate() != null)
                    pstmt.setString(4, feeItem.getItemDate().toString());
                else
                    pstmt.setNull(4, Types.VARCHAR);
                pstmt.executeUpdate();

                try (ResultSet generatedKeys = pstmt.getGeneratedKeys()) {
                    // If the driver reports no generated key, the item id on feeItem is left as it
                    // was and the method still commits.
                    if (generatedKeys.next()) {
                        feeItem.setItemId(generatedKeys.getInt(1));
                        logger.info("Fee item added with ID: {}", feeItem.getItemId());
                    }
                }
            }

            // Update the client's total fees
            new ClientDAOImpl().updateClientTotalFees(feeItem.getClientId(), conn);

            conn.commit();
            logger.info("Transaction for addFeeItem committed successfully.");
        } catch (SQLException e) {
            // conn stays null when getConnection itself fails; then there is nothing to roll back
            // and the original exception is rethrown unchanged.
            if (conn != null) {
                logger.error("Rolling back transaction for addFeeItem due to error.", e);
                conn.rollback();
            }
            throw e;
        } finally {
            if (conn != null) {
                conn.setAutoCommit(true);
                DatabaseManager.closeConnection(conn);
            }
        }
    }

    @Override
    public void updateFeeItem(FeeItem feeItem) throws SQLException {
        // Updates description, amount and date by item id, then recomputes the client's total on
        // the same connection. The client id comes from the passed object, not from the stored
        // row, and the UPDATE does not change client_id, so the object's client id must be the
        // item's stored client for the right total to be refreshed.
        String sql = "UPDATE fee_items SET description = ?, amount = ?, item_date = ? WHERE item_id = ?";
        Connection conn = null;
        try {
            conn = DatabaseManager.getConnection();
            conn.setAutoCommit(false);

            logger.info("Starting transaction for updateFeeItem for item ID: {}", feeItem.getItemId());
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setString(1, feeItem.getDescription());
                pstmt.setDouble(2, feeItem.getAmount());
                if (feeItem.getItemDate() != null)
                    pstmt.setString(3, feeItem.getItemDate().toString());
                else
                    pstmt.setNull(3, Types.VARCHAR);
                pstmt.setInt(4, feeItem.getItemId());
                // An id that matches no row updates nothing and raises no error; the client total
                // is still recomputed and the transaction committed.
                pstmt.executeUpdate();
                logger.info("Fee item with ID {} updated.", feeItem.getItemId());
            }

            // Recalculate client's total fees
            new ClientDAOImpl().updateClientTotalFees(feeItem.getClientId(), conn);

            conn.commit();
            logger.info("Transaction for updateFeeItem committed successfully.");
        } catch (SQLException e) {
            if (conn != null) {
                logger.error("Rolling back transaction for updateFeeItem due to error.", e);
                conn.rollback();
            }
            throw e;
        } finally {
            if (conn != null) {
                conn.setAutoCommit(true);
                DatabaseManager.closeConnection(conn);
            }
        }
    }

    @Override
    public void deleteFeeItem(int itemId) throws SQLException {
        // The item is read first through getFeeItemById, before the transaction, because its
        // client id is needed for the total recomputation after the row is gone; an unknown id
        // fails here with SQLException and nothing is deleted.
        FeeItem itemToDelete = getFeeItemById(itemId);
        if (itemToDelete == null)
            throw new SQLException("FeeItem with ID " + itemId + " not found.");
        int clientId = itemToDelete.getClientId();

        String sql = "DELETE FROM fee_items WHERE item_id = ?";
        Connection conn = null;
        try {
            conn = DatabaseManager.getConnection();
            conn.setAutoCommit(false);

            logger.info("Starting transaction for deleteFeeItem for item ID: {}", itemId);
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setInt(1, itemId);
                int affectedRows = pstmt.executeUpdate();
                // Throwing inside the try sends control to the catch, which rolls back; this
                // covers a row that disappeared between the lookup and the delete.
                if (affectedRows == 0)
                    throw new SQLException("Deleting fee item failed, no rows affected.");
                logger.info("Fee item with ID {} deleted.", itemId);
            }

            // Recalculate client's total fees
            new ClientDAOImpl().updateClientTotalFees(clientId, conn);

            conn.commit();
            logger.info("Transaction for deleteFeeItem committed successfully.");
        } catch (SQLException e) {
            if (conn != null) {
                logger.error("Rolling back transaction for deleteFeeItem due to error.", e);
                conn.rollback();
            }
            throw e;
        } finally {
            if (conn != null) {
                conn.setAutoCommit(true);
                DatabaseManager.closeConnection(conn);
            }
        }
    }

    @Override
    public FeeItem getFeeItemById(int itemId) throws SQLException {
        // Returns the first matching row mapped by EntityMapper, or null when no fee item has this
        // id; deleteFeeItem relies on that null.
        String sql = "SELECT * FROM fee_items WHERE item_id = ?";
        try (Connection conn = DatabaseManager.getConnection()) {
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setInt(1, itemId);
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next())
                        return EntityMapper.mapFeeItem(rs);
                }
            }
        }
        return null;
    }

    @Override
    public List<FeeItem> getFeeItemsByClientId(int clientId) throws SQLException {
        List<FeeItem> items = new ArrayList<>();
        // Newest item dates first; a client without items gets an empty list, not null.
        String sql = "SELECT * FROM fee_items WHERE client_id = ? ORDER BY item_date DESC";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, clientId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next())
                    items.add(EntityMapper.mapFeeItem(rs));
            }
        }
        return items;
    }

    @Override
    public double getTotalFeesForClient(int clientId) throws SQLException {
        // An aggregate without GROUP BY always yields one row; when the client has no items SUM is
        // SQL NULL, which getDouble reads as 0.0, so the result is 0.0 either way.
        String sql = "SELECT SUM(amount) FROM fee_items WHERE client_id = ?";
        try (Connection conn = DatabaseManager.getConnection()) {
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setInt(1, clientId);
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next())
                        return rs.getDouble(1);
                }
            }
        }
        return 0.0;
    }

    // ========================================================================
    // LAWSUIT FEE ITEMS
    // ========================================================================

    @Override
    public void addLawsuitFeeItem(LawsuitFeeItem feeItem) throws SQLException {
        // Inserts a lawsuit fee line and writes the generated id back into feeItem. Unlike client
        // fee items, no stored total is recomputed: lawsuit totals are summed on read by
        // getTotalFeesForLawsuit and the unified summary query.
        String sql = "INSERT INTO lawsuit_fee_items(lawsuit_id, client_id, agreement_id, stage_id, fee_line_type, description, amount, item_date, category, status, notes, vat_rate, created_date, updated_date) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        Connection conn = null;
        try {
            conn = DatabaseManager.getConnection();
            conn.setAutoCommit(false);

            logger.info("Starting transaction for addLawsuitFeeItem for lawsuit ID: {}", feeItem.getLawsuitId());
            try (PreparedStatement pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                pstmt.setInt(1, feeItem.getLawsuitId());
                pstmt.setInt(2, feeItem.getClientId());
                // Agreement and stage ids of zero or below are stored as NULL, so an unset int id
                // is kept as no link rather than id 0; reading such a column back with getInt
                // yields 0 again.
                pstmt.setObject(3, feeItem.getAgreementId() > 0 ? feeItem.getAgreementId() : null);
                pstmt.setObject(4, feeItem.getStageId() > 0 ? feeItem.getStageId() : null);
                pstmt.setString(5, feeItem.getFeeLineType());
                pstmt.setString(6, feeItem.getDescription());
                pstmt.setDouble(7, feeItem.getAmount());
                pstmt.setString(8, feeItem.getItemDate() != null ? feeItem.getItemDate().toString() : null);
                pstmt.setString(9, feeItem.getCategory());
                pstmt.setString(10, feeItem.getStatus());
                pstmt.setString(11, feeItem.getNotes());
                // setObject passes the VAT rate as it is, so a null rate is stored as NULL; the
                // unified summary treats that as 0 through COALESCE(vat_rate, 0).
                pstmt.setObject(12, feeItem.getVatRate());
                // One epoch-millisecond value for both columns keeps created_date and updated_date
                // equal on a fresh row.
                long currentTime = System.currentTimeMillis();
                pstmt.setLong(13, currentTime);
                pstmt.setLong(14, currentTime);
                pstmt.executeUpdate();

                try (ResultSet generatedKeys = pstmt.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        feeItem.setItemId(generatedKeys.getInt(1));
                        logger.info("Lawsuit fee item added with ID: {}", feeItem.getItemId());
                    }
                }
            }

            conn.commit();
            logger.info("Transaction for addLawsuitFeeItem committed successfully.");
        } catch (SQLException e) {
            if (conn != null) {
                logger.error("Rolling back transaction for addLawsuitFeeItem due to error.", e);
                conn.rollback();
            }
            throw e;
        } finally {
            if (conn != null) {
                conn.setAutoCommit(true);
                DatabaseManager.closeConnection(conn);
            }
        }
    }

    @Override
    public void updateLawsuitFeeItem(LawsuitFeeItem feeItem) throws SQLException {
        // Overwrites every editable column and refreshes updated_date, leaving lawsuit_id,
        // client_id and created_date as stored. It is a single auto-commit statement; an unknown
        // item id updates nothing without error.
        String sql = "UPDATE lawsuit_fee_items SET agreement_id = ?, stage_id = ?, fee_line_type = ?, description = ?, amount = ?, item_date = ?, category = ?, status = ?, notes = ?, vat_rate = ?, updated_date = ? WHERE item_id = ?";

        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setObject(1, feeItem.getAgreementId() > 0 ? feeItem.getAgreementId() : null);
            pstmt.setObject(2, feeItem.getStageId() > 0 ? feeItem.getStageId() : null);
            pstmt.setString(3, feeItem.getFeeLineType());
            pstmt.setString(4, feeItem.getDescription());
            pstmt.setDouble(5, feeItem.getAmount());
            pstmt.setString(6, feeItem.getItemDate() != null ? feeItem.getItemDate().toString() : null);
            pstmt.setString(7, feeItem.getCategory());
            pstmt.setString(8, feeItem.getStatus());
            pstmt.setString(9, feeItem.getNotes());
            pstmt.setObject(10, feeItem.getVatRate());
            pstmt.setLong(11, System.currentTimeMillis());
            pstmt.setInt(12, feeItem.getItemId());
            pstmt.executeUpdate();
        }
    }

    @Override
    public void deleteLawsuitFeeItem(int itemId) throws SQLException {
        // Deletes in auto-commit and does not report whether a row existed.
        String sql = "DELETE FROM lawsuit_fee_items WHERE item_id = ?";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, itemId);
            pstmt.executeUpdate();
        }
    }

    @Override
    public LawsuitFeeItem getLawsuitFeeItemById(int itemId) throws SQLException {
        // Returns null when no lawsuit fee line has this id.
        String sql = "SELECT * FROM lawsuit_fee_items WHERE item_id = ?";
        try (Connection conn = DatabaseManager.getConnection()) {
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setInt(1, itemId);
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next())
                        return EntityMapper.mapLawsuitFeeItem(rs);
                }
            }
        }
        return null;
    }

    @Override
    public List<LawsuitFeeItem> getLawsuitFeeItemsByLawsuitId(int lawsuitId) throws SQLException {
        List<LawsuitFeeItem> items = new ArrayList<>();
        String sql = "SELECT * FROM lawsuit_fee_items WHERE lawsuit_id = ? ORDER BY item_date DESC";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, lawsuitId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next())
                    items.add(EntityMapper.mapLawsuitFeeItem(rs));
            }
        }
        return items;
    }

    @Override
    public List<LawsuitFeeItem> getLawsuitFeeItemsByClientId(int clientId) throws SQLException {
        List<LawsuitFeeItem> items = new ArrayList<>();
        // Same ordering and mapping as the lawsuit lookup, filtered by the client id stored on
        // each line.
        String sql = "SELECT * FROM lawsuit_fee_items WHERE client_id = ? ORDER BY item_date DESC";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, clientId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next())
                    items.add(EntityMapper.mapLawsuitFeeItem(rs));
            }
        }
        return items;
    }

    @Override
    public double getTotalFeesForLawsuit(int lawsuitId) throws SQLException {
        // SUM over no rows gives SQL NULL, which getDouble reads as 0.0.
        String sql = "SELECT SUM(amount) FROM lawsuit_fee_items WHERE lawsuit_id = ?";
        try (Connection conn = DatabaseManager.getConnection()) {
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setInt(1, lawsuitId);
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next())
                        return rs.getDouble(1);
                }
            }
        }
        return 0.0;
    }

    @Override
    public double getPaidFeesForLawsuit(int lawsuitId) throws SQLException {
        // Sums lawsuit_payments, the table written by recordLawsuitPayment and addLawsuitPayment;
        // it gives the same figure as getTotalPaidForLawsuit, which wraps the sum in COALESCE
        // instead of relying on getDouble reading NULL as zero.
        String sql = "SELECT SUM(amount) FROM lawsuit_payments WHERE lawsuit_id = ?";
        try (Connection conn = DatabaseManager.getConnection()) {
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setInt(1, lawsuitId);
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next())
                        return rs.getDouble(1);
                }
            }
        }
        return 0.0;
    }

    @Override
    public double getRemainingFeesForLawsuit(int lawsuitId) throws SQLException {
        // Two separate queries, so the pair is not read as one snapshot. Example: fee lines of
        // 5000 and payments of 3000 give 2000; payments of 6000 give -1000, so an overpayment
        // shows as a negative remainder.
        return getTotalFeesForLawsuit(lawsuitId) - getPaidFeesForLawsuit(lawsuitId);
    }

    @Override
    public List<LawsuitFeeItem> searchLawsuitFeeItems(String searchTerm, int offset, int limit) throws SQLException {
        List<LawsuitFeeItem> items = new ArrayList<>();
        // Matches the term against the line description, the client name and the lawsuit's case
        // number and subject. The LEFT JOINs keep lines whose lawsuit or client row is missing,
        // which can then still be found by description; the joined columns are selected alongside
        // lfi.*.
        String sql = "SELECT lfi.*, l.case_number, l.case_subject, c.name as client_name FROM lawsuit_fee_items lfi LEFT JOIN lawsuits l ON lfi.lawsuit_id = l.id LEFT JOIN clients c ON lfi.client_id = c.id WHERE lfi.description LIKE ? OR c.name LIKE ? OR l.case_number LIKE ? OR l.case_subject LIKE ? ORDER BY lfi.item_date DESC LIMIT ? OFFSET ?";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            // The term is wrapped in % on both sides for a substring match. An empty term gives %%
            // and matches every row where at least one searched column is non-null; a null term is
            // concatenated as the text null.
            String searchPattern = "%" + searchTerm + "%";
            pstmt.setString(1, searchPattern);
            pstmt.setString(2, searchPattern);
            pstmt.setString(3, searchPattern);
            pstmt.setString(4, searchPattern);
            // LIMIT is bound before OFFSET to follow the SQL text, the reverse of the method's
            // parameter order. For the third page of 20 rows the caller passes offset 40 and limit
            // 20.
            pstmt.setInt(5, limit);
            pstmt.setInt(6, offset);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next())
                    items.add(EntityMapper.mapLawsuitFeeItem(rs));
            }
        }
        return items;
    }

    @Override
    public int getTotalLawsuitFeeItemsCount() throws SQLException {
        // Counts every lawsuit fee line with no filter applied.
        String sql = "SELECT COUNT(*) FROM lawsuit_fee_items";
        try (Connection conn = DatabaseManager.getConnection()) {
            try (PreparedStatement pstmt = conn.prepareStatement(sql);
                    ResultSet rs = pstmt.executeQuery()) {
                if (rs.next())
                    return rs.getInt(1);
            }
        }
        return 0;
    }

    @Override
    public int getFilteredLawsuitFeeItemsCount(String searchTerm) throws SQLException {
        // Uses the same joins and WHERE clause as searchLawsuitFeeItems, without LIMIT and OFFSET,
        // so it counts exactly the rows that search pages through; the two SQL strings must be
        // changed together.
        String sql = "SELECT COUNT(*) FROM lawsuit_fee_items lfi LEFT JOIN lawsuits l ON lfi.lawsuit_id = l.id LEFT JOIN clients c ON lfi.client_id = c.id WHERE lfi.description LIKE ? OR c.name LIKE ? OR l.case_number LIKE ? OR l.case_subject LIKE ?";
        try (Connection conn = DatabaseManager.getConnection()) {
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                String searchPattern = "%" + searchTerm + "%";
                pstmt.setString(1, searchPattern);
                pstmt.setString(2, searchPattern);
                pstmt.setString(3, searchPattern);
                pstmt.setString(4, searchPattern);
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next())
                        return rs.getInt(1);
                }
            }
        }
        return 0;
    }

    @Override
    public void recordLawsuitPayment(int lawsuitId, double amount, String notes) throws SQLException {
        // Records a lawsuit payment stamped with the current time in epoch milliseconds, the same
        // storage form addLawsuitPayment uses and the account statement converts with
        // payment_date/1000. Zero affected rows becomes an SQLException; no generated id is
        // returned.
        String sql = "INSERT INTO lawsuit_payments (lawsuit_id, amount, notes, payment_date) VALUES (?, ?, ?, ?)";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, lawsuitId);
            stmt.setDouble(2, amount);
            stmt.setString(3, notes);
            stmt.setLong(4, System.currentTimeMillis());
            int rowsAffected = stmt.executeUpdate();
            if (rowsAffected == 0)
                throw new SQLException("Failed to record lawsuit payment, no rows affected.");
        }
    }

    // ========================================================================
    // CLIENT PAYMENTS
    // ========================================================================

    @Override
    public void addPayment(Payment payment) throws SQLException {
        // Inserts a client payment and refreshes the client's paid and remaining totals through
        // updateClientPaymentsSummary on the same connection, so the new sum includes this payment
        // and both writes commit or roll back together. The payment date is required: its toString
        // text is stored, and a null date throws NullPointerException before anything is written.
        String sql = "INSERT INTO payments(client_id, amount, payment_date, notes) VALUES(?, ?, ?, ?)";
        Connection conn = null;
        try {
            conn = DatabaseManager.getConnection();
            conn.setAutoCommit(false);

            logger.info("Starting transaction for addPayment for client ID: {}", payment.getClientId());
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setInt(1, payment.getClientId());
                pstmt.setDouble(2, payment.getAmount());
                pstmt.setString(3, payment.getPaymentDate().toString());
                pstmt.setString(4, payment.getNotes());
                pstmt.executeUpdate();
            }

            // Recalculate the total paid fees for the client
            updateClientPaymentsSummary(payment.getClientId(), conn);

            conn.commit();
            logger.info("Transaction for addPayment committed successfully.");
        } catch (SQLException e) {
            if (conn != null) {
                logger.error("Rolling back transaction for addPayment due to error.", e);
                conn.rollback();
            }
            throw e;
        } finally {
            if (conn != null) {
                conn.setAutoCommit(true);
                DatabaseManager.closeConnection(conn);
            }
        }
    }

    @Override
    public void deletePayment(int paymentId) throws SQLException {
        // The owning client is looked up first, through getClientIdForPayment, because the summary
        // must be recomputed for that client after the row is gone; an unknown payment id throws
        // here and nothing is deleted.
        int clientId = getClientIdForPayment(paymentId);
        String sql = "DELETE FROM payments WHERE payment_id = ?";
        Connection conn = null;
        try {
            conn = DatabaseManager.getConnection();
            conn.setAutoCommit(false);

            logger.info("Starting transaction for deletePayment for payment ID: {}", paymentId);
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setInt(1, paymentId);
                // The affected-row count is not examined; the summary is recomputed and committed
                // in either case.
                pstmt.executeUpdate();
            }

            // Recalculate the total paid fees for the client
            updateClientPaymentsSummary(clientId, conn);

            conn.commit();
            logger.info("Transaction for deletePayment committed successfully.");
        } catch (SQLException e) {
            if (conn != null) {
                logger.error("Rolling back transaction for deletePayment due to error.", e);
                conn.rollback();
            }
            throw e;
        } finally {
            if (conn != null) {
                conn.setAutoCommit(true);
                DatabaseManager.closeConnection(conn);
            }
        }
    }

    @Override
    public List<Payment> getPaymentsByClientId(int clientId) throws SQLException {
        List<Payment> payments = new ArrayList<>();
        // Orders by the stored payment_date text, newest first; this table holds the date's
        // toString text, while company and lawsuit payments store epoch milliseconds.
        String sql = "SELECT * FROM payments WHERE client_id = ? ORDER BY payment_date DESC";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, clientId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next())
                    payments.add(EntityMapper.mapPayment(rs));
            }
        }
        return payments;
    }

    // ========================================================================
    // COMPANY FEE ITEMS
    // ========================================================================

    @Override
    public int addCompanyFeeItem(CompanyFeeItem item) throws SQLException {
        // Inserts a company fee item in auto-commit and returns its generated id, or -1 if the
        // driver reports none; here the id is returned rather than set on item.
        String sql = "INSERT INTO company_fee_items (company_id, client_id, description, amount, item_date, status, notes, created_date, updated_date) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection conn = DatabaseManager.getConnection()) {
            try (PreparedStatement pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                pstmt.setInt(1, item.getCompanyId());
                pstmt.setInt(2, item.getClientId());
                pstmt.setString(3, item.getDescription());
                pstmt.setDouble(4, item.getAmount());
                pstmt.setString(5, item.getItemDate() != null ? item.getItemDate().toString() : null);
                pstmt.setString(6, item.getStatus());
                pstmt.setString(7, item.getNotes());
                long now = System.currentTimeMillis();
                pstmt.setLong(8, now);
                pstmt.setLong(9, now);
                pstmt.executeUpdate();
                try (ResultSet rs = pstmt.getGeneratedKeys()) {
                    if (rs.next())
                        return rs.getInt(1);
                }
            }
        }
        return -1;
    }

    @Override
    public void updateCompanyFeeItem(CompanyFeeItem item) throws SQLException {
        // Changes text, amount, date, status and notes and refreshes updated_date; company_id,
        // client_id and created_date keep their stored values.
        String sql = "UPDATE company_fee_items SET description = ?, amount = ?, item_date = ?, status = ?, notes = ?, updated_date = ? WHERE item_id = ?";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, item.getDescription());
            pstmt.setDouble(2, item.getAmount());
            pstmt.setString(3, item.getItemDate() != null ? item.getItemDate().toString() : null);
            pstmt.setString(4, item.getStatus());
            pstmt.setString(5, item.getNotes());
            pstmt.setLong(6, System.currentTimeMillis());
            pstmt.setInt(7, item.getItemId());
            pstmt.executeUpdate();
        }
    }

    @Override
    public void deleteCompanyFeeItem(int itemId) throws SQLException {
        // A plain delete in auto-commit; no stored total needs updating because company fee totals
        // are summed on read.
        String sql = "DELETE FROM company_fee_items WHERE item_id = ?";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, itemId);
            pstmt.executeUpdate();
        }
    }

    @Override
    public CompanyFeeItem getCompanyFeeItemById(int itemId) throws SQLException {
        String sql = "SELECT * FROM company_fee_items WHERE item_id = ?";
        try (Connection conn = DatabaseManager.getConnection()) {
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setInt(1, itemId);
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next())
                        return EntityMapper.mapCompanyFeeItem(rs);
                }
            }
        }
        return null;
    }

    @Override
    public List<CompanyFeeItem> getCompanyFeeItemsByCompanyId(int companyId) throws SQLException {
        List<CompanyFeeItem> items = new ArrayList<>();
        // All items for one company, newest item date first; an empty list when there are none.
        String sql = "SELECT * FROM company_fee_items WHERE company_id = ? ORDER BY item_date DESC";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, companyId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next())
                    items.add(EntityMapper.mapCompanyFeeItem(rs));
            }
        }
        return items;
    }

    @Override
    public double getTotalFeesForCompany(int companyId) throws SQLException {
        // COALESCE turns the empty-set NULL into 0 inside SQL, so a company without fee items
        // gives 0.0.
        String sql = "SELECT COALESCE(SUM(amount), 0) FROM company_fee_items WHERE company_id = ?";
        try (Connection conn = DatabaseManager.getConnection()) {
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setInt(1, companyId);
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next())
                        return rs.getDouble(1);
                }
            }
        }
        return 0.0;
    }

    // ========================================================================
    // COMPANY PAYMENTS
    // ========================================================================

    @Override
    public int addCompanyPayment(CompanyPayment payment) throws SQLException {
        // Stores a company payment with its date as epoch milliseconds and returns the generated
        // id, or -1 if none is reported. The linked fee item id is an Integer, so a missing link
        // is bound as an INTEGER NULL rather than 0.
        String sql = "INSERT INTO company_payments (company_id, amount, payment_date, payment_method, linked_fee_item_id, notes) VALUES (?, ?, ?, ?, ?, ?)";
        try (Connection conn = DatabaseManager.getConnection()) {
            try (PreparedStatement pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                pstmt.setInt(1, payment.getCompanyId());
                pstmt.setDouble(2, payment.getAmount());
                // A LocalDate becomes the millisecond instant of its midnight in the system
                // default zone, so reading it back in the same zone gives the same day; a null
                // date records the current moment instead.
                pstmt.setLong(3,
                        payment.getPaymentDate() != null
                                ? payment.getPaymentDate().atStartOfDay(ZoneId.systemDefault()).toInstant()
                                        .toEpochMilli()
                                : System.currentTimeMillis());
                pstmt.setString(4, payment.getPaymentMethod());
                if (payment.getLinkedFeeItemId() != null)
                    pstmt.setInt(5, payment.getLinkedFeeItemId());
                else
                    pstmt.setNull(5, Types.INTEGER);
                pstmt.setString(6, payment.getNotes());
                pstmt.executeUpdate();
                try (ResultSet rs = pstmt.getGeneratedKeys()) {
                    if (rs.next())
                        return rs.getInt(1);
                }
            }
        }
        return -1;
    }

    @Override
    public void updateCompanyPayment(CompanyPayment payment) throws SQLException {
        // Changes amount, date and notes only; payment method and linked fee item stay as
        // inserted. The same midnight-in-system-zone conversion applies, and a null date is
        // replaced by the current time.
        String sql = "UPDATE company_payments SET amount = ?, payment_date = ?, notes = ? WHERE payment_id = ?";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setDouble(1, payment.getAmount());
            pstmt.setLong(2,
                    payment.getPaymentDate() != null
                            ? payment.getPaymentDate().atStartOfDay(ZoneId.systemDefault()).toInstant()
                                    .toEpochMilli()
                            : System.currentTimeMillis());
            pstmt.setString(3, payment.getNotes());
            pstmt.setInt(4, payment.getPaymentId());
            pstmt.executeUpdate();
        }
    }

    @Override
    public void deleteCompanyPayment(int paymentId) throws SQLException {
        String sql = "DELETE FROM company_payments WHERE payment_id = ?";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, paymentId);
            pstmt.executeUpdate();
        }
    }

    @Override
    public List<CompanyPayment> getCompanyPaymentsByCompanyId(int companyId) throws SQLException {
        List<CompanyPayment> payments = new ArrayList<>();
        // Newest first; payment_date here is epoch milliseconds, so numeric order is time order.
        String sql = "SELECT * FROM company_payments WHERE company_id = ? ORDER BY payment_date DESC";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, companyId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next())
                    payments.add(EntityMapper.mapCompanyPayment(rs));
            }
        }
        return payments;
    }

    @Override
    public double getTotalPaidForCompany(int companyId) throws SQLException {
        // Zero for a company without payments, through COALESCE.
        String sql = "SELECT COALESCE(SUM(amount), 0) FROM company_payments WHERE company_id = ?";
        try (Connection conn = DatabaseManager.getConnection()) {
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setInt(1, companyId);
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next())
                        return rs.getDouble(1);
                }
            }
        }
        return 0.0;
    }

    // ========================================================================
    // LAWSUIT PAYMENTS
    // ========================================================================

    @Override
    public int addLawsuitPayment(LawsuitPayment payment) throws SQLException {
        // Same storage as recordLawsuitPayment, but the date comes from the payment object and the
        // generated id is returned, or -1 if none is reported.
        String sql = "INSERT INTO lawsuit_payments (lawsuit_id, amount, payment_date, notes) VALUES (?, ?, ?, ?)";
        try (Connection conn = DatabaseManager.getConnection()) {
            try (PreparedStatement pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                pstmt.setInt(1, payment.getLawsuitId());
                pstmt.setDouble(2, payment.getAmount());
                pstmt.setLong(3,
                        payment.getPaymentDate() != null
                                ? payment.getPaymentDate().atStartOfDay(ZoneId.systemDefault()).toInstant()
                                        .toEpochMilli()
                                : System.currentTimeMillis());
                pstmt.setString(4, payment.getNotes());
                pstmt.executeUpdate();
                try (ResultSet rs = pstmt.getGeneratedKeys()) {
                    if (rs.next())
                        return rs.getInt(1);
                }
            }
        }
        return -1;
    }

    @Override
    public void updateLawsuitPayment(LawsuitPayment payment) throws SQLException {
        // Changes amount, date and notes; lawsuit_id keeps its stored value. A null date is
        // overwritten with the current time.
        String sql = "UPDATE lawsuit_payments SET amount = ?, payment_date = ?, notes = ? WHERE payment_id = ?";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setDouble(1, payment.getAmount());
            pstmt.setLong(2,
                    payment.getPaymentDate() != null
                            ? payment.getPaymentDate().atStartOfDay(ZoneId.systemDefault()).toInstant()
                                    .toEpochMilli()
                            : System.currentTimeMillis());
            pstmt.setString(3, payment.getNotes());
            pstmt.setInt(4, payment.getPaymentId());
            pstmt.executeUpdate();
        }
    }

    @Override
    public void deleteLawsuitPayment(int paymentId) throws SQLException {
        // Deletes in auto-commit; lawsuit paid totals are summed on read, so nothing else needs
        // updating.
        String sql = "DELETE FROM lawsuit_payments WHERE payment_id = ?";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, paymentId);
            pstmt.executeUpdate();
        }
    }

    @Override
    public List<LawsuitPayment> getLawsuitPaymentsByLawsuitId(int lawsuitId) throws SQLException {
        List<LawsuitPayment> payments = new ArrayList<>();
        String sql = "SELECT * FROM lawsuit_payments WHERE lawsuit_id = ? ORDER BY payment_date DESC";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, lawsuitId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next())
                    payments.add(EntityMapper.mapLawsuitPayment(rs));
            }
        }
        return payments;
    }

    @Override
    public double getTotalPaidForLawsuit(int lawsuitId) throws SQLException {
        // COALESCE gives 0 for a lawsuit without payments.
        String sql = "SELECT COALESCE(SUM(amount), 0) FROM lawsuit_payments WHERE lawsuit_id = ?";
        try (Connection conn = DatabaseManager.getConnection()) {
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setInt(1, lawsuitId);
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next())
                        return rs.getDouble(1);
                }
            }
        }
        return 0.0;
    }

    // ========================================================================
    // EXPENSES
    // ========================================================================

    @Override
    public int addExpense(Expense expense) throws SQLException {
        // The expense type chooses the table: lawsuit expenses go to lawsuit_expenses and every
        // other type to company_expenses, with referenceId bound as the lawsuit id or the company
        // id accordingly.
        boolean isLawsuit = expense.getType() == Expense.ExpenseType.LAWSUIT;
        String sql;
        if (isLawsuit) {
            // The lawsuit table has no notes column, so its statement has six placeholders and the
            // company statement seven; the seventh is bound below only for company expenses.
            sql = "INSERT INTO lawsuit_expenses (lawsuit_id, description, amount, expense_date, fund_id, expense_category) VALUES (?, ?, ?, ?, ?, ?)";
        } else {
            sql = "INSERT INTO company_expenses (company_id, description, amount, expense_date, fund_id, expense_category, notes) VALUES (?, ?, ?, ?, ?, ?, ?)";
        }

        // Insert, optional trust withdrawal and fund linking run on one connection with
        // auto-commit off, so a failure in any step also rolls back the expense row.
        Connection conn = null;
        try {
            conn = DatabaseManager.getConnection();
            conn.setAutoCommit(false);

            try (PreparedStatement pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                pstmt.setInt(1, expense.getReferenceId());
                pstmt.setString(2, expense.getDescription());
                pstmt.setDouble(3, expense.getAmount());
                pstmt.setString(4, expense.getExpenseDate() != null ? expense.getExpenseDate().toString() : null);
                // A fund id of zero or below is stored as NULL.
                pstmt.setObject(5, expense.getFundId() > 0 ? expense.getFundId() : null);
                // A null category is stored as the fixed default label shown, the same default
                // updateExpense uses.
                pstmt.setString(6, expense.getExpenseCategory() != null ? expense.getExpenseCategory() : "قضائي");
                if (!isLawsuit)
                    pstmt.setString(7, expense.getNotes());
                pstmt.executeUpdate();

                try (ResultSet rs = pstmt.getGeneratedKeys()) {
                    if (rs.next()) {
                        // The id is set on expense at once because the withdrawal record and the
                        // fund-link update below both read it back from the object.
                        int expenseId = rs.getInt(1);
                        expense.setExpenseId(expenseId);
                    } else {
                        // Without a generated key there is nothing to link, so the catch rolls
                        // back the whole transaction.
                        throw new SQLException("Failed to create expense.");
                    }
                }
            }

            // إذا كانت مصروفات قضائية، خصمها من الأموال المحتجزة
            // (only when the user chose the fund: the expense form sets its fund id then)
            if (expense.isCourtExpense() && expense.getFundId() > 0) {
                // The fund is found by the expense's lawsuit or company, taking the newest fund
                // for it, not by the fund id already on the expense; the lookup obtains its own
                // connection from DatabaseManager.
                ExpenseTrustFund fund = findTrustFundForExpense(expense);
                // Funds with 0.01 or less remaining are skipped, and the expense is saved without
                // a withdrawal.
                if (fund != null && fund.getRemainingAmount() > 0.01) {
                    // The withdrawal is capped at the fund's balance. Example: an expense of 500
                    // against a remaining 300 withdraws 300 and leaves the fund at 0; against a
                    // remaining 800 it withdraws 500 and leaves 300.
                    double withdrawAmount = Math.min(expense.getAmount(), fund.getRemainingAmount());

                    // تسجيل معاملة سحب
                    try (PreparedStatement pstmt = conn.prepareStatement(
                            "INSERT INTO expense_trust_transactions(fund_id, transaction_type, amount, transaction_date, linked_expense_id, notes) VALUES (?, ?, ?, ?, ?, ?)")) {
                        // The ledger row is written directly rather than through
                        // addExpenseTrustTransaction, which takes its own connection and commits
                        // separately; here it stays inside this transaction.
                        pstmt.setInt(1, fund.getFundId());
                        pstmt.setString(2, "WITHDRAWAL");
                        pstmt.setDouble(3, withdrawAmount);
                        pstmt.setString(4,
                                expense.getExpenseDate() != null ? expense.getExpenseDate().toString() : null);
                        int expenseId = expense.getExpenseId();
                        pstmt.setInt(5, expenseId);
                        pstmt.setString(6, expense.getDescription());
                        pstmt.executeUpdate();
                    }

                    // تحديث الصندوق
                    try (PreparedStatement pstmt = conn.prepareStatement(
                            "UPDATE expense_trust_funds SET remaining_amount = remaining_amount - ? WHERE fund_id = ?")) {
                        // Subtracts relative to the stored value by the same amount just recorded
                        // in the ledger, so the ledger row and the balance move together.
                        pstmt.setDouble(1, withdrawAmount);
                        pstmt.setInt(2, fund.getFundId());
                        pstmt.executeUpdate();
                    }

                    // ربط المصروف بالصندوق
                    expense.setFundId(fund.getFundId());
                    // Update the expense record with fundId
                    try (PreparedStatement pstmt = conn
                            .prepareStatement("UPDATE " + (isLawsuit ? "lawsuit_expenses" : "company_expenses")
                                    + " SET fund_id = ? WHERE expense_id = ?")) {
                        // Rewrites fund_id on the expense row with the fund actually debited,
                        // which can differ from the id bound at insert.
                        pstmt.setInt(1, fund.getFundId());
                        pstmt.setInt(2, expense.getExpenseId());
                        pstmt.executeUpdate();
                    }
                }
            }

            conn.commit();
            // The id returned is the one set on expense from the generated key.
            return expense.getExpenseId();
        } catch (SQLException e) {
            if (conn != null)
                conn.rollback();
            throw e;
        } finally {
            if (conn != null) {
                conn.setAutoCommit(true);
                DatabaseManager.closeConnection(conn);
            }
        }
    }

    /**
     * Picks the newest trust fund for the expense's lawsuit or, for any other type, for its
     * company; returns null when none exists, which addExpense treats as no withdrawal.
     */
    private ExpenseTrustFund findTrustFundForExpense(Expense expense) throws SQLException {
        if (expense.getType() == Expense.ExpenseType.LAWSUIT) {
            return getExpenseTrustFundByLawsuitId(expense.getReferenceId());
        } else {
            return getExpenseTrustFundByCompanyId(expense.getReferenceId());
        }
    }

    @Override
    public void updateExpense(Expense expense) throws SQLException {
        // Rewrites the expense in auto-commit without touching trust funds: the fund balance and
        // ledger stay as addExpense left them even if the amount changes. A fund id of zero or
        // below clears the stored link.
        String sql;
        if (expense.getType() == Expense.ExpenseType.LAWSUIT) {
            sql = "UPDATE lawsuit_expenses SET description = ?, amount = ?, expense_date = ?, fund_id = ?, expense_category = ? WHERE expense_id = ?";
        } else {
            sql = "UPDATE company_expenses SET description = ?, amount = ?, expense_date = ?, fund_id = ?, expense_category = ?, notes = ? WHERE expense_id = ?";
        }
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, expense.getDescription());
            pstmt.setDouble(2, expense.getAmount());
            pstmt.setString(3, expense.getExpenseDate() != null ? expense.getExpenseDate().toString() : null);
            pstmt.setObject(4, expense.getFundId() > 0 ? expense.getFundId() : null);
            pstmt.setString(5, expense.getExpenseCategory() != null ? expense.getExpenseCategory() : "قضائي");
            // Parameter positions differ by table: the lawsuit statement has its WHERE id at 6,
            // while the company statement puts notes at 6 and the id at 7.
            if (expense.getType() == Expense.ExpenseType.LAWSUIT) {
                pstmt.setInt(6, expense.getExpenseId());
            } else {
                pstmt.setString(6, expense.getNotes());
                pstmt.setInt(7, expense.getExpenseId());
            }
            pstmt.executeUpdate();
        }
    }

    @Override
    public void deleteExpense(int expenseId, Expense.ExpenseType type) throws SQLException {
        // Removes only the expense row; any trust withdrawal recorded for it and the fund balance
        // stay unchanged.
        String sql = (type == Expense.ExpenseType.LAWSUIT) ? "DELETE FROM lawsuit_expenses WHERE expense_id = ?"
                : "DELETE FROM company_expenses WHERE expense_id = ?";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, expenseId);
            pstmt.executeUpdate();
        }
    }

    @Override
    public List<Expense> getExpensesByLawsuitId(int lawsuitId) throws SQLException {
        List<Expense> expenses = new ArrayList<>();
        String sql = "SELECT * FROM lawsuit_expenses WHERE lawsuit_id = ? ORDER BY expense_date DESC";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, lawsuitId);
            try (ResultSet rs = pstmt.executeQuery()) {
                // The type is passed to the mapper because the row itself does not say which table
                // it came from.
                while (rs.next())
                    expenses.add(EntityMapper.mapExpense(rs, Expense.ExpenseType.LAWSUIT));
            }
        }
        return expenses;
    }

    @Override
    public List<Expense> getExpensesByCompanyId(int companyId) throws SQLException {
        List<Expense> expenses = new ArrayList<>();
        String sql = "SELECT * FROM company_expenses WHERE company_id = ? ORDER BY expense_date DESC";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, companyId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next())
                    expenses.add(EntityMapper.mapExpense(rs, Expense.ExpenseType.COMPANY));
            }
        }
        return expenses;
    }

    @Override
    public double getTotalExpensesForLawsuit(int lawsuitId) throws SQLException {
        // COALESCE gives 0 when the lawsuit has no expenses.
        String sql = "SELECT COALESCE(SUM(amount), 0) FROM lawsuit_expenses WHERE lawsuit_id = ?";
        try (Connection conn = DatabaseManager.getConnection()) {
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setInt(1, lawsuitId);
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next())
                        return rs.getDouble(1);
                }
            }
        }
        return 0.0;
    }

    @Override
    public double getTotalExpensesForCompany(int companyId) throws SQLException {
        String sql = "SELECT COALESCE(SUM(amount), 0) FROM company_expenses WHERE company_id = ?";
        try (Connection conn = DatabaseManager.getConnection()) {
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setInt(1, companyId);
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next())
                        return rs.getDouble(1);
                }
            }
        }
        return 0.0;
    }

    // ========================================================================
    // UNIFIED FEE SUMMARIES
    // ========================================================================

    @Override
    public List<UnifiedFeeSummary> getUnifiedFeeSummaries(int offset, int limit) throws SQLException {
        // Null search text, record type and status skip all three filters, giving every lawsuit
        // and company ordered by name and paged.
        return searchUnifiedFeeSummaries(null, null, null, offset, limit);
    }

    @Override
    public List<UnifiedFeeSummary> searchUnifiedFeeSummaries(String searchText, String recordType, String paymentStatus,
            int offset, int limit) throws SQLException {
        List<UnifiedFeeSummary> summaries = new ArrayList<>();

        // Builds one row per lawsuit and per company in a UNION ALL subquery, each with fee,
        // expense and payment sums from correlated subqueries, then filters and pages the combined
        // set. Placeholders are added only for the filters in use, so the binding code below must
        // test the same conditions in the same order as this builder.
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM (");
        // Lawsuits
        sql.append("SELECT 'LAWSUIT' as record_type, l.id as record_id, ");
        // COALESCE keeps the text columns non-null, so the LIKE filter and the name ordering treat
        // missing values as empty strings.
        sql.append("COALESCE(l.case_number, '') as name, ");
        sql.append("COALESCE(l.case_subject, '') || ' - ' || COALESCE(l.case_type, '') || ' - ' || COALESCE(l.court_name, '') as description, ");
        sql.append("COALESCE(c.name, '') as client_name, COALESCE(l.client_id, 0) as client_id, ");
        sql.append("COALESCE(c.client_source, 'موكل مكتب') as client_source, "); // Client source (defaults to office
                                                                                 // client if null)
        sql.append("c.external_source as external_source, "); // External source
        sql.append("COALESCE((SELECT SUM(amount) FROM lawsuit_fee_items WHERE lawsuit_id = l.id), 0) as total_fees, ");
        // VAT is summed per line as amount times rate, with a missing rate counted as 0. Example:
        // a line of 1000 at rate 0.15 and a line of 500 with no rate give 150.
        sql.append(
                "COALESCE((SELECT SUM(amount * COALESCE(vat_rate, 0)) FROM lawsuit_fee_items WHERE lawsuit_id = l.id), 0) as vat_total, ");
        sql.append(
                "COALESCE((SELECT SUM(amount) FROM lawsuit_expenses WHERE lawsuit_id = l.id), 0) as total_expenses, ");
        sql.append("COALESCE((SELECT SUM(amount) FROM lawsuit_payments WHERE lawsuit_id = l.id), 0) as total_paid ");
        // LEFT JOIN keeps lawsuits without a client row; their client name is empty and their
        // client id 0.
        sql.append("FROM lawsuits l LEFT JOIN clients c ON l.client_id = c.id ");
        sql.append("UNION ALL ");
        // Companies
        sql.append("SELECT 'COMPANY' as record_type, co.id as record_id, ");
        // A company's name falls back from the proposed name to the commercial register number to
        // a fixed label with the id appended, so every company row has a name to sort and search
        // by.
        sql.append(
                "COALESCE(co.proposed_name, co.commercial_register_number, 'شركة #' || co.id) as name, COALESCE(co.company_type, '') as description, ");
        sql.append("COALESCE(c.name, '') as client_name, COALESCE(co.client_id, 0) as client_id, ");
        sql.append("COALESCE(c.client_source, 'موكل مكتب') as client_source, "); // Client source (defaults to office
                                                                                 // client if null)
        sql.append("c.external_source as external_source, "); // External source
        sql.append("COALESCE((SELECT SUM(amount) FROM company_fee_items WHERE company_id = co.id), 0) as total_fees, ");
        sql.append("0 as vat_total, "); // Company fees don't have VAT
        sql.append(
                "COALESCE((SELECT SUM(amount) FROM company_expenses WHERE company_id = co.id), 0) as total_expenses, ");
        sql.append("COALESCE((SELECT SUM(amount) FROM company_payments WHERE company_id = co.id), 0) as total_paid ");
        sql.append("FROM companies co LEFT JOIN clients c ON co.client_id = c.id ");
        // WHERE 1=1 lets every optional filter start with AND.
        sql.append(") AS unified WHERE 1=1 ");

        // Search text is trimmed; blank text adds no condition.
        if (searchText != null && !searchText.trim().isEmpty()) {
            sql.append("AND (name LIKE ? OR description LIKE ? OR client_name LIKE ?) ");
        }
        // The fixed all-records label, like null or empty, means no record-type filter.
        if (recordType != null && !recordType.isEmpty() && !"الكل".equals(recordType)) {
            sql.append("AND record_type = ? ");
        }
        if (paymentStatus != null && !paymentStatus.isEmpty() && !"الكل".equals(paymentStatus)) {
            // Status filters compare with a 0.01 tolerance and add no placeholders. Example: fees
            // 1000 and paid 999.995 differ by 0.005, so the record counts as fully paid and not
            // outstanding; fees 1000 and paid 600 leave 400 and count as outstanding.
            if ("أتعاب مستحقة".equals(paymentStatus)) {
                sql.append("AND (total_fees - total_paid) > 0.01 ");
            } else if ("مكتمل الدفع".equals(paymentStatus)) {
                sql.append("AND ABS(total_fees - total_paid) <= 0.01 AND total_fees > 0.01 ");
            } else if ("بدون أتعاب".equals(paymentStatus)) {
                // Records with fees of 0.01 or less land here whatever they have paid; an
                // unrecognised status label adds no condition.
                sql.append("AND total_fees <= 0.01 ");
            }
        }
        // Rows from both kinds are ordered together by name before LIMIT and OFFSET cut the page;
        // LIMIT is bound before OFFSET.
        sql.append("ORDER BY name LIMIT ? OFFSET ?");

        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql.toString())) {
            // paramIndex advances only for filters that added placeholders. Example: search text
            // plus a record type use positions 1 to 3 for the pattern, 4 for the type, 5 for limit
            // and 6 for offset; with no filters limit is 1 and offset 2.
            int paramIndex = 1;
            if (searchText != null && !searchText.trim().isEmpty()) {
                String searchPattern = "%" + searchText.trim() + "%";
                pstmt.setString(paramIndex++, searchPattern);
                pstmt.setString(paramIndex++, searchPattern);
                pstmt.setString(paramIndex++, searchPattern);
            }
            if (recordType != null && !recordType.isEmpty() && !"الكل".equals(recordType)) {
                // Only the lawsuits label maps to LAWSUIT; any other label that passed the check
                // above is bound as COMPANY.
                pstmt.setString(paramIndex++, "قضايا".equals(recordType) ? "LAWSUIT" : "COMPANY");
            }
            pstmt.setInt(paramIndex++, limit);
            pstmt.setInt(paramIndex, offset);

            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    UnifiedFeeSummary summary = new UnifiedFeeSummary();
                    // record_type holds one of two literals written by the query, so anything
                    // other than LAWSUIT is a company row.
                    summary.setRecordType("LAWSUIT".equals(rs.getString("record_type"))
                            ? UnifiedFeeSummary.RecordType.LAWSUIT
                            : UnifiedFeeSummary.RecordType.COMPANY);
                    summary.setRecordId(rs.getInt("record_id"));
                    summary.setName(rs.getString("name"));
                    summary.setDescription(rs.getString("description"));
                    summary.setClientName(rs.getString("client_name"));
                    summary.setClientId(rs.getInt("client_id"));
                    // Reading a column label absent from the result throws SQLException; these
                    // optional columns are caught and logged at debug so the row is still returned
                    // without them.
                    try {
                        summary.setClientSource(rs.getString("client_source"));
                    } catch (SQLException ignored) {
                        logger.debug("Optional column 'client_source' not found in ResultSet: {}",
                                ignored.getMessage());
                    }
                    try {
                        summary.setExternalSource(rs.getString("external_source"));
                    } catch (SQLException ignored) {
                        logger.debug("Optional column 'external_source' not found in ResultSet: {}",
                                ignored.getMessage());
                    }
                    // The three sums are handed to UnifiedFeeSummary together; vat_total is set
                    // separately afterwards.
                    summary.calculateTotals(
                            rs.getDouble("total_fees"),
                            rs.getDouble("total_expenses"),
                            rs.getDouble("total_paid"));
                    try {
                        summary.setVatTotal(rs.getDouble("vat_total"));
                    } catch (SQLException ignored) {
                        logger.debug("Optional column 'vat_total' not found in ResultSet: {}",
                                ignored.getMessage());
                    }
                    summaries.add(summary);
                }
            }
        }
        // An empty list when no record passes the filters.
        return summaries;
    }

    @Override
    public int getUnifiedFeeSummaryCount(String searchText, String recordType, String paymentStatus)
            throws SQLException {
        // Repeats the unified subquery with only the columns the filters use, so the count matches
        // what searchUnifiedFeeSummaries pages through; the filter clauses here and there must
        // stay identical.
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT COUNT(*) FROM (");
        sql.append("SELECT 'LAWSUIT' as record_type, l.id as record_id, ");
        sql.append("COALESCE(l.case_number, '') as name, ");
        sql.append(
                "COALESCE(l.case_subject, '') || ' - ' || COALESCE(l.case_type, '') || ' - ' || COALESCE(l.court_name, '') as description, COALESCE(c.name, '') as client_name, ");
        sql.append(
                "COALESCE((SELECT SUM(amount) FROM lawsuit_fee_items WHERE lawsuit_id = l.id), 0) as total_fees, ");
        sql.append("COALESCE((SELECT SUM(amount) FROM lawsuit_expenses WHERE lawsuit_id = l.id), 0) as total_expenses, ");
        sql.append("COALESCE((SELECT SUM(amount) FROM lawsuit_payments WHERE lawsuit_id = l.id), 0) as total_paid ");
        sql.append("FROM lawsuits l LEFT JOIN clients c ON l.client_id = c.id ");
        sql.append("UNION ALL ");
        sql.append("SELECT 'COMPANY' as record_type, co.id as record_id, ");
        sql.append(
                "COALESCE(co.proposed_name, co.commercial_register_number, 'شركة #' || co.id) as name, COALESCE(co.company_type, '') as description, COALESCE(c.name, '') as client_name, ");
        sql.append(
                "COALESCE((SELECT SUM(amount) FROM company_fee_items WHERE company_id = co.id), 0) as total_fees, ");
        sql.append(
                "COALESCE((SELECT SUM(amount) FROM company_expenses WHERE company_id = co.id), 0) as total_expenses, ");
        sql.append(
                "COALESCE((SELECT SUM(amount) FROM company_payments WHERE company_id = co.id), 0) as total_paid ");
        sql.append("FROM companies co LEFT JOIN clients c ON co.client_id = c.id ");
        sql.append(") AS unified WHERE 1=1 ");

        if (searchText != null && !searchText.trim().isEmpty()) {
            sql.append("AND (name LIKE ? OR description LIKE ? OR client_name LIKE ?) ");
        }
        if (recordType != null && !recordType.isEmpty() && !"الكل".equals(recordType)) {
            sql.append("AND record_type = ? ");
        }
        if (paymentStatus != null && !paymentStatus.isEmpty() && !"الكل".equals(paymentStatus)) {
            if ("أتعاب مستحقة".equals(paymentStatus)) {
                sql.append("AND (total_fees - total_paid) > 0.01 ");
            } else if ("مكتمل الدفع".equals(paymentStatus)) {
                sql.append("AND ABS(total_fees - total_paid) <= 0.01 AND total_fees > 0.01 ");
            } else if ("بدون أتعاب".equals(paymentStatus)) {
                sql.append("AND total_fees <= 0.01 ");
            }
        }

        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql.toString())) {
            int paramIndex = 1;
            if (searchText != null && !searchText.trim().isEmpty()) {
                String searchPattern = "%" + searchText.trim() + "%";
                pstmt.setString(paramIndex++, searchPattern);
                pstmt.setString(paramIndex++, searchPattern);
                pstmt.setString(paramIndex++, searchPattern);
            }
            if (recordType != null && !recordType.isEmpty() && !"الكل".equals(recordType)) {
                // The type is the last placeholder, so paramIndex is not advanced after it; this
                // query has no LIMIT or OFFSET parameters.
                pstmt.setString(paramIndex, "قضايا".equals(recordType) ? "LAWSUIT" : "COMPANY");
            }
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next())
                    return rs.getInt(1);
            }
        }
        // COUNT(*) always returns a row, so this 0 is only a fallback.
        return 0;
    }

    // ========================================================================
    // ACCOUNT STATEMENTS
    // ========================================================================

    @Override
    public List<AccountTransaction> getAccountTransactions(int recordId, boolean isLawsuit) throws SQLException {
        // Builds a chronological statement for one lawsuit or company: fee lines, expenses and
        // payments are merged with UNION ALL into common columns, sorted by date, and walked once
        // to attach a running due amount or credit balance to each row.
        List<AccountTransaction> transactions = new ArrayList<>();

        // The lawsuit and company branches differ only in table and key column names; a change to
        // the running-balance rules must be made in both.
        if (isLawsuit) {
            // Lawsuit transactions
            String feesSql = "SELECT item_date as trans_date, 'FEE_ITEM' as trans_type, description, amount as required_amount, 0 as paid_amount, item_id as trans_id FROM lawsuit_fee_items WHERE lawsuit_id = ?";
            String expensesSql = "SELECT expense_date as trans_date, 'EXPENSE' as trans_type, description, amount as required_amount, 0 as paid_amount, expense_id as trans_id FROM lawsuit_expenses WHERE lawsuit_id = ?";
            // Payments store epoch milliseconds, so SQLite's date function turns them into local
            // yyyy-MM-dd text; fees and expenses already hold date text, and the shared format
            // lets the text sort in ORDER BY follow calendar order. A payment without notes gets a
            // fixed default description.
            String paymentsSql = "SELECT date(payment_date/1000, 'unixepoch', 'localtime') as trans_date, 'PAYMENT' as trans_type, COALESCE(notes, 'دفعة') as description, 0 as required_amount, amount as paid_amount, payment_id as trans_id FROM lawsuit_payments WHERE lawsuit_id = ?";

            String unionSql = "SELECT * FROM (" + feesSql + " UNION ALL " + expensesSql + " UNION ALL " + paymentsSql + ") ORDER BY trans_date ASC";

            try (Connection conn = DatabaseManager.getConnection();
                    PreparedStatement pstmt = conn.prepareStatement(unionSql)) {
                // One placeholder per unioned SELECT, in fees, expenses, payments order, each
                // bound to the same record id.
                pstmt.setInt(1, recordId);
                pstmt.setInt(2, recordId);
                pstmt.setInt(3, recordId);

                try (ResultSet rs = pstmt.executeQuery()) {
                    double totalRequired = 0;
                    double totalPaid = 0;
                    while (rs.next()) {
                        AccountTransaction trans = new AccountTransaction();
                        String dateStr = rs.getString("trans_date");
                        // A null or empty date leaves the transaction's date unset; unparseable
                        // text falls back to today's date rather than dropping the row.
                        if (dateStr != null && !dateStr.isEmpty()) {
                            try {
                                trans.setDate(LocalDate.parse(dateStr));
                            } catch (Exception e) {
                                trans.setDate(LocalDate.now());
                            }
                        }

                        String typeStr = rs.getString("trans_type");
                        AccountTransaction.TransactionType type;
                        // trans_type is always one of the three literals from the SQL, so the
                        // default branch is the PAYMENT case.
                        switch (typeStr) {
                            case "FEE_ITEM" -> type = AccountTransaction.TransactionType.FEE_ITEM;
                            case "EXPENSE" -> type = AccountTransaction.TransactionType.EXPENSE;
                            default -> type = AccountTransaction.TransactionType.PAYMENT;
                        }
                        trans.setType(type);
                        trans.setDescription(rs.getString("description"));

                        // Fee and expense rows carry their amount as required and 0 paid; payment
                        // rows carry 0 required and their amount as paid.
                        double reqAmount = rs.getDouble("required_amount");
                        double paidAmount = rs.getDouble("paid_amount");
                        trans.setRequiredAmount(reqAmount);
                        trans.setPaidAmount(paidAmount);
                        trans.setId(rs.getInt("trans_id"));

                        // Calculate running state
                        if (trans.getType() != AccountTransaction.TransactionType.EXPENSE) {
                            // Expenses are listed with their amount but not added to what is owed,
                            // so only fee lines raise the due amount.
                            totalRequired += reqAmount;
                        }
                        totalPaid += paidAmount;
                        // Each row shows either an amount still due or a credit, with the other
                        // set to 0. Example: fee 1000, then expense 200, then payment 600 give due
                        // 1000, 1000 and 400; a further payment of 500 leaves due 0 and balance
                        // 100. Equal totals give 0 for both.
                        if (totalRequired > totalPaid) {
                            trans.setCurrentDue(totalRequired - totalPaid);
                            trans.setCurrentBalance(0);
                        } else {
                            trans.setCurrentBalance(totalPaid - totalRequired);
                            trans.setCurrentDue(0);
                        }

                        transactions.add(trans);
                    }
                }
            }
        } else {
            // Company transactions
            String feesSql = "SELECT item_date as trans_date, 'FEE_ITEM' as trans_type, description, amount as required_amount, 0 as paid_amount, item_id as trans_id FROM company_fee_items WHERE company_id = ?";
            String expensesSql = "SELECT expense_date as trans_date, 'EXPENSE' as trans_type, description, amount as required_amount, 0 as paid_amount, expense_id as trans_id FROM company_expenses WHERE company_id = ?";
            String paymentsSql = "SELECT date(payment_date/1000, 'unixepoch', 'localtime') as trans_date, 'PAYMENT' as trans_type, COALESCE(notes, 'دفعة') as description, 0 as required_amount, amount as paid_amount, payment_id as trans_id FROM company_payments WHERE company_id = ?";

            // Same statement shape as the lawsuit branch, over company_fee_items, company_expenses
            // and company_payments keyed by company_id.
            String unionSql = "SELECT * FROM (" + feesSql + " UNION ALL " + expensesSql + " UNION ALL " + paymentsSql + ") ORDER BY trans_date ASC";

            try (Connection conn = DatabaseManager.getConnection();
                    PreparedStatement pstmt = conn.prepareStatement(unionSql)) {
                pstmt.setInt(1, recordId);
                pstmt.setInt(2, recordId);
                pstmt.setInt(3, recordId);

                try (ResultSet rs = pstmt.executeQuery()) {
                    double totalRequired = 0;
                    double totalPaid = 0;
                    while (rs.next()) {
                        AccountTransaction trans = new AccountTransaction();
                        String dateStr = rs.getString("trans_date");
                        if (dateStr != null && !dateStr.isEmpty()) {
                            try {
                                trans.setDate(LocalDate.parse(dateStr));
                            } catch (Exception e) {
                                trans.setDate(LocalDate.now());
                            }
                        }

                        String typeStr = rs.getString("trans_type");
                        AccountTransaction.TransactionType type;
                        switch (typeStr) {
                            case "FEE_ITEM" -> type = AccountTransaction.TransactionType.FEE_ITEM;
                            case "EXPENSE" -> type = AccountTransaction.TransactionType.EXPENSE;
                            default -> type = AccountTransaction.TransactionType.PAYMENT;
                        }
                        trans.setType(type);
                        trans.setDescription(rs.getString("description"));

                        double reqAmount = rs.getDouble("required_amount");
                        double paidAmount = rs.getDouble("paid_amount");
                        trans.setRequiredAmount(reqAmount);
                        trans.setPaidAmount(paidAmount);
                        trans.setId(rs.getInt("trans_id"));

                        // Calculate running state
                        if (trans.getType() != AccountTransaction.TransactionType.EXPENSE) {
                            // As in the lawsuit branch, company expenses do not raise the due
                            // amount.
                            totalRequired += reqAmount;
                        }
                        totalPaid += paidAmount;
                        if (totalRequired > totalPaid) {
                            trans.setCurrentDue(totalRequired - totalPaid);
                            trans.setCurrentBalance(0);
                        } else {
                            trans.setCurrentBalance(totalPaid - totalRequired);
                            trans.setCurrentDue(0);
                        }

                        transactions.add(trans);
                    }
                }
            }
        }
        return transactions;
    }

    // ========================================================================
    // FEE AGREEMENTS
    // ========================================================================

    @Override
    public int saveFeeAgreement(FeeAgreement agreement) throws SQLException {
        // An id of zero or below means insert; any positive id updates that agreement.
        boolean isNew = agreement.getAgreementId() <= 0;

        String sql;
        if (isNew) {
            sql = "INSERT INTO fee_agreements(record_type, lawsuit_id, company_id, client_id, fee_type, " +
                  "currency, status, litigation_stage, notes, created_date, updated_date) " +
                  "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        } else {
            sql = "UPDATE fee_agreements SET record_type=?, lawsuit_id=?, company_id=?, client_id=?, " +
                  "fee_type=?, currency=?, status=?, litigation_stage=?, notes=?, updated_date=? WHERE agreement_id=?";
        }

        Connection conn = null;
        try {
            conn = DatabaseManager.getConnection();
            conn.setAutoCommit(false);

            int agreementId;
            // Both statements are prepared with RETURN_GENERATED_KEYS, but keys are read only
            // after an insert.
            try (PreparedStatement pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                pstmt.setString(1, agreement.getRecordType());
                // Lawsuit and company ids of zero or below are stored as NULL; mapFeeAgreement
                // reads them back as 0.
                pstmt.setObject(2, agreement.getLawsuitId() > 0 ? agreement.getLawsuitId() : null);
                pstmt.setObject(3, agreement.getCompanyId() > 0 ? agreement.getCompanyId() : null);
                pstmt.setInt(4, agreement.getClientId());
                // The fee type is stored by enum constant name, which FeeAgreementType.valueOf
                // turns back into the constant on load.
                pstmt.setString(5, agreement.getFeeType() != null ? agreement.getFeeType().name() : null);
                pstmt.setString(6, agreement.getCurrency());
                pstmt.setString(7, agreement.getStatus());
                pstmt.setString(8, agreement.getLitigationStage());
                pstmt.setString(9, agreement.getNotes());
                long now = System.currentTimeMillis();
                // On insert this fills created_date; the update statement never sets created_date,
                // so an agreement keeps its original creation time.
                pstmt.setLong(10, now);

                // The insert binds updated_date at position 11; the update has updated_date at 10
                // and its WHERE agreement_id at 11.
                if (isNew) {
                    pstmt.setLong(11, now);
                } else {
                    pstmt.setInt(11, agreement.getAgreementId());
                }

                pstmt.executeUpdate();

                if (isNew) {
                    try (ResultSet rs = pstmt.getGeneratedKeys()) {
                        if (rs.next()) {
                            agreementId = rs.getInt(1);
                            agreement.setAgreementId(agreementId);
                        } else {
                            throw new SQLException("Failed to retrieve generated agreement_id.");
                        }
                    }
                } else {
                    // On update every detail row for this agreement is removed first, so changing
                    // the fee type does not leave the old type's detail row behind; the new row is
                    // written next on the same connection.
                    agreementId = agreement.getAgreementId();
                    // Delete old sub-type details
                    deleteFeeAgreementDetails(agreementId, conn);
                }
            }

            // Save type-specific details
            saveFeeAgreementDetails(agreement, agreementId, conn);

            // Committing only after the details are written keeps header and detail changes in one
            // unit.
            conn.commit();
            return agreementId;
        } catch (SQLException e) {
            if (conn != null) conn.rollback();
            throw e;
        } finally {
            if (conn != null) {
                conn.setAutoCommit(true);
                DatabaseManager.closeConnection(conn);
            }
        }
    }

    /**
     * Deletes from all five detail tables whatever the agreement's current fee type is, so a type
     * change clears the old one; it writes through the caller's connection and must run inside the
     * caller's transaction.
     */
    private void deleteFeeAgreementDetails(int agreementId, Connection conn) throws SQLException {
        String[] deletes = {
            "DELETE FROM fee_agreement_fixed WHERE agreement_id=?",
            "DELETE FROM fee_agreement_success WHERE agreement_id=?",
            "DELETE FROM fee_agreement_contingent WHERE agreement_id=?",
            "DELETE FROM fee_agreement_hourly WHERE agreement_id=?",
            "DELETE FROM fee_agreement_retainer WHERE agreement_id=?"
        };
        for (String sql : deletes) {
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setInt(1, agreementId);
                pstmt.executeUpdate();
            }
        }
    }

    private void saveFeeAgreementDetails(FeeAgreement agreement, int agreementId, Connection conn) throws SQLException {
        // Writes at most one detail row, into the table for the agreement's fee type; a null
        // details object for that type writes nothing, and other enum constants fall to the empty
        // default branch. The switch needs a non-null fee type.
        switch (agreement.getFeeType()) {
            case FIXED -> {
                FixedFeeDetails d = agreement.getFixedDetails();
                if (d != null) {
                    // The installments are kept as the JSON text supplied by FixedFeeDetails; this
                    // DAO neither builds nor parses it.
                    String sql = "INSERT INTO fee_agreement_fixed(agreement_id, total_amount, installments_json) VALUES(?, ?, ?)";
                    try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                        pstmt.setInt(1, agreementId);
                        pstmt.setDouble(2, d.getTotalAmount());
                        pstmt.setString(3, d.getInstallmentsJson());
                        pstmt.executeUpdate();
                    }
                }
            }
            case SUCCESS_PERCENTAGE -> {
                SuccessFeeDetails d = agreement.getSuccessDetails();
                if (d != null) {
                    String sql = "INSERT INTO fee_agreement_success(agreement_id, success_percentage, target_collection_amount, actual_collected_amount, min_applicable, max_applicable, trigger_event) VALUES(?, ?, ?, ?, ?, ?, ?)";
                    try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                        pstmt.setInt(1, agreementId);
                        pstmt.setDouble(2, d.getSuccessPercentage());
                        pstmt.setDouble(3, d.getTargetCollectionAmount());
                        pstmt.setDouble(4, d.getActualCollectedAmount());
                        pstmt.setDouble(5, d.getMinApplicable());
                        pstmt.setDouble(6, d.getMaxApplicable());
                        pstmt.setString(7, d.getTriggerEvent());
                        pstmt.executeUpdate();
                    }
                }
            }
            case CONTINGENT_FIXED -> {
                ContingentFeeDetails d = agreement.getContingentDetails();
                if (d != null) {
                    String sql = "INSERT INTO fee_agreement_contingent(agreement_id, contingent_amount, success_condition, triggered, triggered_date) VALUES(?, ?, ?, ?, ?)";
                    try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                        pstmt.setInt(1, agreementId);
                        pstmt.setDouble(2, d.getContingentAmount());
                        pstmt.setString(3, d.getSuccessCondition());
                        // The flag is stored as 1 or 0, and loadFeeAgreementDetails reads 1 back
                        // as true.
                        pstmt.setInt(4, d.isTriggered() ? 1 : 0);
                        pstmt.setString(5, d.getTriggeredDate() != null ? d.getTriggeredDate().toString() : null);
                        pstmt.executeUpdate();
                    }
                }
            }
            case HOURLY -> {
                HourlyFeeDetails d = agreement.getHourlyDetails();
                if (d != null) {
                    String sql = "INSERT INTO fee_agreement_hourly(agreement_id, hourly_rate, cost_cap, cap_warning_threshold) VALUES(?, ?, ?, ?)";
                    try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                        pstmt.setInt(1, agreementId);
                        pstmt.setDouble(2, d.getHourlyRate());
                        pstmt.setDouble(3, d.getCostCap());
                        pstmt.setDouble(4, d.getCapWarningThreshold());
                        pstmt.executeUpdate();
                    }
                }
            }
            case RETAINER -> {
                RetainerFeeDetails d = agreement.getRetainerDetails();
                if (d != null) {
                    String sql = "INSERT INTO fee_agreement_retainer(agreement_id, periodic_rate, billing_cycle, included_hours, overage_hourly_rate, current_cycle_start, current_cycle_end, consumed_hours) VALUES(?, ?, ?, ?, ?, ?, ?, ?)";
                    try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                        pstmt.setInt(1, agreementId);
                        pstmt.setDouble(2, d.getPeriodicRate());
                        pstmt.setString(3, d.getBillingCycle());
                        pstmt.setInt(4, d.getIncludedHours());
                        pstmt.setDouble(5, d.getOverageHourlyRate());
                        // Cycle dates are stored as their toString text or NULL and read back
                        // through EntityMapper.parseLocalDate.
                        pstmt.setString(6, d.getCurrentCycleStart() != null ? d.getCurrentCycleStart().toString() : null);
                        pstmt.setString(7, d.getCurrentCycleEnd() != null ? d.getCurrentCycleEnd().toString() : null);
                        pstmt.setDouble(8, d.getConsumedHours());
                        pstmt.executeUpdate();
                    }
                }
            }
            default -> { }
        }
    }

    @Override
    public FeeAgreement getFeeAgreementById(int agreementId) throws SQLException {
        // Header and detail rows are read on the same connection, which stays open until
        // mapFeeAgreement has loaded the details; returns null for an unknown id.
        String sql = "SELECT * FROM fee_agreements WHERE agreement_id = ?";
        try (Connection conn = DatabaseManager.getConnection()) {
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setInt(1, agreementId);
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next())
                        return mapFeeAgreement(rs, conn);
                }
            }
        }
        return null;
    }

    @Override
    public List<FeeAgreement> getFeeAgreementsByLawsuitId(int lawsuitId) throws SQLException {
        List<FeeAgreement> agreements = new ArrayList<>();
        // Newest agreements first by creation timestamp; each row triggers one detail query on the
        // same connection, so N agreements take N + 1 queries.
        String sql = "SELECT * FROM fee_agreements WHERE lawsuit_id = ? ORDER BY created_date DESC";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, lawsuitId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next())
                    agreements.add(mapFeeAgreement(rs, conn));
            }
        }
        return agreements;
    }

    @Override
    public List<FeeAgreement> getFeeAgreementsByCompanyId(int companyId) throws SQLException {
        List<FeeAgreement> agreements = new ArrayList<>();
        String sql = "SELECT * FROM fee_agreements WHERE company_id = ? ORDER BY created_date DESC";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, companyId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next())
                    agreements.add(mapFeeAgreement(rs, conn));
            }
        }
        return agreements;
    }

    private FeeAgreement mapFeeAgreement(ResultSet rs, Connection conn) throws SQLException {
        FeeAgreement agreement = new FeeAgreement();
        agreement.setAgreementId(rs.getInt("agreement_id"));
        agreement.setRecordType(rs.getString("record_type"));
        // getInt reads a NULL lawsuit or company id as 0, matching the zero-or-below-means-none
        // rule used when saving.
        agreement.setLawsuitId(rs.getInt("lawsuit_id"));
        agreement.setCompanyId(rs.getInt("company_id"));
        agreement.setClientId(rs.getInt("client_id"));

        String feeTypeStr = rs.getString("fee_type");
        // A stored fee type that is not a FeeAgreementType constant name makes valueOf throw
        // IllegalArgumentException.
        if (feeTypeStr != null)
            agreement.setFeeType(FeeAgreementType.valueOf(feeTypeStr));

        agreement.setCurrency(rs.getString("currency"));
        agreement.setStatus(rs.getString("status"));
        agreement.setLitigationStage(rs.getString("litigation_stage"));
        agreement.setNotes(rs.getString("notes"));

        // Map epoch milliseconds to LocalDate
        long createdTimestamp = rs.getLong("created_date");
        // Timestamps are epoch milliseconds turned into the local date in the system default zone;
        // 0, or NULL which getLong reads as 0, leaves the date unset.
        if (createdTimestamp > 0)
            agreement.setCreatedDate(Instant.ofEpochMilli(createdTimestamp).atZone(ZoneId.systemDefault()).toLocalDate());
        long updatedTimestamp = rs.getLong("updated_date");
        if (updatedTimestamp > 0)
            agreement.setUpdatedDate(Instant.ofEpochMilli(updatedTimestamp).atZone(ZoneId.systemDefault()).toLocalDate());

        // Load type-specific details
        loadFeeAgreementDetails(agreement, conn);

        return agreement;
    }

    /**
     * Loads the single detail row for the agreement's fee type and attaches it; when that row is
     * missing the matching details stay unset. Like the saving switch, it needs a non-null fee
     * type.
     */
    private void loadFeeAgreementDetails(FeeAgreement agreement, Connection conn) throws SQLException {
        int agreementId = agreement.getAgreementId();
        switch (agreement.getFeeType()) {
            case FIXED -> {
                String sql = "SELECT * FROM fee_agreement_fixed WHERE agreement_id = ?";
                try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                    pstmt.setInt(1, agreementId);
                    try (ResultSet rs = pstmt.executeQuery()) {
                        if (rs.next()) {
                            FixedFeeDetails d = new FixedFeeDetails();
                            d.setAgreementId(agreementId);
                            d.setTotalAmount(rs.getDouble("total_amount"));
                            d.setInstallmentsJson(rs.getString("installments_json"));
                            agreement.setFixedDetails(d);
                        }
                    }
                }
            }
            case SUCCESS_PERCENTAGE -> {
                String sql = "SELECT * FROM fee_agreement_success WHERE agreement_id = ?";
                try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                    pstmt.setInt(1, agreementId);
                    try (ResultSet rs = pstmt.executeQuery()) {
                        if (rs.next()) {
                            SuccessFeeDetails d = new SuccessFeeDetails();
                            d.setAgreementId(agreementId);
                            d.setSuccessPercentage(rs.getDouble("success_percentage"));
                            d.setTargetCollectionAmount(rs.getDouble("target_collection_amount"));
                            d.setActualCollectedAmount(rs.getDouble("actual_collected_amount"));
                            d.setMinApplicable(rs.getDouble("min_applicable"));
                            d.setMaxApplicable(rs.getDouble("max_applicable"));
                            d.setTriggerEvent(rs.getString("trigger_event"));
                            agreement.setSuccessDetails(d);
                        }
                    }
                }
            }
            case CONTINGENT_FIXED -> {
                String sql = "SELECT * FROM fee_agreement_contingent WHERE agreement_id = ?";
                try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                    pstmt.setInt(1, agreementId);
                    try (ResultSet rs = pstmt.executeQuery()) {
                        if (rs.next()) {
                            ContingentFeeDetails d = new ContingentFeeDetails();
                            d.setAgreementId(agreementId);
                            d.setContingentAmount(rs.getDouble("contingent_amount"));
                            d.setSuccessCondition(rs.getString("success_condition"));
                            d.setTriggered(rs.getInt("triggered") == 1);
                            // EntityMapper.parseLocalDate turns the stored date text back into a
                            // LocalDate.
                            d.setTriggeredDate(EntityMapper.parseLocalDate(rs.getString("triggered_date")));
                            agreement.setContingentDetails(d);
                        }
                    }
                }
            }
            case HOURLY -> {
                String sql = "SELECT * FROM fee_agreement_hourly WHERE agreement_id = ?";
                try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                    pstmt.setInt(1, agreementId);
                    try (ResultSet rs = pstmt.executeQuery()) {
                        if (rs.next()) {
                            HourlyFeeDetails d = new HourlyFeeDetails();
                            d.setAgreementId(agreementId);
                            d.setHourlyRate(rs.getDouble("hourly_rate"));
                            d.setCostCap(rs.getDouble("cost_cap"));
                            d.setCapWarningThreshold(rs.getDouble("cap_warning_threshold"));
                            agreement.setHourlyDetails(d);
                        }
                    }
                }
            }
            case RETAINER -> {
                String sql = "SELECT * FROM fee_agreement_retainer WHERE agreement_id = ?";
                try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                    pstmt.setInt(1, agreementId);
                    try (ResultSet rs = pstmt.executeQuery()) {
                        if (rs.next()) {
                            RetainerFeeDetails d = new RetainerFeeDetails();
                            d.setAgreementId(agreementId);
                            d.setPeriodicRate(rs.getDouble("periodic_rate"));
                            d.setBillingCycle(rs.getString("billing_cycle"));
                            d.setIncludedHours(rs.getInt("included_hours"));
                            d.setOverageHourlyRate(rs.getDouble("overage_hourly_rate"));
                            d.setCurrentCycleStart(EntityMapper.parseLocalDate(rs.getString("current_cycle_start")));
                            d.setCurrentCycleEnd(EntityMapper.parseLocalDate(rs.getString("current_cycle_end")));
                            d.setConsumedHours(rs.getDouble("consumed_hours"));
                            agreement.setRetainerDetails(d);
                        }
                    }
                }
            }
            default -> { }
        }
    }

    // ========================================================================
    // LAWSUIT FINANCIAL STATES
    // ========================================================================

    @Override
    public void saveLawsuitFinancialState(LawsuitFinancialState state) throws SQLException {
        // Keeps one state row per lawsuit by checking for an existing row and then updating it or
        // inserting a new one; the check and the write are separate auto-commit statements on one
        // connection.
        String checkSql = "SELECT state_id FROM lawsuit_financial_states WHERE lawsuit_id = ?";
        String insertSql = "INSERT INTO lawsuit_financial_states(lawsuit_id, financial_state, state_date, triggered_fees, notes) VALUES(?, ?, ?, ?, ?)";
        String updateSql = "UPDATE lawsuit_financial_states SET financial_state=?, state_date=?, triggered_fees=?, notes=? WHERE lawsuit_id=?";

        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement checkStmt = conn.prepareStatement(checkSql)) {
            checkStmt.setInt(1, state.getLawsuitId());
            try (ResultSet rs = checkStmt.executeQuery()) {
                if (rs.next()) {
                    try (PreparedStatement pstmt = conn.prepareStatement(updateSql)) {
                        // A null state is saved as ACTIVE, the same default
                        // getLawsuitFinancialState returns when no row exists.
                        pstmt.setString(1, state.getFinancialState() != null ? state.getFinancialState().name() : "ACTIVE");
                        pstmt.setString(2, state.getStateDate() != null ? state.getStateDate().toString() : null);
                        pstmt.setDouble(3, state.getTriggeredFees());
                        pstmt.setString(4, state.getNotes());
                        pstmt.setInt(5, state.getLawsuitId());
                        pstmt.executeUpdate();
                    }
                } else {
                    try (PreparedStatement pstmt = conn.prepareStatement(insertSql)) {
                        pstmt.setInt(1, state.getLawsuitId());
                        pstmt.setString(2, state.getFinancialState() != null ? state.getFinancialState().name() : "ACTIVE");
                        pstmt.setString(3, state.getStateDate() != null ? state.getStateDate().toString() : null);
                        pstmt.setDouble(4, state.getTriggeredFees());
                        pstmt.setString(5, state.getNotes());
                        pstmt.executeUpdate();
                    }
                }
            }
        }
    }

    @Override
    public LawsuitFinancialState getLawsuitFinancialState(int lawsuitId) throws SQLException {
        String sql = "SELECT * FROM lawsuit_financial_states WHERE lawsuit_id = ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, lawsuitId);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next())
                    return mapLawsuitFinancialState(rs);
            }
        }
        // Return default ACTIVE state if none exists
        LawsuitFinancialState state = new LawsuitFinancialState();
        // The default is built in memory only: nothing is written and no state id is set, so a
        // later save of it goes through the insert path.
        state.setLawsuitId(lawsuitId);
        state.setFinancialState(FinancialState.ACTIVE);
        return state;
    }

    private LawsuitFinancialState mapLawsuitFinancialState(ResultSet rs) throws SQLException {
        LawsuitFinancialState state = new LawsuitFinancialState();
        state.setStateId(rs.getInt("state_id"));
        state.setLawsuitId(rs.getInt("lawsuit_id"));
        String stateStr = rs.getString("financial_state");
        // valueOf needs the stored text to match a FinancialState constant name exactly; NULL
        // leaves the state unset.
        if (stateStr != null)
            state.setFinancialState(FinancialState.valueOf(stateStr));
        state.setStateDate(EntityMapper.parseLocalDate(rs.getString("state_date")));
        state.setTriggeredFees(rs.getDouble("triggered_fees"));
        state.setNotes(rs.getString("notes"));
        return state;
    }

    // ========================================================================
    // COLLECTION RECEIPTS
    // ========================================================================

    @Override
    public int addCollectionReceipt(CollectionReceipt receipt) throws SQLException {
        // Inserts a receipt in auto-commit; a stage id of zero or below becomes NULL, and the
        // generated id is returned, or -1 if none is reported.
        String sql = "INSERT INTO collection_receipts(lawsuit_id, stage_id, receipt_date, amount, notes, created_date) VALUES(?, ?, ?, ?, ?, ?)";
        try (Connection conn = DatabaseManager.getConnection()) {
            try (PreparedStatement pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                pstmt.setInt(1, receipt.getLawsuitId());
                pstmt.setObject(2, receipt.getStageId() > 0 ? receipt.getStageId() : null);
                pstmt.setString(3, receipt.getReceiptDate() != null ? receipt.getReceiptDate().toString() : null);
                pstmt.setDouble(4, receipt.getAmount());
                pstmt.setString(5, receipt.getNotes());
                pstmt.setLong(6, System.currentTimeMillis());
                pstmt.executeUpdate();
                try (ResultSet rs = pstmt.getGeneratedKeys()) {
                    if (rs.next())
                        return rs.getInt(1);
                }
            }
        }
        return -1;
    }

    @Override
    public List<CollectionReceipt> getCollectionReceiptsByLawsuitId(int lawsuitId) throws SQLException {
        List<CollectionReceipt> receipts = new ArrayList<>();
        // Receipts are mapped inline, newest receipt date first; a NULL stage id comes back as 0
        // through getInt.
        String sql = "SELECT * FROM collection_receipts WHERE lawsuit_id = ? ORDER BY receipt_date DESC";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, lawsuitId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    CollectionReceipt r = new CollectionReceipt();
                    r.setReceiptId(rs.getInt("receipt_id"));
                    r.setLawsuitId(rs.getInt("lawsuit_id"));
                    r.setStageId(rs.getInt("stage_id"));
                    r.setReceiptDate(EntityMapper.parseLocalDate(rs.getString("receipt_date")));
                    r.setAmount(rs.getDouble("amount"));
                    r.setNotes(rs.getString("notes"));
                    receipts.add(r);
                }
            }
        }
        return receipts;
    }

    // ========================================================================
    // EXPENSE TRUST
    // ========================================================================

    @Override
    public int addExpenseTrustFund(ExpenseTrustFund fund) throws SQLException {
        // Creates a fund row with initial_amount as given and returns its generated id, or -1 if
        // none is reported; the caller needs that id as the fund id of the first deposit.
        String sql = "INSERT INTO expense_trust_funds(record_type, lawsuit_id, company_id, client_id, " +
                "initial_amount, remaining_amount, status, notes, created_date) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection conn = DatabaseManager.getConnection()) {
            try (PreparedStatement pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                pstmt.setString(1, fund.getRecordType());
                pstmt.setObject(2, fund.getLawsuitId() > 0 ? fund.getLawsuitId() : null);
                pstmt.setObject(3, fund.getCompanyId() > 0 ? fund.getCompanyId() : null);
                pstmt.setInt(4, fund.getClientId());
                pstmt.setDouble(5, fund.getInitialAmount());
                // A new fund starts empty: its first deposit is recorded right after as a DEPOSIT
                // transaction, which adds the amount to the balance.
                pstmt.setDouble(6, 0);
                pstmt.setString(7, fund.getStatus());
                pstmt.setString(8, fund.getNotes());
                pstmt.setLong(9, System.currentTimeMillis());
                pstmt.executeUpdate();
                try (ResultSet rs = pstmt.getGeneratedKeys()) {
                    if (rs.next())
                        return rs.getInt(1);
                }
            }
        }
        return -1;
    }

    @Override
    public void updateExpenseTrustFund(ExpenseTrustFund fund) throws SQLException {
        // Writes remaining_amount straight from the object rather than through the ledger, so the
        // stored balance becomes whatever the caller passes.
        String sql = "UPDATE expense_trust_funds SET initial_amount=?, remaining_amount=?, status=?, notes=? WHERE fund_id=?";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setDouble(1, fund.getInitialAmount());
            pstmt.setDouble(2, fund.getRemainingAmount());
            pstmt.setString(3, fund.getStatus());
            pstmt.setString(4, fund.getNotes());
            pstmt.setInt(5, fund.getFundId());
            pstmt.executeUpdate();
        }
    }

    @Override
    public ExpenseTrustFund getExpenseTrustFundByLawsuitId(int lawsuitId) throws SQLException {
        // A lawsuit can have several funds; the one with the highest fund_id is returned, or null
        // when none exists.
        String sql = "SELECT * FROM expense_trust_funds WHERE lawsuit_id = ? ORDER BY fund_id DESC LIMIT 1";
        try (Connection conn = DatabaseManager.getConnection()) {
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setInt(1, lawsuitId);
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next())
                        return mapExpenseTrustFund(rs);
                }
            }
        }
        return null;
    }

    @Override
    public ExpenseTrustFund getExpenseTrustFundByCompanyId(int companyId) throws SQLException {
        // Same rule for companies: the highest fund_id for the company, or null.
        String sql = "SELECT * FROM expense_trust_funds WHERE company_id = ? ORDER BY fund_id DESC LIMIT 1";
        try (Connection conn = DatabaseManager.getConnection()) {
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setInt(1, companyId);
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next())
                        return mapExpenseTrustFund(rs);
                }
            }
        }
        return null;
    }

    @Override
    public double getTrustFundBalance(int fundId) throws SQLException {
        // Returns 0.0 for an unknown fund id as well as for an empty fund.
        String sql = "SELECT remaining_amount FROM expense_trust_funds WHERE fund_id = ?";
        try (Connection conn = DatabaseManager.getConnection()) {
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setInt(1, fundId);
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next())
                        return rs.getDouble(1);
                }
            }
        }
        return 0.0;
    }

    @Override
    public int addExpenseTrustTransaction(ExpenseTrustTransaction transaction) throws SQLException {
        // Records a ledger entry and moves the fund balance by it in one transaction, so the entry
        // and the balance change commit or roll back together; the generated transaction id is
        // returned.
        String sql = "INSERT INTO expense_trust_transactions(fund_id, transaction_type, amount, transaction_date, linked_expense_id, notes) VALUES(?, ?, ?, ?, ?, ?)";
        Connection conn = null;
        try {
            conn = DatabaseManager.getConnection();
            conn.setAutoCommit(false);

            int transactionId;
            try (PreparedStatement pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                pstmt.setInt(1, transaction.getFundId());
                pstmt.setString(2, transaction.getTransactionType());
                pstmt.setDouble(3, transaction.getAmount());
                pstmt.setString(4, transaction.getTransactionDate() != null ? transaction.getTransactionDate().toString() : null);
                // A linked expense id of zero or below is stored as NULL.
                pstmt.setObject(5, transaction.getLinkedExpenseId() > 0 ? transaction.getLinkedExpenseId() : null);
                pstmt.setString(6, transaction.getNotes());
                pstmt.executeUpdate();

                try (ResultSet rs = pstmt.getGeneratedKeys()) {
                    if (rs.next())
                        transactionId = rs.getInt(1);
                    else
                        throw new SQLException("Failed to create trust transaction.");
                }
            }

            // Update fund remaining amount
            String updateSql = "UPDATE expense_trust_funds SET remaining_amount = remaining_amount + ? WHERE fund_id = ?";
            try (PreparedStatement pstmt = conn.prepareStatement(updateSql)) {
                // Deposits add and every other transaction type subtracts. Example: a fund at 0
                // that receives a deposit of 1000 and then a withdrawal of 250 ends at 750.
                double delta = transaction.isDeposit() ? transaction.getAmount() : -transaction.getAmount();
                pstmt.setDouble(1, delta);
                pstmt.setInt(2, transaction.getFundId());
                pstmt.executeUpdate();
            }

            conn.commit();
            return transactionId;
        } catch (SQLException e) {
            if (conn != null) conn.rollback();
            throw e;
        } finally {
            if (conn != null) {
                conn.setAutoCommit(true);
                DatabaseManager.closeConnection(conn);
            }
        }
    }

    /**
     * Maps a fund row; NULL lawsuit or company ids read as 0 through getInt.
     */
    private ExpenseTrustFund mapExpenseTrustFund(ResultSet rs) throws SQLException {
        ExpenseTrustFund fund = new ExpenseTrustFund();
        fund.setFundId(rs.getInt("fund_id"));
        fund.setRecordType(rs.getString("record_type"));
        fund.setLawsuitId(rs.getInt("lawsuit_id"));
        fund.setCompanyId(rs.getInt("company_id"));
        fund.setClientId(rs.getInt("client_id"));
        fund.setInitialAmount(rs.getDouble("initial_amount"));
        fund.setRemainingAmount(rs.getDouble("remaining_amount"));
        fund.setStatus(rs.getString("status"));
        fund.setNotes(rs.getString("notes"));
        return fund;
    }

    // ========================================================================
    // AWARDED FEES
    // ========================================================================

    @Override
    public int addAwardedFee(AwardedFee awardedFee) throws SQLException {
        // Inserts an awarded fee; judgment and stage ids of zero or below become NULL, and the
        // generated id is returned, or -1 if none is reported.
        String sql = "INSERT INTO awarded_fees(lawsuit_id, judgment_id, stage_id, amount, " +
                "awarded_date, collection_status, collected_amount, disposal_type, notes) " +
                "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection conn = DatabaseManager.getConnection()) {
            try (PreparedStatement pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                pstmt.setInt(1, awardedFee.getLawsuitId());
                pstmt.setObject(2, awardedFee.getJudgmentId() > 0 ? awardedFee.getJudgmentId() : null);
                pstmt.setObject(3, awardedFee.getStageId() > 0 ? awardedFee.getStageId() : null);
                pstmt.setDouble(4, awardedFee.getAmount());
                pstmt.setString(5, awardedFee.getAwardedDate() != null ? awardedFee.getAwardedDate().toString() : null);
                pstmt.setString(6, awardedFee.getCollectionStatus());
                pstmt.setDouble(7, awardedFee.getCollectedAmount());
                pstmt.setString(8, awardedFee.getDisposalType());
                pstmt.setString(9, awardedFee.getNotes());
                pstmt.executeUpdate();
                try (ResultSet rs = pstmt.getGeneratedKeys()) {
                    if (rs.next())
                        return rs.getInt(1);
                }
            }
        }
        return -1;
    }

    @Override
    public void updateAwardedFee(AwardedFee awardedFee) throws SQLException {
        // Rewrites every column except lawsuit_id, keyed by awarded_fee_id, in auto-commit.
        String sql = "UPDATE awarded_fees SET judgment_id=?, stage_id=?, amount=?, awarded_date=?, " +
                "collection_status=?, collected_amount=?, disposal_type=?, notes=? WHERE awarded_fee_id=?";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setObject(1, awardedFee.getJudgmentId() > 0 ? awardedFee.getJudgmentId() : null);
            pstmt.setObject(2, awardedFee.getStageId() > 0 ? awardedFee.getStageId() : null);
            pstmt.setDouble(3, awardedFee.getAmount());
            pstmt.setString(4, awardedFee.getAwardedDate() != null ? awardedFee.getAwardedDate().toString() : null);
            pstmt.setString(5, awardedFee.getCollectionStatus());
            pstmt.setDouble(6, awardedFee.getCollectedAmount());
            pstmt.setString(7, awardedFee.getDisposalType());
            pstmt.setString(8, awardedFee.getNotes());
            pstmt.setInt(9, awardedFee.getAwardedFeeId());
            pstmt.executeUpdate();
        }
    }

    @Override
    public List<AwardedFee> getAwardedFeesByLawsuitId(int lawsuitId) throws SQLException {
        List<AwardedFee> fees = new ArrayList<>();
        // Newest award date first, by the stored date text.
        String sql = "SELECT * FROM awarded_fees WHERE lawsuit_id = ? ORDER BY awarded_date DESC";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, lawsuitId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next())
                    fees.add(mapAwardedFee(rs));
            }
        }
        return fees;
    }

    private AwardedFee mapAwardedFee(ResultSet rs) throws SQLException {
        AwardedFee fee = new AwardedFee();
        fee.setAwardedFeeId(rs.getInt("awarded_fee_id"));
        fee.setLawsuitId(rs.getInt("lawsuit_id"));
        fee.setJudgmentId(rs.getInt("judgment_id"));
        fee.setStageId(rs.getInt("stage_id"));
        fee.setAmount(rs.getDouble("amount"));
        fee.setAwardedDate(EntityMapper.parseLocalDate(rs.getString("awarded_date")));
        fee.setCollectionStatus(rs.getString("collection_status"));
        fee.setCollectedAmount(rs.getDouble("collected_amount"));
        fee.setDisposalType(rs.getString("disposal_type"));
        fee.setNotes(rs.getString("notes"));
        return fee;
    }

    // ========================================================================
    // TIME ENTRIES (Hourly Billing)
    // ========================================================================

    @Override
    public int addTimeEntry(TimeEntry entry) throws SQLException {
        // agreement_id is bound as given even when 0, while lawsuit and lawyer ids of zero or
        // below become NULL; duration is whole minutes and billable is stored as 1 or 0.
        String sql = "INSERT INTO time_entries(agreement_id, lawsuit_id, lawyer_id, description, duration_minutes, entry_date, is_billable, created_date) VALUES(?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection conn = DatabaseManager.getConnection()) {
            try (PreparedStatement pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                pstmt.setInt(1, entry.getAgreementId());
                pstmt.setObject(2, entry.getLawsuitId() > 0 ? entry.getLawsuitId() : null);
                pstmt.setObject(3, entry.getLawyerId() > 0 ? entry.getLawyerId() : null);
                pstmt.setString(4, entry.getDescription());
                pstmt.setInt(5, entry.getDurationMinutes());
                pstmt.setString(6, entry.getEntryDate() != null ? entry.getEntryDate().toString() : null);
                pstmt.setInt(7, entry.isBillable() ? 1 : 0);
                pstmt.setLong(8, System.currentTimeMillis());
                pstmt.executeUpdate();
                try (ResultSet rs = pstmt.getGeneratedKeys()) {
                    if (rs.next())
                        return rs.getInt(1);
                }
            }
        }
        return -1;
    }

    @Override
    public List<TimeEntry> getTimeEntriesByAgreementId(int agreementId) throws SQLException {
        List<TimeEntry> entries = new ArrayList<>();
        // Entries for one agreement, newest date first; is_billable 1 reads back as true and any
        // other value as false.
        String sql = "SELECT * FROM time_entries WHERE agreement_id = ? ORDER BY entry_date DESC";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, agreementId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    TimeEntry e = new TimeEntry();
                    e.setEntryId(rs.getInt("entry_id"));
                    e.setAgreementId(rs.getInt("agreement_id"));
                    e.setLawsuitId(rs.getInt("lawsuit_id"));
                    e.setLawyerId(rs.getInt("lawyer_id"));
                    e.setDescription(rs.getString("description"));
                    e.setDurationMinutes(rs.getInt("duration_minutes"));
                    e.setEntryDate(EntityMapper.parseLocalDate(rs.getString("entry_date")));
                    e.setBillable(rs.getInt("is_billable") == 1);
                    entries.add(e);
                }
            }
        }
        return entries;
    }

    // ========================================================================
    // HELPER METHODS
    // ========================================================================

    private void updateClientPaymentsSummary(int clientId, Connection conn) throws SQLException {
        // Recomputes the client's paid total from all payment rows and derives remaining fees from
        // the stored total_fees, on the caller's connection so it sees the caller's uncommitted
        // insert or delete. Example: total_fees 1000 and payments of 300 and 100 set paid_fees 400
        // and remaining_fees 600; with no payments the NULL sum reads as 0, so remaining equals
        // total_fees.
        double newPaidTotal = 0.0;
        String sumSql = "SELECT SUM(amount) FROM payments WHERE client_id = ?";
        try (PreparedStatement sumPstmt = conn.prepareStatement(sumSql)) {
            sumPstmt.setInt(1, clientId);
            try (ResultSet rs = sumPstmt.executeQuery()) {
                if (rs.next())
                    newPaidTotal = rs.getDouble(1);
            }
        }

        // The paid total is bound twice because the statement uses it both for paid_fees and for
        // the subtraction.
        String updateSql = "UPDATE clients SET paid_fees = ?, remaining_fees = total_fees - ? WHERE id = ?";
        try (PreparedStatement updatePstmt = conn.prepareStatement(updateSql)) {
            updatePstmt.setDouble(1, newPaidTotal);
            updatePstmt.setDouble(2, newPaidTotal);
            updatePstmt.setInt(3, clientId);
            updatePstmt.executeUpdate();
            logger.info("[DB] Updated paid_fees for client {} to {}", clientId, newPaidTotal);
        }
    }

    /**
     * Throws instead of returning a sentinel, so deletePayment stops before opening its
     * transaction when the payment does not exist.
     */
    private int getClientIdForPayment(int paymentId) throws SQLException {
        String sql = "SELECT client_id FROM payments WHERE payment_id = ?";
        try (Connection conn = DatabaseManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, paymentId);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next())
                    return rs.getInt("client_id");
            }
        }
        throw new SQLException("Payment with ID " + paymentId + " not found.");
    }
}
