/*
 * Runs the program's two start steps on an empty home, creating folders and then the schema. It
 * then reads sqlite_master and schema_migrations through DatabaseManager's own connection to
 * confirm the main tables exist and the expected number of migrations is recorded.
 */
package com.example.demo.utilities;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The program's start on an empty home: folders, the schema and migrations V1–V9. */
class DatabaseSchemaTest {

    @Test
    void startPreparesFoldersAndDatabase() throws Exception {
        AppPaths.ensureAppFoldersExist();
        // The schema step runs after the folders exist, as at program start.
        DatabaseManager.initializeDatabaseSchema();
        assertTrue(Files.isDirectory(AppPaths.ATTACHMENTS_DIR));
        assertTrue(Files.exists(AppPaths.DATABASE_FILE));

        Set<String> tables = new HashSet<>();
        Set<String> migrations = new HashSet<>();
        try (Connection conn = DatabaseManager.getConnection(); Statement st = conn.createStatement()) {
            // Only table entries are collected; indexes and views in sqlite_master are skipped.
            try (ResultSet rs = st.executeQuery("SELECT name FROM sqlite_master WHERE type='table'")) {
                while (rs.next()) tables.add(rs.getString(1));
            }
            try (ResultSet rs = st.executeQuery("SELECT version FROM schema_migrations")) {
                while (rs.next()) migrations.add(rs.getString(1));
            }
        }
        for (String t : List.of("clients", "lawsuits", "power_of_attorney", "prosecution_investigations",
                "task_templates", "audit_log", "lawsuit_status_history", "execution_files", "execution_payments")) {
            assertTrue(tables.contains(t), "missing table " + t);
        }
        // Versions are counted through a set, so a duplicate version row would not raise the count
        // above 9.
        assertEquals(9, migrations.size());
    }
}
