/*
 * Writes and reads status-change records for a lawsuit, each call opening and closing its own
 * connection from DatabaseManager. Rows are mapped by EntityMapper.mapLawsuitStatusHistory, and
 * SQLExceptions reach the caller without logging.
 */
package com.example.demo.dao.impl;

import com.example.demo.dao.LawsuitStatusHistoryDAO;
import com.example.demo.dao.mapper.EntityMapper;
import com.example.demo.model.LawsuitStatusHistory;
import com.example.demo.utilities.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LawsuitStatusHistoryDAOImpl implements LawsuitStatusHistoryDAO {

  @Override
  public void addHistory(LawsuitStatusHistory history) throws SQLException {
    String sql = "INSERT INTO lawsuit_status_history (lawsuit_id, from_status, to_status, reason, notes, actor) VALUES (?, ?, ?, ?, ?, ?)";
    try (Connection conn = DatabaseManager.getConnection();
         PreparedStatement pstmt = conn.prepareStatement(sql)) {

      pstmt.setInt(1, history.getLawsuitId());
      pstmt.setString(2, history.getFromStatus());
      pstmt.setString(3, history.getToStatus());
      pstmt.setString(4, history.getReason());
      pstmt.setString(5, history.getNotes());
      // A null actor is stored as "system", so the actor column is never NULL from this method.
      pstmt.setString(6, history.getActor() != null ? history.getActor() : "system");

      pstmt.executeUpdate();
    }
  }

  @Override
  public List<LawsuitStatusHistory> getHistoryByLawsuitId(int lawsuitId) throws SQLException {
    List<LawsuitStatusHistory> list = new ArrayList<>();
    // Sorted by id, highest first; the result is an empty list when the lawsuit has no history.
    String sql = "SELECT * FROM lawsuit_status_history WHERE lawsuit_id = ? ORDER BY id DESC";
    try (Connection conn = DatabaseManager.getConnection();
         PreparedStatement pstmt = conn.prepareStatement(sql)) {
      pstmt.setInt(1, lawsuitId);
      try (ResultSet rs = pstmt.executeQuery()) {
        while (rs.next()) {
          list.add(EntityMapper.mapLawsuitStatusHistory(rs));
        }
      }
    }
    return list;
  }
}
