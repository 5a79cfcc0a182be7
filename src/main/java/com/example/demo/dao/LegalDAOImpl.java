/*
 * Gives callers one LegalDAO object for the whole legal-practice data layer, while the real
 * database work stays in fourteen per-area DAO objects held in final fields. Every method below is
 * a one-line forward to exactly one of those objects, with arguments passed in their original
 * order and results and SQLExceptions handed back unchanged. The class adds no validation,
 * caching, transactions or ordering of its own. Any multi-step work, such as removing a lawsuit
 * together with its sessions and litigants, has to be sequenced by the caller or by the target
 * DAO.
 */
package com.example.demo.dao;

import com.example.demo.dao.impl.AttachmentDAOImpl;
import com.example.demo.dao.impl.ClientDAOImpl;
import com.example.demo.dao.impl.CompanyDAOImpl;
import com.example.demo.dao.impl.ExecutionFileDAOImpl;
import com.example.demo.dao.impl.FinancialDAOImpl;
import com.example.demo.dao.impl.JudgmentDAOImpl;
import com.example.demo.dao.impl.LawsuitDAOImpl;
import com.example.demo.dao.impl.LawsuitStatusHistoryDAOImpl;
import com.example.demo.dao.impl.LawyerDAOImpl;
import com.example.demo.dao.impl.LitigantDAOImpl;
import com.example.demo.dao.impl.LitigationStageDAOImpl;
import com.example.demo.dao.impl.MiscellaneousDAOImpl;
import com.example.demo.dao.impl.SessionDAOImpl;
import com.example.demo.dao.impl.TaskDAOImpl;
import com.example.demo.model.AccountTransaction;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Attachment;
import com.example.demo.model.AwardedFee;
import com.example.demo.model.Client;
import com.example.demo.model.CollectionReceipt;
import com.example.demo.model.Company;
import com.example.demo.model.CompanyFeeItem;
import com.example.demo.model.CompanyPayment;
import com.example.demo.model.ExecutionFile;
import com.example.demo.model.ExecutionFileStatus;
import com.example.demo.model.ExecutionPayment;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.Expense;
import com.example.demo.model.ExpenseTrustFund;
import com.example.demo.model.ExpenseTrustTransaction;
import com.example.demo.model.Expert;
import com.example.demo.model.FeeAgreement;
import com.example.demo.model.FeeItem;
import com.example.demo.model.Judgment;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LawsuitFeeItem;
import com.example.demo.model.LawsuitFinancialState;
import com.example.demo.model.LawsuitPayment;
import com.example.demo.model.LawsuitStatusHistory;
import com.example.demo.model.Lawyer;
import com.example.demo.model.Litigant;
import com.example.demo.model.LitigationStage;
import com.example.demo.model.OpposingCounsel;
import com.example.demo.model.Partner;
import com.example.demo.model.Payment;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.PowerOfAttorney;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.model.TaskAttachment;
import com.example.demo.model.TaskCategory;
import com.example.demo.model.TimeEntry;
import com.example.demo.model.UnifiedFeeSummary;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

/**
 * Each new LegalDAOImpl builds its own set of area DAOs through the field initializers, except the
 * lawyer DAO, which comes from a static factory. Two facades therefore share no area DAO objects,
 * apart from whatever that factory returns. The only state is these final references, which are
 * never reassigned after construction.
 */
public class LegalDAOImpl implements LegalDAO {

    /**
     * Each area field is declared by its interface type and filled with a concrete implementation
     * from the impl package. Switching to another implementation means changing only that one
     * initializer. The delegating methods only call through the interface.
     */
    private final ClientDAO clientDAO = new ClientDAOImpl();
    private final LawsuitDAO lawsuitDAO = new LawsuitDAOImpl();
    private final LitigantDAO litigantDAO = new LitigantDAOImpl();
    private final SessionDAO sessionDAO = new SessionDAOImpl();
    private final FinancialDAO financialDAO = new FinancialDAOImpl();
    private final TaskDAO taskDAO = new TaskDAOImpl();
    private final CompanyDAO companyDAO = new CompanyDAOImpl();
    private final LitigationStageDAO litigationStageDAO = new LitigationStageDAOImpl();
    private final JudgmentDAO judgmentDAO = new JudgmentDAOImpl();
    private final MiscellaneousDAO miscellaneousDAO = new MiscellaneousDAOImpl();
    private final AttachmentDAO attachmentDAO = new AttachmentDAOImpl();
    /**
     * Unlike its siblings, this reference is not created with new but is obtained from
     * LawyerDAOImpl.getInstance(). Whether other code in the program holds the same object depends
     * on that method, not on this class.
     */
    private final LawyerDAO lawyerDAO = LawyerDAOImpl.getInstance();
    private final ExecutionFileDAO executionFileDAO = new ExecutionFileDAOImpl();
    /**
     * This is the last of the fourteen area fields. Status history records are written and read
     * only through addHistory and getHistoryByLawsuitId at the end of the class.
     */
    private final LawsuitStatusHistoryDAO lawsuitStatusHistoryDAO = new LawsuitStatusHistoryDAOImpl();

    // Delegation methods for ClientDAO
    @Override public int addClient(Client client) throws SQLException { return clientDAO.addClient(client); }
    /**
     * The client methods split into plain CRUD, lookups by lawsuit, paging and search, and two fee
     * methods that take a caller's Connection. Each one forwards to clientDAO and returns its
     * result as is. A null Client reaches the client DAO without any check here.
     */
    @Override public void updateClient(Client client) throws SQLException { clientDAO.updateClient(client); }
    @Override public void deleteClient(int id) throws SQLException { clientDAO.deleteClient(id); }
    @Override public Client getClientById(int id) throws SQLException { return clientDAO.getClientById(id); }
    /**
     * There are two lookups by lawsuit: one returns a single Client and one returns a List. Which
     * client the single form picks when a lawsuit has several is decided inside the client DAO,
     * not here.
     */
    @Override public Client getClientByLawsuitId(int lawsuitId) throws SQLException { return clientDAO.getClientByLawsuitId(lawsuitId); }
    @Override public List<Client> getClientsByLawsuitId(int lawsuitId) throws SQLException { return clientDAO.getClientsByLawsuitId(lawsuitId); }
    @Override public List<Client> getAllClients() throws SQLException { return clientDAO.getAllClients(); }
    @Override public int getTotalClientCount() throws SQLException { return clientDAO.getTotalClientCount(); }
    /**
     * Offset and length pass through with no range check, so zero, negative or oversized values
     * reach the client DAO exactly as given. getTotalClientCount takes no arguments and can be
     * used to size an unfiltered listing.
     */
    @Override public List<Client> getClientsPage(int offset, int length) throws SQLException { return clientDAO.getClientsPage(offset, length); }
    @Override public List<Client> searchClients(String searchText, int offset, int length) throws SQLException { return clientDAO.searchClients(searchText, offset, length); }
    /**
     * The filtered count takes the search term without offset or length. This lets it report one
     * total for a search that searchClients then returns page by page.
     */
    @Override public int getFilteredClientCount(String searchTerm) throws SQLException { return clientDAO.getFilteredClientCount(searchTerm); }
    /**
     * Both methods take a java.sql.Connection from the caller instead of opening one. The work
     * therefore runs on the caller's connection and within whatever transaction the caller has on
     * it. This method neither opens nor closes that connection.
     */
    @Override public void updateClientTotalFees(int clientId, Connection conn) throws SQLException { clientDAO.updateClientTotalFees(clientId, conn); }
    /**
     * This overload goes to clientDAO. The one-argument getTotalFeesForClient further down goes to
     * financialDAO, so the two calls with the same name reach different implementations.
     */
    @Override public double getTotalFeesForClient(int clientId, Connection conn) throws SQLException { return clientDAO.getTotalFeesForClient(clientId, conn); }

