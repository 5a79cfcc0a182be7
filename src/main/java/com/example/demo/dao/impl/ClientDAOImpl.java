/*
 * Persists clients through JDBC, with each method taking its own connection from DatabaseManager,
 * except the two fee methods, which run on a connection the caller supplies. Inserts and deletes
 * run in a manual transaction that also adjusts the CounterService totals, so each row change and
 * its counter changes commit or roll back together. Reads turn each result row into a Client
 * through EntityMapper.mapClient. The paged list, the search and the filtered count work as a set:
 * a blank search falls back to the plain page and the total count, and a non-blank one reuses one
 * lowercased LIKE pattern for every placeholder.
 */
package com.example.demo.dao.impl;

import com.example.demo.dao.ClientDAO;
import com.example.demo.dao.mapper.EntityMapper;
import com.example.demo.model.Client;
import com.example.demo.utilities.CounterService;
import com.example.demo.utilities.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBC implementation of ClientDAO.
 * Stores created dates as epoch milliseconds.
 */
public class ClientDAOImpl implements ClientDAO {
    private static final Logger logger = LoggerFactory.getLogger(ClientDAOImpl.class);

    @Override
    public int addClient(Client client) throws SQLException {
        // The eighteen placeholders are bound by position below, so the column order here must
        // match the setter indexes one for one.
        String sql = "INSERT INTO clients(name, phone, secondary_phone, email, client_type, " +
                    "national_id, commercial_register, id_issuing_authority, marital_status, tax_card, " +
                    "address, created_date, attachments_folder, total_fees, paid_fees, remaining_fees, " +
                    "client_source, external_source) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        
        // Stays -1 when no row is inserted or the driver returns no generated key, so callers can
        // tell that no id was assigned.
        int generatedId = -1;
        
        try (Connection conn = DatabaseManager.getConnection()) {
            try {
                // Auto-commit is turned off so that the insert and the counter increment become
                // visible together or not at all.
                conn.setAutoCommit(false);
                try (PreparedStatement pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                    // Convert LocalDateTime to epoch milliseconds for DB storage
                    long currentTime = System.currentTimeMillis();
                    
                    pstmt.setString(1, client.getName());
                    pstmt.setString(2, client.getPhone());
                    pstmt.setString(3, client.getSecondaryPhone());
                    pstmt.setString(4, client.getEmail());
                    pstmt.setString(5, client.getClientType());
                    pstmt.setString(6, client.getNationalId());
                    pstmt.setString(7, client.getCommercialRegister());
                    pstmt.setString(8, client.getIdIssuingAuthority());
                    pstmt.setString(9, client.getMaritalStatus());
                    pstmt.setString(10, client.getTaxCard());
                    pstmt.setString(11, client.getAddress());
                    // A client with no created date gets the current time, so the column is never
                    // left empty by this path; a set date is read in the system default zone
                    // before being turned into milliseconds.
                    pstmt.setLong(12, client.getCreatedDate() != null ? 
                        client.getCreatedDate().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() : 
                        currentTime);
                    pstmt.setString(13, client.getAttachmentsFolder());
                    pstmt.setDouble(14, client.getTotalFees());
                    pstmt.setDouble(15, client.getPaidFees());
                    pstmt.setDouble(16, client.getRemainingFees());
                    pstmt.setString(17, client.getClientSource());
                    pstmt.setString(18, client.getExternalSource());
                    
                    logger.debug("Executing addClient with parameters: [Name={}, Phone={}, Folder={}, Address={}]", 
                                 client.getName(), client.getPhone(), client.getAttachmentsFolder(), client.getAddress());
                    int affectedRows = pstmt.executeUpdate();
                    logger.info("Client add operation affected {} rows.", affectedRows);
        
                    if (affectedRows > 0) {
                        try (ResultSet rs = pstmt.getGeneratedKeys()) {
                            if (rs.next()) {
                                generatedId = rs.getInt(1);
                                // The new key is written back onto the passed Client, so the
                                // caller's object carries its id after the call.
                                client.setId(generatedId);
                                logger.info("Generated Client ID: {}", generatedId);
                            }
                        }
                        // Increment counter
                        CounterService.adjustClientCount(1, conn);
                        logger.debug("Client counter incremented by 1");
                    } else {
                        logger.warn("No Client ID was generated for the new client.");
                    }
                }
                conn.commit();
            } catch (SQLException e) {
                // Any SQLException from binding, executing or the counter update undoes the whole
                // transaction and is rethrown unchanged to the caller.
                conn.rollback();
                logger.error("Transaction rolled back for addClient due to error.", e);
                throw e;
            }
        }
        return generatedId;
    }

