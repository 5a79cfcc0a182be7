/*
 * Stores and reads judgment rows through JDBC. Each method opens its own connection from
 * DatabaseManager and closes it with try-with-resources, so no connection or statement is shared
 * between calls. Writes bind the model's fields by position and turn dates into their toString
 * text, while reads hand each row to EntityMapper.mapJudgment. The list queries join lawsuits and
 * clients to add a client_name column and sort by judgment date, newest first. The filtered count
 * and filtered page build the same WHERE clause from the same optional arguments, so a caller can
 * pair them to page through one filtered set; every SQLException is logged and rethrown unchanged.
 */
package com.example.demo.dao.impl;

import com.example.demo.dao.JudgmentDAO;
import com.example.demo.dao.mapper.EntityMapper;
import com.example.demo.model.Judgment;
import com.example.demo.utilities.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JudgmentDAO interface'inin implementasyonu.
 * Tüm veritabanı sorguları DatabaseManager üzerinden yapılır.
 */
public class JudgmentDAOImpl implements JudgmentDAO {

  private static final Logger logger = LoggerFactory.getLogger(JudgmentDAOImpl.class);

  // The date bounds of the advanced filters: the map key, then the clause it adds. Dates are stored
  // as ISO text, so comparing the text compares the dates. Both bounds are inclusive.
  private static final String[][] DATE_BOUNDS = {
      {"judgmentDateFrom", " AND j.judgment_date >= ?"}, {"judgmentDateTo", " AND j.judgment_date <= ?"},
      {"appealDeadlineFrom", " AND j.appeal_deadline >= ?"}, {"appealDeadlineTo", " AND j.appeal_deadline <= ?"}};

  @Override
  public int addJudgment(Judgment judgment) throws SQLException {
    // Fifteen placeholders, bound by position below; stage_id is last, so adding a column means
    // shifting every later index.
    String sql = "INSERT INTO judgments(lawsuit_id, case_number, case_year, authority_name, stage, type, judgment_date, reception_date, "
        +
        "appeal_duration, appeal_deadline, verdict_text, attachment_path, created_date, updated_date, stage_id) " +
        "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    // Stays -1 when no row was inserted or the driver returns no generated key, so callers can
    // test for a negative result.
    int generatedId = -1;

    // RETURN_GENERATED_KEYS is required for getGeneratedKeys below to return the new id.
    try (Connection conn = DatabaseManager.getConnection();
         PreparedStatement pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

      // One clock read feeds both created_date and updated_date, so a new row starts with the two
      // equal, in epoch milliseconds.
      long currentTime = System.currentTimeMillis();

      pstmt.setInt(1, judgment.getLawsuitId());
      pstmt.setString(2, judgment.getCaseNumber());
      pstmt.setString(3, judgment.getCaseYear());
      pstmt.setString(4, judgment.getAuthorityName());
      pstmt.setString(5, judgment.getStage());
      pstmt.setString(6, judgment.getType());
      // A null date is stored as SQL NULL rather than the text "null", so it drops out of the date
      // range filters instead of comparing as text.
      pstmt.setString(7, judgment.getJudgmentDate() != null ? judgment.getJudgmentDate().toString() : null);
      pstmt.setString(8, judgment.getReceptionDate() != null ? judgment.getReceptionDate().toString() : null);
      // setObject binds whatever the getter returns, including null, without the caller choosing a
      // JDBC type.
      pstmt.setObject(9, judgment.getAppealDuration());
      pstmt.setString(10, judgment.getAppealDeadline() != null ? judgment.getAppealDeadline().toString() : null);
      pstmt.setString(11, judgment.getVerdictText());
      pstmt.setString(12, judgment.getAttachmentPath());
      pstmt.setLong(13, currentTime);
      pstmt.setLong(14, currentTime);
      // A stage id of zero or below counts as unset and is written as NULL, so 0 never appears in
      // stage_id.
      if (judgment.getStageId() > 0) {
        pstmt.setInt(15, judgment.getStageId());
      } else {
        pstmt.setNull(15, java.sql.Types.INTEGER);
      }

      logger.debug("Executing addJudgment for lawsuit ID: {}", judgment.getLawsuitId());
      int affectedRows = pstmt.executeUpdate();

      if (affectedRows > 0) {
        try (ResultSet rs = pstmt.getGeneratedKeys()) {
          if (rs.next()) {
            generatedId = rs.getInt(1);
            // The new id is written back onto the caller's object, so after a successful call
            // judgment.getId() equals the returned value.
            judgment.setId(generatedId);
            logger.info("Judgment added with ID: {}", generatedId);
          }
        }
      }
    } catch (SQLException e) {
      logger.error("Error in addJudgment: {}", e.getMessage(), e);
      throw e;
    }
    return generatedId;
  }