    // Delegation methods for LitigantDAO
    @Override public void addLitigant(Litigant litigant) throws SQLException { litigantDAO.addLitigant(litigant); }
    /**
     * addLitigant, updateLitigant and saveLitigant forward to three separate litigant DAO methods.
     * Nothing in this class turns one into another. Unlike addClient, all three return nothing to
     * the caller.
     */
    @Override public void updateLitigant(Litigant litigant) throws SQLException { litigantDAO.updateLitigant(litigant); }
    @Override public void saveLitigant(Litigant litigant) throws SQLException { litigantDAO.saveLitigant(litigant); }
    @Override public void deleteLitigant(int id) throws SQLException { litigantDAO.deleteLitigant(id); }
    @Override public List<Litigant> getLitigantsByLawsuitId(int lawsuitId) throws SQLException { return litigantDAO.getLitigantsByLawsuitId(lawsuitId); }
    @Override public List<Litigant> getAllLitigants() throws SQLException { return litigantDAO.getAllLitigants(); }
    @Override public List<Litigant> searchLitigants(String searchTerm) throws SQLException { return litigantDAO.searchLitigants(searchTerm); }
    /**
     * searchLitigants is overloaded. The one-argument form passes only the term, while the
     * three-argument form also passes offset and limit for paging. Both land on litigantDAO.
     */
    @Override public List<Litigant> getLitigantsPage(int offset, int limit) throws SQLException { return litigantDAO.getLitigantsPage(offset, limit); }
    @Override public List<Litigant> searchLitigants(String searchTerm, int offset, int limit) throws SQLException { return litigantDAO.searchLitigants(searchTerm, offset, limit); }
    @Override public List<Lawsuit> getCasesByLitigantId(int litigantId) throws SQLException { return litigantDAO.getCasesByLitigantId(litigantId); }
    /**
     * Litigant roles travel as a Map from Integer to String. saveLitigantRoles, loadLitigantRoles
     * and updateLitigantsWithLawsuitId all pass that map, or the lawsuit id, straight to
     * litigantDAO. The same map object reaches the DAO, because this method makes no copy.
     */
    @Override public void saveLitigantRoles(int lawsuitId, Map<Integer, String> litigantRoles) throws SQLException { litigantDAO.saveLitigantRoles(lawsuitId, litigantRoles); }
    @Override public Map<Integer, String> loadLitigantRoles(int lawsuitId) throws SQLException { return litigantDAO.loadLitigantRoles(lawsuitId); }
    @Override public void updateLitigantsWithLawsuitId(int lawsuitId, Map<Integer, String> litigantRoles) throws SQLException { litigantDAO.updateLitigantsWithLawsuitId(lawsuitId, litigantRoles); }

    // Delegation methods for LawsuitDAO
    @Override public int addLawsuit(Lawsuit lawsuit) throws SQLException { return lawsuitDAO.addLawsuit(lawsuit); }
    /**
     * deleteLawsuit only forwards the id. It does not call deleteSessionsByLawsuitId or
     * deleteLitigantsByLawsuitId itself, so any removal of dependent rows is up to the lawsuit DAO
     * or the caller.
     */
    @Override public void updateLawsuit(Lawsuit lawsuit) throws SQLException { lawsuitDAO.updateLawsuit(lawsuit); }
    @Override public void deleteLawsuit(int id) throws SQLException { lawsuitDAO.deleteLawsuit(id); }
    @Override public Lawsuit getLawsuitById(int id) throws SQLException { return lawsuitDAO.getLawsuitById(id); }
    @Override public List<Lawsuit> getAllLawsuits() throws SQLException { return lawsuitDAO.getAllLawsuits(); }
    /**
     * Three separate existence checks cover the case number, the case code and the automatic case
     * number. Each passes its string unchanged, including null or empty, and returns the boolean
     * from the lawsuit DAO.
     */
    @Override public boolean checkCaseNumberExists(String caseNumber) throws SQLException { return lawsuitDAO.checkCaseNumberExists(caseNumber); }
    @Override public boolean checkCaseCodeExists(String caseCode) throws SQLException { return lawsuitDAO.checkCaseCodeExists(caseCode); }
    @Override public boolean checkAutomaticCaseNumberExists(String automaticCaseNumber) throws SQLException { return lawsuitDAO.checkAutomaticCaseNumberExists(automaticCaseNumber); }
    /**
     * getCasesByClientId and getLawsuitsByClientId take the same argument and both go to
     * lawsuitDAO, but to different methods. Nothing here makes their results the same.
     */
    @Override public List<Lawsuit> getCasesByClientId(int clientId) throws SQLException { return lawsuitDAO.getCasesByClientId(clientId); }
    @Override public List<Lawsuit> getLawsuitsByClientId(int clientId) throws SQLException { return lawsuitDAO.getLawsuitsByClientId(clientId); }
    @Override public List<Lawsuit> getLawsuitsByPoaId(int poaId) throws SQLException { return lawsuitDAO.getLawsuitsByPoaId(poaId); }
    /**
     * Deleting sessions and litigants by lawsuit id is routed to lawsuitDAO, not to sessionDAO or
     * litigantDAO. A change to how sessions or litigants are removed for a lawsuit has to be made
     * in the lawsuit DAO.
     */
    @Override public void deleteSessionsByLawsuitId(int lawsuitId) throws SQLException { lawsuitDAO.deleteSessionsByLawsuitId(lawsuitId); }
    @Override public void deleteLitigantsByLawsuitId(int lawsuitId) throws SQLException { lawsuitDAO.deleteLitigantsByLawsuitId(lawsuitId); }
    /**
     * This bulk delete by client id also goes to lawsuitDAO. deleteClient does not call it, so a
     * caller deleting a client decides whether to run it as well.
     */
    @Override public void deleteLawsuitsByClientId(int clientId) throws SQLException { lawsuitDAO.deleteLawsuitsByClientId(clientId); }
    @Override public int getTotalLawsuitCount() throws SQLException { return lawsuitDAO.getTotalLawsuitCount(); }
    /**
     * Lawsuit paging follows the same pattern as clients: a total count, a page by offset and
     * length, a text search with offset and length, and a filtered count taking the term alone.
     * None of the numbers are checked here.
     */
    @Override public List<Lawsuit> getLawsuitsPage(int offset, int length) throws SQLException { return lawsuitDAO.getLawsuitsPage(offset, length); }
    @Override public List<Lawsuit> searchLawsuits(String searchText, int offset, int length) throws SQLException { return lawsuitDAO.searchLawsuits(searchText, offset, length); }
    @Override public int getFilteredLawsuitCount(String searchTerm) throws SQLException { return lawsuitDAO.getFilteredLawsuitCount(searchTerm); }
    /**
     * Related lawsuits are added, removed and listed with the two ids in the order the caller
     * gives. Whether the link works the same with the ids swapped is decided by the lawsuit DAO.
     */
    @Override public void addRelatedLawsuit(int lawsuitId1, int lawsuitId2) throws SQLException { lawsuitDAO.addRelatedLawsuit(lawsuitId1, lawsuitId2); }
    @Override public void removeRelatedLawsuit(int lawsuitId1, int lawsuitId2) throws SQLException { lawsuitDAO.removeRelatedLawsuit(lawsuitId1, lawsuitId2); }
    @Override public List<Lawsuit> getRelatedLawsuits(int lawsuitId) throws SQLException { return lawsuitDAO.getRelatedLawsuits(lawsuitId); }
    /**
     * The opponent-name search has no offset or length, unlike searchLawsuits. The lawsuit DAO
     * decides how many rows it returns.
     */
    @Override public List<Lawsuit> searchLawsuitsByOpponentName(String opponentName) throws SQLException { return lawsuitDAO.searchLawsuitsByOpponentName(opponentName); }
    /**
     * These two methods return maps keyed by Client and Litigant objects, with a String value per
     * entity. Lookups in the returned maps depend on how those model classes define equality.
     */
    @Override public Map<Client, String> getClientsWithRolesByLawsuitId(int lawsuitId) throws SQLException { return lawsuitDAO.getClientsWithRolesByLawsuitId(lawsuitId); }
    @Override public Map<Litigant, String> getLitigantsWithRolesByLawsuitId(int lawsuitId) throws SQLException { return lawsuitDAO.getLitigantsWithRolesByLawsuitId(lawsuitId); }
    /**
     * Client roles use the same Integer-to-String map shape as litigant roles. They are saved and
     * loaded through lawsuitDAO, not clientDAO.
     */
    @Override public void saveClientRoles(int lawsuitId, Map<Integer, String> clientRoles) throws SQLException { lawsuitDAO.saveClientRoles(lawsuitId, clientRoles); }
    @Override public Map<Integer, String> loadClientRoles(int lawsuitId) throws SQLException { return lawsuitDAO.loadClientRoles(lawsuitId); }

