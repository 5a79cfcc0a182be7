/*
 * Declares the storage contract for six record kinds tied to cases, lawsuits or clients: experts,
 * police reports, prosecution investigations, execution procedures, powers of attorney and
 * opposing counsel. Each kind has create, update, delete, lookup-by-id and list-all operations,
 * plus lookups keyed by a case, lawsuit or client id. Two of the kinds can also be queried by date
 * range. Every method declares SQLException, so callers handle database failures themselves.
 */
package com.example.demo.dao;

import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.Expert;
import com.example.demo.model.OpposingCounsel;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.PowerOfAttorney;
import com.example.demo.model.ProsecutionInvestigation;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;

public interface MiscellaneousDAO {
    /**
     * Returns an int, as do the add methods of the next four kinds; only addOpposingCounsel is
     * void.
     */
    int addExpert(Expert expert) throws SQLException;
    void updateExpert(Expert expert) throws SQLException;
    void deleteExpert(int id) throws SQLException;
    Expert getExpertById(int id) throws SQLException;
    List<Expert> getExpertsByCaseId(int caseId) throws SQLException;
    List<Expert> getAllExperts() throws SQLException;

    int addPoliceReport(PoliceReport policeReport) throws SQLException;
    void updatePoliceReport(PoliceReport policeReport) throws SQLException;
    void deletePoliceReport(int id) throws SQLException;
    PoliceReport getPoliceReportById(int id) throws SQLException;
    List<PoliceReport> getPoliceReportsByCaseId(int caseId) throws SQLException;
    List<PoliceReport> getAllPoliceReports() throws SQLException;

    int addProsecutionInvestigation(ProsecutionInvestigation prosecutionInvestigation) throws SQLException;
    void updateProsecutionInvestigation(ProsecutionInvestigation prosecutionInvestigation) throws SQLException;
    void deleteProsecutionInvestigation(int id) throws SQLException;
    ProsecutionInvestigation getProsecutionInvestigationById(int id) throws SQLException;
    List<ProsecutionInvestigation> getProsecutionInvestigationsByCaseId(int caseId) throws SQLException;
    List<ProsecutionInvestigation> getAllProsecutionInvestigations() throws SQLException;
    /**
     * Both bounds are LocalDate values, so the period is given in whole days; whether each end is
     * inclusive is not fixed by this signature.
     */
    List<ProsecutionInvestigation> getProsecutionInvestigationsInPeriod(LocalDate startDate, LocalDate endDate) throws SQLException;

    /**
     * Execution procedures are keyed by lawsuit rather than by case, unlike the three kinds above.
     */
    List<ExecutionProcedure> getExecutionProceduresInPeriod(LocalDate startDate, LocalDate endDate) throws SQLException;
    int addExecutionProcedure(ExecutionProcedure executionProcedure) throws SQLException;
    void updateExecutionProcedure(ExecutionProcedure executionProcedure) throws SQLException;
    void deleteExecutionProcedure(int id) throws SQLException;
    ExecutionProcedure getExecutionProcedureById(int id) throws SQLException;
    List<ExecutionProcedure> getExecutionProceduresByLawsuitId(int lawsuitId) throws SQLException;
    List<ExecutionProcedure> getAllExecutionProcedures() throws SQLException;

    int addPowerOfAttorney(PowerOfAttorney poa) throws SQLException;
    void updatePowerOfAttorney(PowerOfAttorney poa) throws SQLException;
    void deletePowerOfAttorney(int id) throws SQLException;
    PowerOfAttorney getPowerOfAttorneyById(int id) throws SQLException;
    /**
     * Returns a single record for a lawsuit, while the client lookup below returns a list, so this
     * call yields at most one power of attorney.
     */
    PowerOfAttorney getPowerOfAttorneyByLawsuitId(int lawsuitId) throws SQLException;
    List<PowerOfAttorney> getPowerOfAttorneysByClientId(int clientId) throws SQLException;
    List<PowerOfAttorney> getAllPowerOfAttorneys() throws SQLException;
    /**
     * Answers only yes or no for a number, so callers can test a number before passing a record to
     * addPowerOfAttorney or updatePowerOfAttorney.
     */
    boolean checkPoaNumberExists(String number) throws SQLException;

    void addOpposingCounsel(OpposingCounsel opposingCounsel) throws SQLException;
    void updateOpposingCounsel(OpposingCounsel opposingCounsel) throws SQLException;
    /**
     * Takes the same argument type as addOpposingCounsel and updateOpposingCounsel, so how the
     * three differ is decided by the implementation.
     */
    void saveOpposingCounsel(OpposingCounsel opposingCounsel) throws SQLException;
    OpposingCounsel getOpposingCounselById(int id) throws SQLException;
    OpposingCounsel getOpposingCounselByLawsuitId(int lawsuitId) throws SQLException;
    List<OpposingCounsel> getOpposingCounselByClientId(int clientId) throws SQLException;
    List<OpposingCounsel> getAllOpposingCounsel() throws SQLException;
    /**
     * Returns lawsuit ids rather than records, so callers who need lawsuit details must load them
     * separately.
     */
    List<Integer> getLawsuitIdsByCounselName(String counselName) throws SQLException;
    void deleteOpposingCounsel(int id) throws SQLException;
}