    @Override
    public void updateClient(Client client) throws SQLException {
        // Only contact info is updated here; fees and timestamps are left untouched.
        String sql = "UPDATE clients SET name = ?, phone = ?, secondary_phone = ?, email = ?, " +
                     "client_type = ?, national_id = ?, commercial_register = ?, id_issuing_authority = ?, " +
                     "marital_status = ?, tax_card = ?, address = ?, attachments_folder = ?, " +
                     "client_source = ?, external_source = ? WHERE id = ?";

        // Runs in auto-commit mode with no row-count check, so an id that matches no row changes
        // nothing and raises no error.
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            
            pstmt.setString(1, client.getName());
            pstmt.setString(2, client.getPhone());
            pstmt.setString(3, client.getSecondaryPhone());
            pstmt.setString(4, client.getEmail());
            pstmt.setString(5, client.getClientType());
            pstmt.setString(6, client.getNationalId());
            pstmt.setString(7, client.getCommercialRegister());
            pstmt.setString(8, client.getIdIssuingAuthority());
            pstmt.setString(9, client.getMaritalStatus());
            pstmt.setString(10, client.getTaxCard());
            pstmt.setString(11, client.getAddress());
            pstmt.setString(12, client.getAttachmentsFolder());
            pstmt.setString(13, client.getClientSource());
            pstmt.setString(14, client.getExternalSource());
            // The id is the only WHERE parameter, so the Client must already carry the id returned
            // by addClient or read from the database.
            pstmt.setInt(15, client.getId());
            
            logger.info("Executing updateClient (Info Only) for ID: {}", client.getId());
            pstmt.executeUpdate();
        }
    }

    @Override
    public void deleteClient(int id) throws SQLException {
        String deleteClientSql = "DELETE FROM clients WHERE id = ?";
        String countLawsuitsSql = "SELECT COUNT(*) FROM lawsuits WHERE client_id = ?";
        // The session, execution, police report, prosecution and expert queries all reach the
        // client through its lawsuits, so they count rows tied to any lawsuit whose client_id is
        // this id.
        String countSessionsSql = "SELECT COUNT(*) FROM judicial_sessions WHERE lawsuit_id IN (SELECT id FROM lawsuits WHERE client_id = ?)";
        String countExecutionProceduresSql = "SELECT COUNT(*) FROM execution_procedures WHERE lawsuit_id IN (SELECT id FROM lawsuits WHERE client_id = ?)";
        String countPoliceReportsSql = "SELECT COUNT(*) FROM police_reports WHERE case_id IN (SELECT id FROM lawsuits WHERE client_id = ?)";
        String countProsecutionInvestigationsSql = "SELECT COUNT(*) FROM prosecution_investigations WHERE case_id IN (SELECT id FROM lawsuits WHERE client_id = ?)";
        String countExpertsSql = "SELECT COUNT(*) FROM experts WHERE case_id IN (SELECT id FROM lawsuits WHERE client_id = ?)";
        // Counts tasks linked either through one of the client's lawsuits or directly by
        // client_id; because of the OR, a task matching both ways is counted once.
        String countAdministrativeTasksSql = "SELECT COUNT(*) FROM administrative_tasks WHERE lawsuit_id IN (SELECT id FROM lawsuits WHERE client_id = ?) OR client_id = ?";
        try (Connection conn = DatabaseManager.getConnection()) {
            try {
                conn.setAutoCommit(false);
                logger.info("Starting transaction for deleteClient for ID: {}", id);
                // All counts start at zero, and a query that returns no row leaves its count at
                // zero.
                int lawsuitsCount = 0, sessionsCount = 0, executionProceduresCount = 0, policeReportsCount = 0, prosecutionInvestigationsCount = 0, expertsCount = 0, administrativeTasksCount = 0;
                
                // Count related lawsuits
                try (PreparedStatement countLawsuitsStmt = conn.prepareStatement(countLawsuitsSql)) {
                    // Every count is read before the client row is deleted, and the counters are
                    // lowered afterwards by these stored values.
                    countLawsuitsStmt.setInt(1, id);
                    try (ResultSet rs = countLawsuitsStmt.executeQuery()) {
                        if (rs.next()) {
                            lawsuitsCount = rs.getInt(1);
                        }
                    }
                }

                // Count related sessions
                try (PreparedStatement countSessionsStmt = conn.prepareStatement(countSessionsSql)) {
                    countSessionsStmt.setInt(1, id);
                    try (ResultSet rs = countSessionsStmt.executeQuery()) {
                        if (rs.next()) {
                            sessionsCount = rs.getInt(1);
                        }
                    }
                }

                try (PreparedStatement countStmt = conn.prepareStatement(countExecutionProceduresSql)) {
                    countStmt.setInt(1, id);
                    try (ResultSet rs = countStmt.executeQuery()) {
                        if (rs.next()) {
                            executionProceduresCount = rs.getInt(1);
                        }
                    }
                }

                try (PreparedStatement countStmt = conn.prepareStatement(countPoliceReportsSql)) {
                    countStmt.setInt(1, id);
                    try (ResultSet rs = countStmt.executeQuery()) {
                        if (rs.next()) {
                            policeReportsCount = rs.getInt(1);
                        }
                    }
                }
                
                try (PreparedStatement countStmt = conn.prepareStatement(countProsecutionInvestigationsSql)) {
                    countStmt.setInt(1, id);
                    try (ResultSet rs = countStmt.executeQuery()) {
                        if (rs.next()) {
                            prosecutionInvestigationsCount = rs.getInt(1);
                        }
                    }
                }

                try (PreparedStatement countStmt = conn.prepareStatement(countExpertsSql)) {
                    countStmt.setInt(1, id);
                    try (ResultSet rs = countStmt.executeQuery()) {
                        if (rs.next()) {
                            expertsCount = rs.getInt(1);
                        }
                    }
                }
                
                try (PreparedStatement countStmt = conn.prepareStatement(countAdministrativeTasksSql)) {
                    countStmt.setInt(1, id);
                    countStmt.setInt(2, id);
                    try (ResultSet rs = countStmt.executeQuery()) {
                        if (rs.next()) {
                            administrativeTasksCount = rs.getInt(1);
                        }
                    }
                }
                
                // Delete client
                int affectedRows;
                // Every statement above and this delete share one connection and transaction, so
                // the counts and the deletion see the same data.
                try (PreparedStatement deleteStmt = conn.prepareStatement(deleteClientSql)) {
                    deleteStmt.setInt(1, id);
                    logger.info("Executing deleteClient for ID: {}", id);
                    affectedRows = deleteStmt.executeUpdate();
                }
                    
                // Decrement counters if deletion was successful
                if (affectedRows > 0) {
                    CounterService.adjustClientCount(-1, conn);
                    // A count of zero skips its call, so only counters with related rows are
                    // touched.
                    if (lawsuitsCount != 0) CounterService.adjustLawsuitCount(-lawsuitsCount, conn);
                    if (sessionsCount != 0) CounterService.adjustSessionCount(-sessionsCount, conn);
                    if (executionProceduresCount != 0) CounterService.adjustExecutionProcedureCount(-executionProceduresCount, conn);
                    if (policeReportsCount != 0) CounterService.adjustPoliceReportCount(-policeReportsCount, conn);
                    if (prosecutionInvestigationsCount != 0) CounterService.adjustProsecutionInvestigationCount(-prosecutionInvestigationsCount, conn);
                    if (expertsCount != 0) CounterService.adjustExpertCount(-expertsCount, conn);
                    if (administrativeTasksCount != 0) CounterService.adjustAdministrativeTaskCount(-administrativeTasksCount, conn);
                }
                conn.commit();
                logger.info("Transaction for deleteClient committed successfully.");
            } catch (SQLException e) {
                // A failure in any count, the delete or a counter update rolls everything back, so
                // counters never drift from a partial delete.
                conn.rollback();
                logger.error("Rolling back transaction for deleteClient due to error.", e);
                throw e;
            }
        }
    }

    @Override
    public Client getClientById(int id) throws SQLException {
        // Returns null when no client has this id.
        String sql = "SELECT * FROM clients WHERE id = ?";
        Client client = null;
        
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            
            pstmt.setInt(1, id);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    client = EntityMapper.mapClient(rs);
                }
            }
        }
        return client;
    }

    @Override
    public Client getClientByLawsuitId(int lawsuitId) throws SQLException {
        // Follows the single client_id column on lawsuits, so it gives the lawsuit's main client
        // or null when the lawsuit or its client does not exist.
        String sql = "SELECT c.* FROM clients c INNER JOIN lawsuits l ON c.id = l.client_id WHERE l.id = ?";
        Client client = null;
        
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            
            pstmt.setInt(1, lawsuitId);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    client = EntityMapper.mapClient(rs);
                }
            }
        }
        return client;
    }

    @Override
    public List<Client> getClientsByLawsuitId(int lawsuitId) throws SQLException {
        List<Client> clients = new ArrayList<>();
        // Reads every client linked to the lawsuit through the role table; a lawsuit with no
        // linked clients yields an empty list.
        String sql = "SELECT c.* FROM clients c INNER JOIN lawsuit_client_roles lcr ON c.id = lcr.client_id WHERE lcr.lawsuit_id = ?";
        
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            
            pstmt.setInt(1, lawsuitId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    clients.add(EntityMapper.mapClient(rs));
                }
            }
        } catch (SQLException e) {
            // Any SQLException from the role query is not rethrown; the method instead returns a
            // list holding the client from getClientByLawsuitId, or an empty list if that gives
            // null, and errors from that fallback call still propagate.
            logger.info("Falling back to single client method for lawsuit ID: {}", lawsuitId);
            Client singleClient = getClientByLawsuitId(lawsuitId);
            if (singleClient != null) {
                clients.add(singleClient);
            }
        }
        return clients;
    }

    @Override
    public List<Client> getAllClients() throws SQLException {
        List<Client> clients = new ArrayList<>();
        // Loads the whole table in no stated order; getClientsPage is the sorted, bounded version.
        String sql = "SELECT * FROM clients";
        
        try (Connection conn = DatabaseManager.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            
            while (rs.next()) {
                clients.add(EntityMapper.mapClient(rs));
            }
        }
        return clients;
    }

    @Override
    public void updateClientTotalFees(int clientId, Connection conn) throws SQLException {
        double newTotalFees = getTotalFeesForClient(clientId, conn);
        // The remaining fees are computed in SQL from the new total and the stored paid_fees; for
        // example fee items of 300 and 200 give a total of 500, and with 150 paid the remaining
        // becomes 350.
        String updateSql = "UPDATE clients SET total_fees = ?, remaining_fees = ? - paid_fees WHERE id = ?";
        try (PreparedStatement updatePstmt = conn.prepareStatement(updateSql)) {
            updatePstmt.setDouble(1, newTotalFees);
            updatePstmt.setDouble(2, newTotalFees);
            updatePstmt.setInt(3, clientId);
            updatePstmt.executeUpdate();
            logger.info("[DB] Updated total_fees for client {} to {}", clientId, newTotalFees);
        }
    }

    @Override
    public double getTotalFeesForClient(int clientId, Connection conn) throws SQLException {
        // SUM always returns one row; when the client has no fee items its value is SQL NULL,
        // which getDouble reads as 0.0.
        String sumSql = "SELECT SUM(amount) FROM fee_items WHERE client_id = ?";
        try (PreparedStatement sumPstmt = conn.prepareStatement(sumSql)) {
            sumPstmt.setInt(1, clientId);
            try (ResultSet rs = sumPstmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getDouble(1);
                }
            }
        }
        // Reached only if the query returns no row at all, giving the same zero as a client
        // without fee items.
        return 0.0;
    }

    @Override
    public int getTotalClientCount() throws SQLException {
        // Counts every client with no filter, matching the blank-search case of
        // getFilteredClientCount.
        String sql = "SELECT COUNT(*) FROM clients";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql);
             ResultSet rs = pstmt.executeQuery()) {
            if (rs.next()) {
                return rs.getInt(1);
            }
        }
        return 0;
    }

    @Override
    public List<Client> getClientsPage(int offset, int limit) throws SQLException {
        List<Client> clients = new ArrayList<>();
        // LIMIT comes before OFFSET in the SQL, so limit is bound first; for example offset 20 and
        // limit 10 return the 21st to 30th clients by name.
        String sql = "SELECT * FROM clients ORDER BY name ASC LIMIT ? OFFSET ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, limit);
            pstmt.setInt(2, offset);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    clients.add(EntityMapper.mapClient(rs));
                }
            }
        }
        return clients;
    }

    @Override
    public List<Client> searchClients(String searchText, int offset, int limit) throws SQLException {
        // A null or blank term returns the plain page, so search and paging use the same offsets
        // and limit.
        if (searchText == null || searchText.trim().isEmpty()) {
            return getClientsPage(offset, limit);
        }
        
        List<Client> clients = new ArrayList<>();
        String sql = "SELECT * FROM clients WHERE LOWER(name) LIKE ? OR phone LIKE ? OR secondary_phone LIKE ? ORDER BY name ASC LIMIT ? OFFSET ?";
        // Only the name column is lowercased in SQL, while phones are compared as stored; for
        // example the term "Ali" becomes the pattern "%ali%".
        String likePattern = "%" + searchText.toLowerCase() + "%";
        
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, likePattern);
            pstmt.setString(2, likePattern);
            pstmt.setString(3, likePattern);
            pstmt.setInt(4, limit);
            pstmt.setInt(5, offset);
            
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    clients.add(EntityMapper.mapClient(rs));
                }
            }
        }
        return clients;
    }

    @Override
    public int getFilteredClientCount(String searchTerm) throws SQLException {
        if (searchTerm == null || searchTerm.trim().isEmpty()) {
            return getTotalClientCount();
        }

        // Uses the same WHERE clause as searchClients without LIMIT, so it gives the total that
        // the pages of one search add up to.
        String sql = "SELECT COUNT(*) FROM clients WHERE LOWER(name) LIKE ? OR phone LIKE ? OR secondary_phone LIKE ?";
        // The term is lowercased but not trimmed, and the same pattern fills every placeholder.
        String likePattern = "%" + searchTerm.toLowerCase() + "%";
        
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, likePattern);
            pstmt.setString(2, likePattern);
            pstmt.setString(3, likePattern);

            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        }
        // Reached only if COUNT returns no row, which callers see as zero matches.
        return 0;
    }
}