    // Delegation methods for SessionDAO
    @Override public void addSession(JudicialSession session, int lawsuitId) throws SQLException { sessionDAO.addSession(session, lawsuitId); }
    /**
     * addSession takes the lawsuit id as a separate argument beside the session object, whereas
     * updateSession takes only the session. Both forward to sessionDAO.
     */
    @Override public void updateSession(JudicialSession session) throws SQLException { sessionDAO.updateSession(session); }
    @Override public void deleteSession(int id) throws SQLException { sessionDAO.deleteSession(id); }
    @Override public JudicialSession getSessionById(int id) throws SQLException { return sessionDAO.getSessionById(id); }
    @Override public List<JudicialSession> getSessionsByLawsuitId(int lawsuitId) throws SQLException { return sessionDAO.getSessionsByLawsuitId(lawsuitId); }
    @Override public List<JudicialSession> getAllSessions() throws SQLException { return sessionDAO.getAllSessions(); }
    /**
     * Start and end dates pass through unchecked. A reversed or null range reaches the session DAO
     * as given, and that DAO decides which end points are included.
     */
    @Override public List<JudicialSession> getSessionsByDateRange(LocalDate startDate, LocalDate endDate) throws SQLException { return sessionDAO.getSessionsByDateRange(startDate, endDate); }
    /**
     * Reading the lawsuit that owns a session is done by sessionDAO, not lawsuitDAO, so it returns
     * a Lawsuit built by the session DAO.
     */
    @Override public Lawsuit getLawsuitBySessionId(int sessionId) throws SQLException { return sessionDAO.getLawsuitBySessionId(sessionId); }
    @Override public int getTotalSessionCount() throws SQLException { return sessionDAO.getTotalSessionCount(); }
    @Override public List<JudicialSession> getSessionsPage(int offset, int length) throws SQLException { return sessionDAO.getSessionsPage(offset, length); }
    @Override public List<JudicialSession> searchSessions(String searchText, int offset, int length) throws SQLException { return sessionDAO.searchSessions(searchText, offset, length); }
    /**
     * Today, tomorrow, yesterday and upcoming are worked out inside the session DAO. This class
     * reads no clock and only forwards the paging values.
     */
    @Override public List<JudicialSession> getTodaySessions(int offset, int length) throws SQLException { return sessionDAO.getTodaySessions(offset, length); }
    @Override public List<JudicialSession> getTomorrowSessions(int offset, int length) throws SQLException { return sessionDAO.getTomorrowSessions(offset, length); }
    @Override public List<JudicialSession> getYesterdaySessions(int offset, int length) throws SQLException { return sessionDAO.getYesterdaySessions(offset, length); }
    @Override public List<JudicialSession> getUpcomingSessions(int offset, int length) throws SQLException { return sessionDAO.getUpcomingSessions(offset, length); }
    /**
     * Unlike the client and lawsuit counts, the session count takes a filter type in front of the
     * search term. Both strings go to sessionDAO unchanged.
     */
    @Override public int getFilteredSessionCount(String filterType, String searchTerm) throws SQLException { return sessionDAO.getFilteredSessionCount(filterType, searchTerm); }

