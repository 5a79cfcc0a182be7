/*
 * Declares client persistence: create, update, delete, lookup by id or lawsuit, paging by offset
 * and limit, text search with a matching count, and fee totals.
 */
package com.example.demo.dao;

import com.example.demo.model.Client;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Data access for clients.
 */
public interface ClientDAO {
    int addClient(Client client) throws SQLException;
    void updateClient(Client client) throws SQLException;
    void deleteClient(int id) throws SQLException;
    Client getClientById(int id) throws SQLException;
    Client getClientByLawsuitId(int lawsuitId) throws SQLException;
    List<Client> getClientsByLawsuitId(int lawsuitId) throws SQLException;
    List<Client> getAllClients() throws SQLException;
    /**
     * These two take a Connection from the caller, so they can run on a connection the caller
     * already holds instead of opening their own.
     */
    void updateClientTotalFees(int clientId, Connection conn) throws SQLException;
    double getTotalFeesForClient(int clientId, Connection conn) throws SQLException;
    int getTotalClientCount() throws SQLException;
    List<Client> getClientsPage(int offset, int limit) throws SQLException;
    List<Client> searchClients(String searchText, int offset, int limit) throws SQLException;
    int getFilteredClientCount(String searchTerm) throws SQLException;
}
