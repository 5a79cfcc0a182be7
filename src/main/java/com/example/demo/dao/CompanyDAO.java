/*
 * Declares the database contract for companies and the partners tied to them by company id. Each
 * has add, update, delete and fetch by id. Companies can also be listed by client, by type, by an
 * expiry window given in days, or in full. Every method declares SQLException, so database
 * failures reach the caller.
 */
package com.example.demo.dao;

import com.example.demo.model.Company;
import com.example.demo.model.Partner;

import java.sql.SQLException;
import java.util.List;

/**
 * Data access for companies and their partners.
 */
public interface CompanyDAO {
    int addCompany(Company company) throws SQLException;
    void updateCompany(Company company) throws SQLException;
    void deleteCompany(int id) throws SQLException;
    Company getCompanyById(int id) throws SQLException;
    List<Company> getCompaniesByClientId(int clientId) throws SQLException;
    List<Company> getCompaniesByType(String type) throws SQLException;
    List<Company> getAllCompanies() throws SQLException;
    List<Company> getExpiringCompanies(int daysBeforeExpiry) throws SQLException;
    int addPartner(Partner partner) throws SQLException;
    void updatePartner(Partner partner) throws SQLException;
    void deletePartner(int id) throws SQLException;
    Partner getPartnerById(int id) throws SQLException;
    List<Partner> getPartnersByCompanyId(int companyId) throws SQLException;
}