    // Delegation methods for FinancialDAO
    @Override public void addFeeItem(FeeItem feeItem) throws SQLException { financialDAO.addFeeItem(feeItem); }
    /**
     * The financial methods make up the largest group and all forward to financialDAO. They cover
     * client fee items, lawsuit fee items and payments, company fee items and payments, expenses,
     * unified summaries, agreements, receipts, trust funds, awarded fees and time entries.
     */
    @Override public void updateFeeItem(FeeItem feeItem) throws SQLException { financialDAO.updateFeeItem(feeItem); }
    @Override public void deleteFeeItem(int itemId) throws SQLException { financialDAO.deleteFeeItem(itemId); }
    @Override public FeeItem getFeeItemById(int itemId) throws SQLException { return financialDAO.getFeeItemById(itemId); }
    @Override public List<FeeItem> getFeeItemsByClientId(int clientId) throws SQLException { return financialDAO.getFeeItemsByClientId(clientId); }
    /**
     * This one-argument overload uses financialDAO. The overload with a Connection, further up,
     * uses clientDAO, so the same name can reach two different totals.
     */
    @Override public double getTotalFeesForClient(int clientId) throws SQLException { return financialDAO.getTotalFeesForClient(clientId); }
    @Override public void addLawsuitFeeItem(LawsuitFeeItem feeItem) throws SQLException { financialDAO.addLawsuitFeeItem(feeItem); }
    @Override public void updateLawsuitFeeItem(LawsuitFeeItem feeItem) throws SQLException { financialDAO.updateLawsuitFeeItem(feeItem); }
    @Override public void deleteLawsuitFeeItem(int itemId) throws SQLException { financialDAO.deleteLawsuitFeeItem(itemId); }
    @Override public LawsuitFeeItem getLawsuitFeeItemById(int itemId) throws SQLException { return financialDAO.getLawsuitFeeItemById(itemId); }
    @Override public List<LawsuitFeeItem> getLawsuitFeeItemsByLawsuitId(int lawsuitId) throws SQLException { return financialDAO.getLawsuitFeeItemsByLawsuitId(lawsuitId); }
    @Override public List<LawsuitFeeItem> getLawsuitFeeItemsByClientId(int clientId) throws SQLException { return financialDAO.getLawsuitFeeItemsByClientId(clientId); }
    /**
     * The total, paid and remaining amounts for a lawsuit are three separate calls, each returning
     * a double from financialDAO. This class does not work out remaining as total minus paid, so
     * any link between the three is kept by the financial DAO.
     */
    @Override public double getTotalFeesForLawsuit(int lawsuitId) throws SQLException { return financialDAO.getTotalFeesForLawsuit(lawsuitId); }
    @Override public double getPaidFeesForLawsuit(int lawsuitId) throws SQLException { return financialDAO.getPaidFeesForLawsuit(lawsuitId); }
    @Override public double getRemainingFeesForLawsuit(int lawsuitId) throws SQLException { return financialDAO.getRemainingFeesForLawsuit(lawsuitId); }
    /**
     * The lawsuit fee item search takes offset and length, and its two counts split into an
     * unfiltered total and a count for one search term.
     */
    @Override public List<LawsuitFeeItem> searchLawsuitFeeItems(String searchTerm, int offset, int length) throws SQLException { return financialDAO.searchLawsuitFeeItems(searchTerm, offset, length); }
    @Override public int getTotalLawsuitFeeItemsCount() throws SQLException { return financialDAO.getTotalLawsuitFeeItemsCount(); }
    @Override public int getFilteredLawsuitFeeItemsCount(String searchTerm) throws SQLException { return financialDAO.getFilteredLawsuitFeeItemsCount(searchTerm); }
    /**
     * This records a payment from a bare amount and description, while addLawsuitPayment below
     * takes a LawsuitPayment object and returns an int. The amount is not checked here, so zero or
     * negative values reach the financial DAO.
     */
    @Override public void recordLawsuitPayment(int lawsuitId, double amount, String description) throws SQLException { financialDAO.recordLawsuitPayment(lawsuitId, amount, description); }
    @Override public void addPayment(Payment payment) throws SQLException { financialDAO.addPayment(payment); }
    @Override public void deletePayment(int paymentId) throws SQLException { financialDAO.deletePayment(paymentId); }
    @Override public List<Payment> getPaymentsByClientId(int clientId) throws SQLException { return financialDAO.getPaymentsByClientId(clientId); }
    /**
     * Company fee items and company payments return an int from add and void from update and
     * delete. getTotalFeesForCompany and getTotalPaidForCompany are separate calls, each returning
     * a double.
     */
    @Override public int addCompanyFeeItem(CompanyFeeItem item) throws SQLException { return financialDAO.addCompanyFeeItem(item); }
    @Override public void updateCompanyFeeItem(CompanyFeeItem item) throws SQLException { financialDAO.updateCompanyFeeItem(item); }
    @Override public void deleteCompanyFeeItem(int itemId) throws SQLException { financialDAO.deleteCompanyFeeItem(itemId); }
    @Override public CompanyFeeItem getCompanyFeeItemById(int itemId) throws SQLException { return financialDAO.getCompanyFeeItemById(itemId); }
    @Override public List<CompanyFeeItem> getCompanyFeeItemsByCompanyId(int companyId) throws SQLException { return financialDAO.getCompanyFeeItemsByCompanyId(companyId); }
    @Override public double getTotalFeesForCompany(int companyId) throws SQLException { return financialDAO.getTotalFeesForCompany(companyId); }
    @Override public int addCompanyPayment(CompanyPayment payment) throws SQLException { return financialDAO.addCompanyPayment(payment); }
    @Override public void updateCompanyPayment(CompanyPayment payment) throws SQLException { financialDAO.updateCompanyPayment(payment); }
    @Override public void deleteCompanyPayment(int paymentId) throws SQLException { financialDAO.deleteCompanyPayment(paymentId); }
    @Override public List<CompanyPayment> getCompanyPaymentsByCompanyId(int companyId) throws SQLException { return financialDAO.getCompanyPaymentsByCompanyId(companyId); }
    @Override public double getTotalPaidForCompany(int companyId) throws SQLException { return financialDAO.getTotalPaidForCompany(companyId); }
    /**
     * Lawsuit payments return an int on add. getTotalPaidForLawsuit is a separate call from
     * getPaidFeesForLawsuit above, and both are answered by financialDAO.
     */
    @Override public int addLawsuitPayment(LawsuitPayment payment) throws SQLException { return financialDAO.addLawsuitPayment(payment); }
    @Override public void updateLawsuitPayment(LawsuitPayment payment) throws SQLException { financialDAO.updateLawsuitPayment(payment); }
    @Override public void deleteLawsuitPayment(int paymentId) throws SQLException { financialDAO.deleteLawsuitPayment(paymentId); }
    @Override public List<LawsuitPayment> getLawsuitPaymentsByLawsuitId(int lawsuitId) throws SQLException { return financialDAO.getLawsuitPaymentsByLawsuitId(lawsuitId); }
    @Override public double getTotalPaidForLawsuit(int lawsuitId) throws SQLException { return financialDAO.getTotalPaidForLawsuit(lawsuitId); }
    @Override public int addExpense(Expense expense) throws SQLException { return financialDAO.addExpense(expense); }
    @Override public void updateExpense(Expense expense) throws SQLException { financialDAO.updateExpense(expense); }
    /**
     * Deleting an expense takes its id together with an Expense.ExpenseType, and both are
     * forwarded. The same id with a different type is therefore a different request to the
     * financial DAO.
     */
    @Override public void deleteExpense(int expenseId, Expense.ExpenseType type) throws SQLException { financialDAO.deleteExpense(expenseId, type); }
    @Override public List<Expense> getExpensesByLawsuitId(int lawsuitId) throws SQLException { return financialDAO.getExpensesByLawsuitId(lawsuitId); }
    @Override public List<Expense> getExpensesByCompanyId(int companyId) throws SQLException { return financialDAO.getExpensesByCompanyId(companyId); }
    @Override public double getTotalExpensesForLawsuit(int lawsuitId) throws SQLException { return financialDAO.getTotalExpensesForLawsuit(lawsuitId); }
    @Override public double getTotalExpensesForCompany(int companyId) throws SQLException { return financialDAO.getTotalExpensesForCompany(companyId); }
    /**
     * The unified summary search and its count take the same three filter strings in the same
     * order. This lets a caller pair a page with its total by passing identical filters.
     */
    @Override public List<UnifiedFeeSummary> getUnifiedFeeSummaries(int offset, int limit) throws SQLException { return financialDAO.getUnifiedFeeSummaries(offset, limit); }
    @Override public List<UnifiedFeeSummary> searchUnifiedFeeSummaries(String searchText, String recordType, String paymentStatus, int offset, int limit) throws SQLException { return financialDAO.searchUnifiedFeeSummaries(searchText, recordType, paymentStatus, offset, limit); }
    @Override public int getUnifiedFeeSummaryCount(String searchText, String recordType, String paymentStatus) throws SQLException { return financialDAO.getUnifiedFeeSummaryCount(searchText, recordType, paymentStatus); }
    /**
     * The boolean is forwarded with the record id and tells the financial DAO how to read that id.
     * Nothing here checks that the id matches the flag.
     */
    @Override public List<AccountTransaction> getAccountTransactions(int recordId, boolean isLawsuit) throws SQLException { return financialDAO.getAccountTransactions(recordId, isLawsuit); }

    /**
     * Saving an agreement returns an int from the financial DAO. Agreements can then be read back
     * by that id, by lawsuit or by company through the three lookups that follow.
     */
    @Override
    public int saveFeeAgreement(FeeAgreement agreement) throws SQLException {
        return financialDAO.saveFeeAgreement(agreement);
    }

    @Override
    public FeeAgreement getFeeAgreementById(int agreementId) throws SQLException {
        return financialDAO.getFeeAgreementById(agreementId);
    }

    @Override
    public List<FeeAgreement> getFeeAgreementsByLawsuitId(int lawsuitId) throws SQLException {
        return financialDAO.getFeeAgreementsByLawsuitId(lawsuitId);
    }

    @Override
    public List<FeeAgreement> getFeeAgreementsByCompanyId(int companyId) throws SQLException {
        return financialDAO.getFeeAgreementsByCompanyId(companyId);
    }

    /**
     * The financial state for a lawsuit is saved from a state object and read back by lawsuit id
     * alone. Whether a second save replaces or adds a row is decided by the financial DAO.
     */
    @Override
    public void saveLawsuitFinancialState(LawsuitFinancialState state) throws SQLException {
        financialDAO.saveLawsuitFinancialState(state);
    }

    @Override
    public LawsuitFinancialState getLawsuitFinancialState(int lawsuitId) throws SQLException {
        return financialDAO.getLawsuitFinancialState(lawsuitId);
    }

    /**
     * Collection receipts support only add, which returns an int, and listing by lawsuit. This
     * class exposes no update or delete for them.
     */
    @Override
    public int addCollectionReceipt(CollectionReceipt receipt) throws SQLException {
        return financialDAO.addCollectionReceipt(receipt);
    }

    @Override
    public List<CollectionReceipt> getCollectionReceiptsByLawsuitId(int lawsuitId) throws SQLException {
        return financialDAO.getCollectionReceiptsByLawsuitId(lawsuitId);
    }

    /**
     * A trust fund can be added, updated and looked up by lawsuit id or by company id. Each lookup
     * returns a single ExpenseTrustFund object from the financial DAO.
     */
    @Override
    public int addExpenseTrustFund(ExpenseTrustFund fund) throws SQLException {
        return financialDAO.addExpenseTrustFund(fund);
    }

    @Override
    public void updateExpenseTrustFund(ExpenseTrustFund fund) throws SQLException {
        financialDAO.updateExpenseTrustFund(fund);
    }

    @Override
    public ExpenseTrustFund getExpenseTrustFundByLawsuitId(int lawsuitId) throws SQLException {
        return financialDAO.getExpenseTrustFundByLawsuitId(lawsuitId);
    }