  @Override
  public void updateJudgment(Judgment judgment) throws SQLException {
    // stage_id and created_date are not in the SET list, so an update keeps the values stored at
    // insert time.
    String sql = "UPDATE judgments SET lawsuit_id = ?, case_number = ?, case_year = ?, authority_name = ?, stage = ?, type = ?, "
        +
        "judgment_date = ?, reception_date = ?, appeal_duration = ?, appeal_deadline = ?, " +
        "verdict_text = ?, attachment_path = ?, updated_date = ? WHERE id = ?";

    try (Connection conn = DatabaseManager.getConnection();
         PreparedStatement pstmt = conn.prepareStatement(sql)) {

      pstmt.setInt(1, judgment.getLawsuitId());
      pstmt.setString(2, judgment.getCaseNumber());
      pstmt.setString(3, judgment.getCaseYear());
      pstmt.setString(4, judgment.getAuthorityName());
      pstmt.setString(5, judgment.getStage());
      pstmt.setString(6, judgment.getType());
      pstmt.setString(7, judgment.getJudgmentDate() != null ? judgment.getJudgmentDate().toString() : null);
      pstmt.setString(8, judgment.getReceptionDate() != null ? judgment.getReceptionDate().toString() : null);
      pstmt.setObject(9, judgment.getAppealDuration());
      pstmt.setString(10, judgment.getAppealDeadline() != null ? judgment.getAppealDeadline().toString() : null);
      pstmt.setString(11, judgment.getVerdictText());
      pstmt.setString(12, judgment.getAttachmentPath());
      pstmt.setLong(13, System.currentTimeMillis());
      // The row is chosen by the model's id; if no row has that id, zero rows change and the
      // method still returns normally.
      pstmt.setInt(14, judgment.getId());

      logger.info("Executing updateJudgment for ID: {}", judgment.getId());
      pstmt.executeUpdate();
    } catch (SQLException e) {
      logger.error("Error in updateJudgment: {}", e.getMessage(), e);
      throw e;
    }
  }

  @Override
  public void deleteJudgment(int id) throws SQLException {
    String sql = "DELETE FROM judgments WHERE id = ?";
    try (Connection conn = DatabaseManager.getConnection();
         PreparedStatement pstmt = conn.prepareStatement(sql)) {
      pstmt.setInt(1, id);
      logger.info("Executing deleteJudgment for ID: {}", id);
      // Deleting an id that does not exist changes nothing and raises no error.
      pstmt.executeUpdate();
    } catch (SQLException e) {
      logger.error("Error in deleteJudgment: {}", e.getMessage(), e);
      throw e;
    }
  }

