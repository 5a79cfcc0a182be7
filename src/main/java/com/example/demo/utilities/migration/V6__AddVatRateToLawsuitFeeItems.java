package com.example.demo.utilities.migration;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * إضافة عمود vat_rate إلى جدول lawsuit_fee_items لدعم ضريبة القيمة المضافة.
 */
public class V6__AddVatRateToLawsuitFeeItems implements Migration {

    @Override
    public String getVersion() {
        return "V6";
    }

    @Override
    public String getDescription() {
        return "إضافة عمود vat_rate لجدول lawsuit_fee_items لدعم ضريبة القيمة المضافة";
    }

    @Override
    public void up(Connection conn) throws SQLException {
        // REAL DEFAULT NULL leaves existing fee items without a rate; the definition text is
        // appended verbatim to the ALTER statement.
        addColumnIfNotExists(conn, "lawsuit_fee_items", "vat_rate", "REAL DEFAULT NULL");
    }

    private void addColumnIfNotExists(Connection conn, String table, String column, String definition)
            throws SQLException {
        // exists stays false unless some column name matches, and the loop stops at the first
        // match.
        boolean exists = false;
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (rs.next()) {
                if (column.equalsIgnoreCase(rs.getString("name"))) {
                    exists = true;
                    break;
                }
            }
        }
        if (!exists) {
            try (Statement stmt = conn.createStatement()) {
                stmt.executeUpdate("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
            }
        }
    }
}