    @Override
    public ExpenseTrustFund getExpenseTrustFundByCompanyId(int companyId) throws SQLException {
        return financialDAO.getExpenseTrustFundByCompanyId(companyId);
    }

    /**
     * The balance is requested by fund id, not by lawsuit or company. A caller holding a lawsuit
     * id first needs the fund from getExpenseTrustFundByLawsuitId.
     */
    @Override
    public double getTrustFundBalance(int fundId) throws SQLException {
        return financialDAO.getTrustFundBalance(fundId);
    }

    /**
     * Trust transactions can only be added here, and the call returns an int. Reading the effect
     * of a transaction goes through getTrustFundBalance.
     */
    @Override
    public int addExpenseTrustTransaction(ExpenseTrustTransaction transaction) throws SQLException {
        return financialDAO.addExpenseTrustTransaction(transaction);
    }

    /**
     * Awarded fees have add, update and list-by-lawsuit. There is no delete or single lookup in
     * this class.
     */
    @Override
    public int addAwardedFee(AwardedFee awardedFee) throws SQLException {
        return financialDAO.addAwardedFee(awardedFee);
    }

    @Override
    public void updateAwardedFee(AwardedFee awardedFee) throws SQLException {
        financialDAO.updateAwardedFee(awardedFee);
    }

    @Override
    public List<AwardedFee> getAwardedFeesByLawsuitId(int lawsuitId) throws SQLException {
        return financialDAO.getAwardedFeesByLawsuitId(lawsuitId);
    }

    /**
     * Time entries are added one at a time and listed by agreement id, not by lawsuit. This ties
     * them to records created through saveFeeAgreement.
     */
    @Override
    public int addTimeEntry(TimeEntry entry) throws SQLException {
        return financialDAO.addTimeEntry(entry);
    }

    @Override
    public List<TimeEntry> getTimeEntriesByAgreementId(int agreementId) throws SQLException {
        return financialDAO.getTimeEntriesByAgreementId(agreementId);
    }

    // Delegation methods for TaskDAO
    @Override public int addAdministrativeTask(AdministrativeTask task) throws SQLException { return taskDAO.addAdministrativeTask(task); }
    /**
     * The task methods forward to taskDAO and cover administrative tasks, their attachments and
     * task categories. Add returns an int for tasks but returns nothing for attachments and
     * categories.
     */
    @Override public void updateAdministrativeTask(AdministrativeTask task) throws SQLException { taskDAO.updateAdministrativeTask(task); }
    @Override public void deleteAdministrativeTask(int id) throws SQLException { taskDAO.deleteAdministrativeTask(id); }
    @Override public AdministrativeTask getAdministrativeTaskById(int id) throws SQLException { return taskDAO.getAdministrativeTaskById(id); }
    @Override public List<AdministrativeTask> getAdministrativeTasksByClientId(int clientId) throws SQLException { return taskDAO.getAdministrativeTasksByClientId(clientId); }
    @Override public List<AdministrativeTask> getAdministrativeTasksByLawsuitId(int lawsuitId) throws SQLException { return taskDAO.getAdministrativeTasksByLawsuitId(lawsuitId); }
    @Override public List<AdministrativeTask> getAllAdministrativeTasks() throws SQLException { return taskDAO.getAllAdministrativeTasks(); }
    /**
     * The period lookup passes both LocalDate values unchanged. The task DAO decides whether the
     * ends count and what happens with null or reversed dates.
     */
    @Override public List<AdministrativeTask> getAdministrativeTasksInPeriod(LocalDate startDate, LocalDate endDate) throws SQLException { return taskDAO.getAdministrativeTasksInPeriod(startDate, endDate); }
    /**
     * Status and priority arrive as free strings and go to taskDAO unchecked. Values the DAO does
     * not recognise are handled there, not here.
     */
    @Override public List<AdministrativeTask> getTasksByStatus(String status) throws SQLException { return taskDAO.getTasksByStatus(status); }
    @Override public List<AdministrativeTask> getTasksByPriority(String priority) throws SQLException { return taskDAO.getTasksByPriority(priority); }
    /**
     * Overdue, due today and due this week are worked out in the task DAO. This class reads no
     * clock.
     */
    @Override public List<AdministrativeTask> getOverdueTasks() throws SQLException { return taskDAO.getOverdueTasks(); }
    @Override public List<AdministrativeTask> getTasksDueToday() throws SQLException { return taskDAO.getTasksDueToday(); }
    @Override public List<AdministrativeTask> getTasksDueThisWeek() throws SQLException { return taskDAO.getTasksDueThisWeek(); }
    @Override public int getTotalTaskCount() throws SQLException { return taskDAO.getTotalTaskCount(); }
    @Override public List<AdministrativeTask> getTasksPage(int offset, int length) throws SQLException { return taskDAO.getTasksPage(offset, length); }
    @Override public List<AdministrativeTask> searchTasks(String searchText, int offset, int length) throws SQLException { return taskDAO.searchTasks(searchText, offset, length); }
    /**
     * Like sessions, the filtered task count takes a filter type before the search term.
     */
    @Override public int getFilteredTaskCount(String filterType, String searchTerm) throws SQLException { return taskDAO.getFilteredTaskCount(filterType, searchTerm); }
    /**
     * Task attachments can be deleted one by one with deleteTaskAttachment, or all at once for a
     * task with deleteTaskAttachmentsByTaskId. deleteAdministrativeTask does not call the bulk
     * delete here.
     */
    @Override public void addTaskAttachment(TaskAttachment attachment) throws SQLException { taskDAO.addTaskAttachment(attachment); }
    @Override public void deleteTaskAttachment(int id) throws SQLException { taskDAO.deleteTaskAttachment(id); }
    @Override public List<TaskAttachment> getTaskAttachments(int taskId) throws SQLException { return taskDAO.getTaskAttachments(taskId); }
    @Override public void deleteTaskAttachmentsByTaskId(int taskId) throws SQLException { taskDAO.deleteTaskAttachmentsByTaskId(taskId); }
    /**
     * Categories can be fetched by id or by name. The name lookup passes the string exactly as
     * given, so any trimming or case matching happens in taskDAO.
     */
    @Override public void addTaskCategory(TaskCategory category) throws SQLException { taskDAO.addTaskCategory(category); }
    @Override public void updateTaskCategory(TaskCategory category) throws SQLException { taskDAO.updateTaskCategory(category); }
    @Override public void deleteTaskCategory(int id) throws SQLException { taskDAO.deleteTaskCategory(id); }
    @Override public TaskCategory getTaskCategoryById(int id) throws SQLException { return taskDAO.getTaskCategoryById(id); }
    @Override public List<TaskCategory> getAllTaskCategories() throws SQLException { return taskDAO.getAllTaskCategories(); }
    @Override public TaskCategory getTaskCategoryByName(String name) throws SQLException { return taskDAO.getTaskCategoryByName(name); }

    // Delegation methods for CompanyDAO
    @Override public int addCompany(Company company) throws SQLException { return companyDAO.addCompany(company); }
    /**
     * Companies and their partners share companyDAO. deleteCompany does not remove partners
     * through this class.
     */
    @Override public void updateCompany(Company company) throws SQLException { companyDAO.updateCompany(company); }
    @Override public void deleteCompany(int id) throws SQLException { companyDAO.deleteCompany(id); }
    @Override public Company getCompanyById(int id) throws SQLException { return companyDAO.getCompanyById(id); }
    @Override public List<Company> getCompaniesByClientId(int clientId) throws SQLException { return companyDAO.getCompaniesByClientId(clientId); }
    @Override public List<Company> getCompaniesByType(String type) throws SQLException { return companyDAO.getCompaniesByType(type); }
    @Override public List<Company> getAllCompanies() throws SQLException { return companyDAO.getAllCompanies(); }
    /**
     * The day count goes to companyDAO unchanged, so zero or negative windows are interpreted
     * there.
     */
    @Override public List<Company> getExpiringCompanies(int daysBeforeExpiry) throws SQLException { return companyDAO.getExpiringCompanies(daysBeforeExpiry); }
    /**
     * Partners are added with an int return and listed by company id. Each partner call is
     * independent of the company calls above.
     */
    @Override public int addPartner(Partner partner) throws SQLException { return companyDAO.addPartner(partner); }
    @Override public void updatePartner(Partner partner) throws SQLException { companyDAO.updatePartner(partner); }
    @Override public void deletePartner(int id) throws SQLException { companyDAO.deletePartner(id); }
    @Override public Partner getPartnerById(int id) throws SQLException { return companyDAO.getPartnerById(id); }
    @Override public List<Partner> getPartnersByCompanyId(int companyId) throws SQLException { return companyDAO.getPartnersByCompanyId(companyId); }