  @Override
  public Judgment getJudgmentById(int id) throws SQLException {
    // No join here, so unlike the list queries this row has no client_name column.
    String sql = "SELECT * FROM judgments WHERE id = ?";
    try (Connection conn = DatabaseManager.getConnection()) {
      try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
        pstmt.setInt(1, id);
        try (ResultSet rs = pstmt.executeQuery()) {
          if (rs.next()) {
            return EntityMapper.mapJudgment(rs);
          }
        }
      }
    } catch (SQLException e) {
      logger.error("Error in getJudgmentById: {}", e.getMessage(), e);
      throw e;
    }
    // Null means no row has this id.
    return null;
  }

  @Override
  public List<Judgment> getJudgmentsByLawsuitId(int lawsuitId) throws SQLException {
    List<Judgment> judgments = new ArrayList<>();
    // LEFT JOINs keep judgments whose lawsuit or client row is missing; client_name is then NULL
    // for them.
    String sql = "SELECT j.*, c.name as client_name FROM judgments j " +
        "LEFT JOIN lawsuits l ON j.lawsuit_id = l.id " +
        "LEFT JOIN clients c ON l.client_id = c.id " +
        "WHERE j.lawsuit_id = ? ORDER BY j.judgment_date DESC";
    try (Connection conn = DatabaseManager.getConnection();
         PreparedStatement pstmt = conn.prepareStatement(sql)) {
      pstmt.setInt(1, lawsuitId);
      logger.debug("Executing getJudgmentsByLawsuitId for lawsuit ID: {}", lawsuitId);
      try (ResultSet rs = pstmt.executeQuery()) {
        while (rs.next()) {
          judgments.add(EntityMapper.mapJudgment(rs));
        }
      }
    } catch (SQLException e) {
      logger.error("Error in getJudgmentsByLawsuitId: {}", e.getMessage(), e);
      throw e;
    }
    // Empty, never null, when the lawsuit has no judgments.
    return judgments;
  }

  @Override
  public List<Judgment> getAllJudgments() throws SQLException {
    List<Judgment> judgments = new ArrayList<>();
    String sql = "SELECT j.*, c.name as client_name FROM judgments j " +
        "LEFT JOIN lawsuits l ON j.lawsuit_id = l.id " +
        "LEFT JOIN clients c ON l.client_id = c.id " +
        "ORDER BY j.judgment_date DESC";
    // A plain Statement is enough because this query has no parameters.
    try (Connection conn = DatabaseManager.getConnection();
         Statement stmt = conn.createStatement();
         ResultSet rs = stmt.executeQuery(sql)) {
      while (rs.next()) {
        judgments.add(EntityMapper.mapJudgment(rs));
      }
    } catch (SQLException e) {
      logger.error("Error in getAllJudgments: {}", e.getMessage(), e);
      throw e;
    }
    return judgments;
  }

  @Override
  public int getTotalJudgmentCount() throws SQLException {
    String sql = "SELECT COUNT(*) FROM judgments";
    try (Connection conn = DatabaseManager.getConnection()) {
      try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
        try (ResultSet rs = pstmt.executeQuery()) {
          if (rs.next()) {
            return rs.getInt(1);
          }
        }
      }
    } catch (SQLException e) {
      logger.error("Error in getTotalJudgmentCount: {}", e.getMessage(), e);
      throw e;
    }
    // COUNT(*) returns one row even for an empty table, with the value 0.
    return 0;
  }

  @Override
  public List<Judgment> getJudgmentsPage(int offset, int limit) throws SQLException {
    List<Judgment> judgments = new ArrayList<>();
    String sql = "SELECT j.*, c.name as client_name FROM judgments j " +
        "LEFT JOIN lawsuits l ON j.lawsuit_id = l.id " +
        "LEFT JOIN clients c ON l.client_id = c.id " +
        "ORDER BY j.judgment_date DESC LIMIT ? OFFSET ?";
    try (Connection conn = DatabaseManager.getConnection();
         PreparedStatement pstmt = conn.prepareStatement(sql)) {
      // LIMIT is bound before OFFSET because its placeholder comes first; for example, offset 40
      // and limit 20 return the 41st to 60th rows in newest-first order.
      pstmt.setInt(1, limit);
      pstmt.setInt(2, offset);
      try (ResultSet rs = pstmt.executeQuery()) {
        while (rs.next()) {
          judgments.add(EntityMapper.mapJudgment(rs));
        }
      }
    } catch (SQLException e) {
      logger.error("Error in getJudgmentsPage: {}", e.getMessage(), e);
      throw e;
    }
    return judgments;
  }

  @Override
  public List<Judgment> searchJudgments(String searchText, int offset, int limit) throws SQLException {
    List<Judgment> judgments = new ArrayList<>();
    String sql = "SELECT j.*, c.name as client_name FROM judgments j " +
        "LEFT JOIN lawsuits l ON j.lawsuit_id = l.id " +
        "LEFT JOIN clients c ON l.client_id = c.id " +
        "WHERE j.case_number LIKE ? OR j.case_year LIKE ? OR j.verdict_text LIKE ? OR " +
        "j.authority_name LIKE ? OR c.name LIKE ? " +
        "ORDER BY j.judgment_date DESC LIMIT ? OFFSET ?";
    try (Connection conn = DatabaseManager.getConnection();
         PreparedStatement pstmt = conn.prepareStatement(sql)) {
      // Wrapping in % gives a substring match; any % or _ inside searchText keeps its LIKE
      // wildcard meaning, and an empty text gives "%%", which matches every non-null value.
      String searchPattern = "%" + searchText + "%";
      pstmt.setString(1, searchPattern);
      pstmt.setString(2, searchPattern);
      pstmt.setString(3, searchPattern);
      pstmt.setString(4, searchPattern);
      pstmt.setString(5, searchPattern);
      pstmt.setInt(6, limit);
      pstmt.setInt(7, offset);
      try (ResultSet rs = pstmt.executeQuery()) {
        while (rs.next()) {
          judgments.add(EntityMapper.mapJudgment(rs));
        }
      }
    } catch (SQLException e) {
      logger.error("Error in searchJudgments: {}", e.getMessage(), e);
      throw e;
    }
    return judgments;
  }

  @Override
  public int getFilteredJudgmentCount(String filterType, String stage, String authority, String searchTerm, Map<String, Object> advancedFilters) throws SQLException {
    // Builds the count with the same optional type, stage, authority, search and date clauses as
    // the list query, so it matches the rows getJudgmentsFiltered returns.
    StringBuilder sql = new StringBuilder(
        "SELECT COUNT(*) FROM judgments j " +
            "LEFT JOIN lawsuits l ON j.lawsuit_id = l.id " +
            "LEFT JOIN clients c ON l.client_id = c.id " +
            "WHERE 1=1");
    // A null type or the word "all" skips the type clause; stage and authority are skipped when
    // null or blank after trimming.
    if (filterType != null && !filterType.equals("all")) {
      sql.append(" AND j.type = ?");
    }
    if (stage != null && !stage.trim().isEmpty()) {
      sql.append(" AND j.stage = ?");
    }
    if (authority != null && !authority.trim().isEmpty()) {
      sql.append(" AND j.authority_name = ?");
    }
    if (searchTerm != null && !searchTerm.trim().isEmpty()) {
      sql.append(" AND (j.case_number LIKE ? OR j.case_year LIKE ? OR j.verdict_text LIKE ? OR j.authority_name LIKE ? OR c.name LIKE ?)");
    }
    // Only non-null map entries add a bound, and DATE_BOUNDS order fixes the clause order that the
    // binding loop below repeats.
    for (String[] bound : DATE_BOUNDS) {
      if (advancedFilters != null && advancedFilters.get(bound[0]) != null) {
        sql.append(bound[1]);
      }
    }

    try (Connection conn = DatabaseManager.getConnection()) {
      try (PreparedStatement pstmt = conn.prepareStatement(sql.toString())) {
        // Each test repeats the one used while building the SQL, so the count of bound values
        // matches the count of placeholders.
        int paramIndex = 1;
        if (filterType != null && !filterType.equals("all")) {
          pstmt.setString(paramIndex++, filterType);
        }
        if (stage != null && !stage.trim().isEmpty()) {
          pstmt.setString(paramIndex++, stage);
        }
        if (authority != null && !authority.trim().isEmpty()) {
          pstmt.setString(paramIndex++, authority);
        }
        if (searchTerm != null && !searchTerm.trim().isEmpty()) {
          // Stage and authority are bound as given, untrimmed; only the emptiness check uses the
          // trimmed text.
          String searchPattern = "%" + searchTerm + "%";
          pstmt.setString(paramIndex++, searchPattern);
          pstmt.setString(paramIndex++, searchPattern);
          pstmt.setString(paramIndex++, searchPattern);
          pstmt.setString(paramIndex++, searchPattern);
          pstmt.setString(paramIndex++, searchPattern);
        }
        for (String[] bound : DATE_BOUNDS) {
          if (advancedFilters != null && advancedFilters.get(bound[0]) != null) {
            // The value's toString text is bound, so it must share the stored ISO text format for
            // the comparison to act as a date comparison.
            pstmt.setString(paramIndex++, advancedFilters.get(bound[0]).toString());
          }
        }
        try (ResultSet rs = pstmt.executeQuery()) {
          if (rs.next()) {
            return rs.getInt(1);
          }
        }
      }
    } catch (SQLException e) {
      logger.error("Error in getFilteredJudgmentCount: {}", e.getMessage(), e);
      throw e;
    }
    // Reached only if the count query returns no row.
    return 0;
  }

  @Override
  public List<Judgment> getJudgmentsFiltered(int offset, int limit, String filterType, String stage, String authority, String searchTerm, Map<String, Object> advancedFilters) throws SQLException {
    List<Judgment> judgments = new ArrayList<>();
    StringBuilder sql = new StringBuilder(
        "SELECT j.*, c.name as client_name FROM judgments j " +
            "LEFT JOIN lawsuits l ON j.lawsuit_id = l.id " +
            "LEFT JOIN clients c ON l.client_id = c.id " +
            "WHERE 1=1");

    if (filterType != null && !filterType.equals("all")) {
      sql.append(" AND j.type = ?");
    }
    if (stage != null && !stage.trim().isEmpty()) {
      sql.append(" AND j.stage = ?");
    }
    if (authority != null && !authority.trim().isEmpty()) {
      sql.append(" AND j.authority_name = ?");
    }
    if (searchTerm != null && !searchTerm.trim().isEmpty()) {
      sql.append(" AND (j.case_number LIKE ? OR j.case_year LIKE ? OR j.verdict_text LIKE ? OR j.authority_name LIKE ? OR c.name LIKE ?)");
    }
    for (String[] bound : DATE_BOUNDS) {
      if (advancedFilters != null && advancedFilters.get(bound[0]) != null) {
        sql.append(bound[1]);
      }
    }

    // ORDER BY and LIMIT go after every filter clause so their placeholders are always the last
    // two.
    sql.append(" ORDER BY j.judgment_date DESC LIMIT ? OFFSET ?");

    try (Connection conn = DatabaseManager.getConnection();
         PreparedStatement pstmt = conn.prepareStatement(sql.toString())) {

      // Binding order must follow the append order above: type, stage, authority, the five search
      // patterns, the date bounds, then limit and offset. Adding a filter means adding it in both
      // places at the same position.
      int paramIndex = 1;
      if (filterType != null && !filterType.equals("all")) {
        pstmt.setString(paramIndex++, filterType);
      }
      if (stage != null && !stage.trim().isEmpty()) {
        pstmt.setString(paramIndex++, stage);
      }
      if (authority != null && !authority.trim().isEmpty()) {
        pstmt.setString(paramIndex++, authority);
      }
      if (searchTerm != null && !searchTerm.trim().isEmpty()) {
        String searchPattern = "%" + searchTerm + "%";
        pstmt.setString(paramIndex++, searchPattern);
        pstmt.setString(paramIndex++, searchPattern);
        pstmt.setString(paramIndex++, searchPattern);
        pstmt.setString(paramIndex++, searchPattern);
        pstmt.setString(paramIndex++, searchPattern);
      }
      for (String[] bound : DATE_BOUNDS) {
        if (advancedFilters != null && advancedFilters.get(bound[0]) != null) {
          pstmt.setString(paramIndex++, advancedFilters.get(bound[0]).toString());
        }
      }
      // Example: type "all", a stage, blank authority, a search term and only judgmentDateFrom
      // give stage at 1, the pattern at 2 to 6, the date at 7, limit at 8 and offset at 9.
      pstmt.setInt(paramIndex++, limit);
      pstmt.setInt(paramIndex, offset);

      try (ResultSet rs = pstmt.executeQuery()) {
        while (rs.next()) {
          judgments.add(EntityMapper.mapJudgment(rs));
        }
      }
    } catch (SQLException e) {
      logger.error("Error in getJudgmentsFiltered: {}", e.getMessage(), e);
      throw e;
    }
    // Empty, never null, when no row passes the filters or the offset is past the end.
    return judgments;
  }
}