    // Delegation methods for LitigationStageDAO
    @Override public int addLitigationStage(LitigationStage stage) throws java.sql.SQLException { return litigationStageDAO.addLitigationStage(stage); }
    /**
     * The stage methods forward to litigationStageDAO and throw java.sql.SQLException, written out
     * in full. It is the same exception type as in the rest of the class.
     */
    @Override public void updateLitigationStage(LitigationStage stage) throws java.sql.SQLException { litigationStageDAO.updateLitigationStage(stage); }
    @Override public void deleteLitigationStage(int id) throws java.sql.SQLException { litigationStageDAO.deleteLitigationStage(id); }
    /**
     * Hard delete and soft delete are separate calls to the stage DAO. This class picks neither
     * for the caller.
     */
    @Override public void softDeleteLitigationStage(int id) throws java.sql.SQLException { litigationStageDAO.softDeleteLitigationStage(id); }
    @Override public LitigationStage getLitigationStageById(int id) throws java.sql.SQLException { return litigationStageDAO.getLitigationStageById(id); }
    @Override public List<LitigationStage> getLitigationStagesByLawsuitId(int lawsuitId) throws java.sql.SQLException { return litigationStageDAO.getLitigationStagesByLawsuitId(lawsuitId); }
    /**
     * The active stage is returned as a single object per lawsuit. How one is chosen when several
     * stages exist is left to the stage DAO.
     */
    @Override public LitigationStage getActiveLitigationStage(int lawsuitId) throws java.sql.SQLException { return litigationStageDAO.getActiveLitigationStage(lawsuitId); }
    /**
     * Sessions, tasks and judgments for a stage are read through the stage DAO, not through
     * sessionDAO, taskDAO or judgmentDAO. A change to these per-stage queries belongs in
     * litigationStageDAO.
     */
    @Override public List<JudicialSession> getSessionsByStageId(int stageId) throws java.sql.SQLException { return litigationStageDAO.getSessionsByStageId(stageId); }
    @Override public List<AdministrativeTask> getAdministrativeTasksByStageId(int stageId) throws java.sql.SQLException { return litigationStageDAO.getAdministrativeTasksByStageId(stageId); }
    @Override public List<Judgment> getJudgmentsByStageId(int stageId) throws java.sql.SQLException { return litigationStageDAO.getJudgmentsByStageId(stageId); }
    /**
     * The batch forms take a list of stage ids and return a map from Integer to lists. The list
     * reaches the stage DAO unchanged, including when it is empty or null.
     */
    @Override public java.util.Map<Integer, List<JudicialSession>> getSessionsByStageIds(List<Integer> stageIds) throws java.sql.SQLException { return litigationStageDAO.getSessionsByStageIds(stageIds); }
    @Override public java.util.Map<Integer, List<Judgment>> getJudgmentsByStageIds(List<Integer> stageIds) throws java.sql.SQLException { return litigationStageDAO.getJudgmentsByStageIds(stageIds); }
    @Override public java.util.Map<Integer, List<Expert>> getExpertsByStageIds(List<Integer> stageIds) throws java.sql.SQLException { return litigationStageDAO.getExpertsByStageIds(stageIds); }
    @Override public java.util.Map<Integer, List<AdministrativeTask>> getAdministrativeTasksByStageIds(List<Integer> stageIds) throws java.sql.SQLException { return litigationStageDAO.getAdministrativeTasksByStageIds(stageIds); }
    @Override public java.util.Map<Integer, List<ProsecutionInvestigation>> getProsecutionInvestigationsByStageIds(List<Integer> stageIds) throws java.sql.SQLException { return litigationStageDAO.getProsecutionInvestigationsByStageIds(stageIds); }
    /**
     * Experts, police reports, prosecution investigations and execution procedures also have
     * per-stage reads in the stage DAO. These sit beside the per-case reads in miscellaneousDAO
     * further down.
     */
    @Override public List<Expert> getExpertsByStageId(int stageId) throws java.sql.SQLException { return litigationStageDAO.getExpertsByStageId(stageId); }
    @Override public List<PoliceReport> getPoliceReportsByStageId(int stageId) throws java.sql.SQLException { return litigationStageDAO.getPoliceReportsByStageId(stageId); }
    @Override public List<ProsecutionInvestigation> getProsecutionInvestigationsByStageId(int stageId) throws java.sql.SQLException { return litigationStageDAO.getProsecutionInvestigationsByStageId(stageId); }
    @Override public List<ExecutionProcedure> getExecutionProceduresByStageId(int stageId) throws java.sql.SQLException { return litigationStageDAO.getExecutionProceduresByStageId(stageId); }
    /**
     * Opposing counsel for a stage comes back as a single object, not a list, from the stage DAO.
     */
    @Override public OpposingCounsel getOpposingCounselByStageId(int stageId) throws java.sql.SQLException { return litigationStageDAO.getOpposingCounselByStageId(stageId); }
    /**
     * Fee items, payments and expenses for a stage are also read through the stage DAO rather than
     * financialDAO. The per-lawsuit versions stay with financialDAO.
     */
    @Override public List<LawsuitFeeItem> getLawsuitFeeItemsByStageId(int stageId) throws java.sql.SQLException { return litigationStageDAO.getLawsuitFeeItemsByStageId(stageId); }
    @Override public List<LawsuitPayment> getLawsuitPaymentsByStageId(int stageId) throws java.sql.SQLException { return litigationStageDAO.getLawsuitPaymentsByStageId(stageId); }
    @Override public List<Expense> getExpensesByStageId(int stageId) throws java.sql.SQLException { return litigationStageDAO.getExpensesByStageId(stageId); }

    // Delegation methods for JudgmentDAO
    @Override public int addJudgment(Judgment judgment) throws SQLException { return judgmentDAO.addJudgment(judgment); }
    /**
     * The judgment methods forward to judgmentDAO. Add returns an int, while update and delete
     * return nothing.
     */
    @Override public void updateJudgment(Judgment judgment) throws SQLException { judgmentDAO.updateJudgment(judgment); }
    @Override public void deleteJudgment(int id) throws SQLException { judgmentDAO.deleteJudgment(id); }
    @Override public Judgment getJudgmentById(int id) throws SQLException { return judgmentDAO.getJudgmentById(id); }
    @Override public List<Judgment> getJudgmentsByLawsuitId(int lawsuitId) throws SQLException { return judgmentDAO.getJudgmentsByLawsuitId(lawsuitId); }
    @Override public List<Judgment> getAllJudgments() throws SQLException { return judgmentDAO.getAllJudgments(); }
    @Override public int getTotalJudgmentCount() throws SQLException { return judgmentDAO.getTotalJudgmentCount(); }
    /**
     * Plain paging and text search for judgments take offset and length last. getJudgmentsFiltered
     * instead puts offset and limit first.
     */
    @Override public List<Judgment> getJudgmentsPage(int offset, int length) throws SQLException { return judgmentDAO.getJudgmentsPage(offset, length); }
    @Override public List<Judgment> searchJudgments(String searchText, int offset, int length) throws SQLException { return judgmentDAO.searchJudgments(searchText, offset, length); }
    /**
     * The count takes the same type, stage, authority, term and date filters as
     * getJudgmentsFiltered below, while searchJudgments takes only text.
     */
    @Override public int getFilteredJudgmentCount(String filterType, String stage, String authority, String searchTerm, Map<String, Object> advancedFilters) throws SQLException { return judgmentDAO.getFilteredJudgmentCount(filterType, stage, authority, searchTerm, advancedFilters); }
    /**
     * Offset and limit come first here, followed by type, stage, authority and search text, which
     * are the four strings the count takes in the same order. The advancedFilters map reaches
     * judgmentDAO as the same object, since this method makes no copy.
     */
    @Override public List<Judgment> getJudgmentsFiltered(int offset, int limit, String judgmentType, String judgmentStage, String judgmentAuthority, String searchText, Map<String, Object> advancedFilters) throws SQLException {
        return judgmentDAO.getJudgmentsFiltered(offset, limit, judgmentType, judgmentStage, judgmentAuthority, searchText, advancedFilters);
    }

    // Delegation methods for MiscellaneousDAO
    @Override public int addExpert(Expert expert) throws SQLException { return miscellaneousDAO.addExpert(expert); }
    /**
     * The miscellaneous group covers experts, police reports, prosecution investigations,
     * execution procedures, powers of attorney and opposing counsel. All of them go through the
     * one miscellaneousDAO field.
     */
    @Override public void updateExpert(Expert expert) throws SQLException { miscellaneousDAO.updateExpert(expert); }
    @Override public void deleteExpert(int id) throws SQLException { miscellaneousDAO.deleteExpert(id); }
    @Override public Expert getExpertById(int id) throws SQLException { return miscellaneousDAO.getExpertById(id); }
    /**
     * Experts, police reports and prosecution investigations are listed by a caseId parameter.
     * Execution procedures, powers of attorney and opposing counsel take lawsuitId instead. The
     * int is forwarded the same way in every case.
     */
    @Override public List<Expert> getExpertsByCaseId(int caseId) throws SQLException { return miscellaneousDAO.getExpertsByCaseId(caseId); }
    @Override public List<Expert> getAllExperts() throws SQLException { return miscellaneousDAO.getAllExperts(); }
    @Override public int addPoliceReport(PoliceReport report) throws SQLException { return miscellaneousDAO.addPoliceReport(report); }
    @Override public void updatePoliceReport(PoliceReport report) throws SQLException { miscellaneousDAO.updatePoliceReport(report); }
    @Override public void deletePoliceReport(int id) throws SQLException { miscellaneousDAO.deletePoliceReport(id); }
    @Override public PoliceReport getPoliceReportById(int id) throws SQLException { return miscellaneousDAO.getPoliceReportById(id); }
    @Override public List<PoliceReport> getPoliceReportsByCaseId(int caseId) throws SQLException { return miscellaneousDAO.getPoliceReportsByCaseId(caseId); }
    @Override public List<PoliceReport> getAllPoliceReports() throws SQLException { return miscellaneousDAO.getAllPoliceReports(); }
    @Override public int addProsecutionInvestigation(ProsecutionInvestigation investigation) throws SQLException { return miscellaneousDAO.addProsecutionInvestigation(investigation); }
    @Override public void updateProsecutionInvestigation(ProsecutionInvestigation investigation) throws SQLException { miscellaneousDAO.updateProsecutionInvestigation(investigation); }
    @Override public void deleteProsecutionInvestigation(int id) throws SQLException { miscellaneousDAO.deleteProsecutionInvestigation(id); }
    @Override public ProsecutionInvestigation getProsecutionInvestigationById(int id) throws SQLException { return miscellaneousDAO.getProsecutionInvestigationById(id); }
    @Override public List<ProsecutionInvestigation> getProsecutionInvestigationsByCaseId(int caseId) throws SQLException { return miscellaneousDAO.getProsecutionInvestigationsByCaseId(caseId); }
    @Override public List<ProsecutionInvestigation> getAllProsecutionInvestigations() throws SQLException { return miscellaneousDAO.getAllProsecutionInvestigations(); }
    /**
     * Both period lookups pass their dates unchanged to miscellaneousDAO, which decides whether
     * the ends count.
     */
    @Override public List<ProsecutionInvestigation> getProsecutionInvestigationsInPeriod(LocalDate startDate, LocalDate endDate) throws SQLException { return miscellaneousDAO.getProsecutionInvestigationsInPeriod(startDate, endDate); }
    @Override public List<ExecutionProcedure> getExecutionProceduresInPeriod(LocalDate startDate, LocalDate endDate) throws SQLException { return miscellaneousDAO.getExecutionProceduresInPeriod(startDate, endDate); }
    /**
     * Execution procedures are managed here, while linking them to an execution file is done
     * through executionFileDAO further down. The two paths go to different objects.
     */
    @Override public int addExecutionProcedure(ExecutionProcedure procedure) throws SQLException { return miscellaneousDAO.addExecutionProcedure(procedure); }
    @Override public void updateExecutionProcedure(ExecutionProcedure procedure) throws SQLException { miscellaneousDAO.updateExecutionProcedure(procedure); }
    @Override public void deleteExecutionProcedure(int id) throws SQLException { miscellaneousDAO.deleteExecutionProcedure(id); }
    @Override public ExecutionProcedure getExecutionProcedureById(int id) throws SQLException { return miscellaneousDAO.getExecutionProcedureById(id); }
    @Override public List<ExecutionProcedure> getExecutionProceduresByLawsuitId(int lawsuitId) throws SQLException { return miscellaneousDAO.getExecutionProceduresByLawsuitId(lawsuitId); }
    @Override public List<ExecutionProcedure> getAllExecutionProcedures() throws SQLException { return miscellaneousDAO.getAllExecutionProcedures(); }
    /**
     * getPowerOfAttorneyByLawsuitId returns one object, while getLawsuitsByPoaId on lawsuitDAO
     * returns a list. This gives one lookup in each direction from two different DAOs.
     */
    @Override public int addPowerOfAttorney(PowerOfAttorney poa) throws SQLException { return miscellaneousDAO.addPowerOfAttorney(poa); }
    @Override public void updatePowerOfAttorney(PowerOfAttorney poa) throws SQLException { miscellaneousDAO.updatePowerOfAttorney(poa); }
    @Override public void deletePowerOfAttorney(int id) throws SQLException { miscellaneousDAO.deletePowerOfAttorney(id); }
    @Override public PowerOfAttorney getPowerOfAttorneyById(int id) throws SQLException { return miscellaneousDAO.getPowerOfAttorneyById(id); }
    @Override public PowerOfAttorney getPowerOfAttorneyByLawsuitId(int lawsuitId) throws SQLException { return miscellaneousDAO.getPowerOfAttorneyByLawsuitId(lawsuitId); }
    @Override public List<PowerOfAttorney> getPowerOfAttorneysByClientId(int clientId) throws SQLException { return miscellaneousDAO.getPowerOfAttorneysByClientId(clientId); }
    @Override public List<PowerOfAttorney> getAllPowerOfAttorneys() throws SQLException { return miscellaneousDAO.getAllPowerOfAttorneys(); }
    /**
     * The number is checked as passed, with no trimming here.
     */
    @Override public boolean checkPoaNumberExists(String poaNumber) throws SQLException { return miscellaneousDAO.checkPoaNumberExists(poaNumber); }
    /**
     * Opposing counsel has add, update and save as three separate calls. By lawsuit it returns one
     * object, while by client and for all it returns a list.
     */
    @Override public void addOpposingCounsel(OpposingCounsel counsel) throws SQLException { miscellaneousDAO.addOpposingCounsel(counsel); }
    @Override public void updateOpposingCounsel(OpposingCounsel counsel) throws SQLException { miscellaneousDAO.updateOpposingCounsel(counsel); }
    @Override public void saveOpposingCounsel(OpposingCounsel counsel) throws SQLException { miscellaneousDAO.saveOpposingCounsel(counsel); }
    @Override public OpposingCounsel getOpposingCounselById(int id) throws SQLException { return miscellaneousDAO.getOpposingCounselById(id); }
    @Override public OpposingCounsel getOpposingCounselByLawsuitId(int lawsuitId) throws SQLException { return miscellaneousDAO.getOpposingCounselByLawsuitId(lawsuitId); }
    @Override public List<OpposingCounsel> getOpposingCounselByClientId(int clientId) throws SQLException { return miscellaneousDAO.getOpposingCounselByClientId(clientId); }
    @Override public List<OpposingCounsel> getAllOpposingCounsel() throws SQLException { return miscellaneousDAO.getAllOpposingCounsel(); }
    /**
     * Looking up by counsel name returns only lawsuit ids. A caller wanting full lawsuits fetches
     * them one by one with getLawsuitById or another lawsuit method.
     */
    @Override public java.util.List<Integer> getLawsuitIdsByCounselName(String name) throws SQLException { return miscellaneousDAO.getLawsuitIdsByCounselName(name); }
    @Override public void deleteOpposingCounsel(int id) throws SQLException { miscellaneousDAO.deleteOpposingCounsel(id); }

    // Delegation methods for AttachmentDAO
    @Override public int addAttachment(Attachment attachment) throws SQLException { return attachmentDAO.addAttachment(attachment); }
    /**
     * The attachment methods forward to attachmentDAO. Add returns an int.
     */
    @Override public void updateAttachment(Attachment attachment) throws SQLException { attachmentDAO.updateAttachment(attachment); }
    @Override public void deleteAttachment(int id) throws SQLException { attachmentDAO.deleteAttachment(id); }
    @Override public Attachment getAttachmentById(int id) throws SQLException { return attachmentDAO.getAttachmentById(id); }
    /**
     * The entity type string and entity id travel together. The attachment DAO decides which type
     * strings match.
     */
    @Override public List<Attachment> getAttachmentsByEntity(String entityType, int entityId) throws SQLException { return attachmentDAO.getAttachmentsByEntity(entityType, entityId); }
    @Override public List<Attachment> getAttachmentsByLawsuitId(int lawsuitId) throws SQLException { return attachmentDAO.getAttachmentsByLawsuitId(lawsuitId); }
    /**
     * Attachments can also be listed by lawsuit or by stage directly, without naming an entity
     * type.
     */
    @Override public List<Attachment> getAttachmentsByStageId(int stageId) throws SQLException { return attachmentDAO.getAttachmentsByStageId(stageId); }
    @Override public List<Attachment> getAllAttachments() throws SQLException { return attachmentDAO.getAllAttachments(); }

    // Delegation methods for LawyerDAO
    @Override public int addLawyer(Lawyer lawyer) throws SQLException { return lawyerDAO.addLawyer(lawyer); }
    /**
     * The lawyer methods go to the object from LawyerDAOImpl.getInstance(), not to one built by
     * this facade. Any state that object keeps is shared on the same terms.
     */
    @Override public void updateLawyer(Lawyer lawyer) throws SQLException { lawyerDAO.updateLawyer(lawyer); }
    @Override public void deleteLawyer(int id) throws SQLException { lawyerDAO.deleteLawyer(id); }
    @Override public Lawyer getLawyerById(int id) throws SQLException { return lawyerDAO.getLawyerById(id); }
    /**
     * The username lookup and usernameExists both pass the string unchanged. Case and spacing
     * rules live in the lawyer DAO.
     */
    @Override public Lawyer getLawyerByUsername(String username) throws SQLException { return lawyerDAO.getLawyerByUsername(username); }
    @Override public List<Lawyer> getAllLawyers() throws SQLException { return lawyerDAO.getAllLawyers(); }
    @Override public List<Lawyer> getActiveLawyers() throws SQLException { return lawyerDAO.getActiveLawyers(); }
    @Override public List<Lawyer> searchLawyers(String term) throws SQLException { return lawyerDAO.searchLawyers(term); }
    @Override public List<Lawyer> getLawyersPage(int offset, int length) throws SQLException { return lawyerDAO.getLawyersPage(offset, length); }
    @Override public int getLawyerCount() throws SQLException { return lawyerDAO.getLawyerCount(); }
    /**
     * The active case, total case and task counts are three separate queries, each taking the
     * lawyer id and returning an int.
     */
    @Override public int getLawyerActiveCasesCount(int lawyerId) throws SQLException { return lawyerDAO.getLawyerActiveCasesCount(lawyerId); }
    @Override public int getLawyerTotalCasesCount(int lawyerId) throws SQLException { return lawyerDAO.getLawyerTotalCasesCount(lawyerId); }
    @Override public int getLawyerTasksCount(int lawyerId) throws SQLException { return lawyerDAO.getLawyerTasksCount(lawyerId); }
    /**
     * This is the only lawyer method that records something for the lawyer beyond add and update.
     * The login time it stores is chosen inside the lawyer DAO.
     */
    @Override public void updateLawyerLastLogin(int lawyerId) throws SQLException { lawyerDAO.updateLawyerLastLogin(lawyerId); }
    @Override public boolean usernameExists(String username) throws SQLException { return lawyerDAO.usernameExists(username); }

    // Delegation methods for ExecutionFileDAO
    @Override public int addExecutionFile(ExecutionFile file) throws SQLException { return executionFileDAO.addExecutionFile(file); }
    /**
     * The execution file methods forward to executionFileDAO. Add returns an int for files and
     * payments.
     */
    @Override public void updateExecutionFile(ExecutionFile file) throws SQLException { executionFileDAO.updateExecutionFile(file); }
    @Override public void deleteExecutionFile(int id) throws SQLException { executionFileDAO.deleteExecutionFile(id); }
    @Override public ExecutionFile getExecutionFileById(int id) throws SQLException { return executionFileDAO.getExecutionFileById(id); }
    @Override public List<ExecutionFile> getExecutionFilesByLawsuitId(int lawsuitId) throws SQLException { return executionFileDAO.getExecutionFilesByLawsuitId(lawsuitId); }
    @Override public List<ExecutionFile> getAllExecutionFiles() throws SQLException { return executionFileDAO.getAllExecutionFiles(); }
    /**
     * The status is passed as an ExecutionFileStatus value, not a string, so callers can only give
     * a constant of that type or null.
     */
    @Override public List<ExecutionFile> getExecutionFilesByStatus(ExecutionFileStatus status) throws SQLException { return executionFileDAO.getExecutionFilesByStatus(status); }
    @Override public int getExecutionFilesCount() throws SQLException { return executionFileDAO.getExecutionFilesCount(); }
    /**
     * Execution payments are added, listed by file id and deleted by payment id.
     * deleteExecutionFile does not remove them through this class.
     */
    @Override public int addExecutionPayment(ExecutionPayment payment) throws SQLException { return executionFileDAO.addExecutionPayment(payment); }
    @Override public List<ExecutionPayment> getExecutionPaymentsByFileId(int executionFileId) throws SQLException { return executionFileDAO.getExecutionPaymentsByFileId(executionFileId); }
    @Override public void deleteExecutionPayment(int paymentId) throws SQLException { executionFileDAO.deleteExecutionPayment(paymentId); }
    /**
     * Linking takes both the procedure id and the file id, while unlinking takes only the
     * procedure id. The execution file DAO works out which link to drop.
     */
    @Override public void linkProcedureToExecutionFile(int procedureId, int executionFileId) throws SQLException { executionFileDAO.linkProcedureToExecutionFile(procedureId, executionFileId); }
    @Override public void unlinkProcedureFromExecutionFile(int procedureId) throws SQLException { executionFileDAO.unlinkProcedureFromExecutionFile(procedureId); }

    // Delegation methods for LawsuitStatusHistoryDAO
    @Override public void addHistory(LawsuitStatusHistory history) throws SQLException { lawsuitStatusHistoryDAO.addHistory(history); }
    /**
     * Status history can be appended with addHistory and listed by lawsuit here, with no update or
     * delete. The order of the returned list is set by lawsuitStatusHistoryDAO.
     */
    @Override public List<LawsuitStatusHistory> getHistoryByLawsuitId(int lawsuitId) throws SQLException { return lawsuitStatusHistoryDAO.getHistoryByLawsuitId(lawsuitId); }
}
