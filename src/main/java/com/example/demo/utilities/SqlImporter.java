/*
 * Reads a SQL script, joins its lines into statements that end at a line ending in a semicolon,
 * and runs them all in one transaction on a connection from DatabaseManager. While a statement is
 * an INSERT INTO JUDICIAL_SESSIONS, quoted yyyy-MM-dd literals are rewritten to epoch milliseconds
 * by convertDateStringsToEpochMillis. The first failing statement rolls the whole import back and
 * the method returns 0. After a commit, CounterService recalculates counts, and a failure there
 * leaves the committed data in place. main prepares folders and schema before calling
 * importSqlFile.
 */
package com.example.demo.utilities;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlImporter {

    private static final Logger logger = LoggerFactory.getLogger(SqlImporter.class);

    /**
     * Imports data from a given SQL file into the database.
     * 
     * @param sqlFilePath The path to the SQL file.
     * @return The number of successfully executed statements.
     */
    public static int importSqlFile(String sqlFilePath) {
        // Returns the number of committed statements; on a failed statement the transaction is
        // rolled back and 0 is returned.
        int successCount = 0;
        int totalQueries = 0;
        logger.info("[SqlImporter] Attempting to import SQL file: " + sqlFilePath);

        try {
            Path path = Paths.get(sqlFilePath);
            // A missing file returns 0 before any connection is opened.
            if (!Files.exists(path)) {
                logger.error("[SqlImporter] ERROR: SQL file not found: " + sqlFilePath);
                return 0;
            }

            // The whole file is held in memory, and a read failure goes to the IOException
            // handler, so 0 is returned.
            List<String> sqlLines = Files.readAllLines(path, StandardCharsets.UTF_8);
            logger.info("[SqlImporter] Read " + sqlLines.size() + " lines from SQL file.");

            StringBuilder sqlStatement = new StringBuilder();

            try (Connection conn = DatabaseManager.getConnection()) {
                // With auto-commit off, nothing written so far is visible until the single commit
                // after the loop.
                conn.setAutoCommit(false); // Start transaction
                logger.info("[SqlImporter] Database connection obtained. AutoCommit disabled.");

                try (Statement stmt = conn.createStatement()) {
                    for (String line : sqlLines) {
                        String trimmedLine = line.trim();
                        // Only whole-line comments are skipped, so a "--" after code on the same
                        // line stays in the statement text.
                        if (trimmedLine.isEmpty() || trimmedLine.startsWith("--")) {
                            continue;
                        }

                        String processedLine = line;
                        // The buffer check carries the date rewrite to the continuation lines of a
                        // multi-line INSERT, and the startsWith test covers its first line, when
                        // the buffer is still empty.
                        boolean isJudicialSessionInsert = sqlStatement.toString().toUpperCase().contains("INSERT INTO JUDICIAL_SESSIONS");

                        if (trimmedLine.toUpperCase().startsWith("INSERT INTO JUDICIAL_SESSIONS") || isJudicialSessionInsert) {
                            processedLine = convertDateStringsToEpochMillis(line);
                        }

                        sqlStatement.append(processedLine).append("\n");

                        // A semicolon in the middle of a line does not split a statement, and text
                        // after the last terminating line is never executed.
                        if (trimmedLine.endsWith(";")) {
                            String sql = sqlStatement.toString();
                            totalQueries++;
                            try {
                                stmt.executeUpdate(sql);
                                successCount++;
                            } catch (SQLException e) {
                                logger.error("[SqlImporter] ERROR executing SQL: " + e.getMessage());
                                logger.error("--- Failing Query Start ---");
                                // Only the first 500 characters of the failing statement are
                                // logged, with "..." appended when it is longer.
                                logger.error(sql.substring(0, Math.min(sql.length(), 500)) + (sql.length() > 500 ? "..." : ""));
                                logger.error("--- Failing Query End ---");
                                conn.rollback();
                                logger.error("[SqlImporter] Transaction rolled back due to error.");
                                // The rethrown exception also reaches the outer handler, which
                                // rolls back again because auto-commit is still off.
                                throw e; // Re-throw to be caught by outer catch
                            }
                            // The buffer is cleared only after a successful execute, because a
                            // failure leaves the loop.
                            sqlStatement = new StringBuilder();
                        }
                    }

                    conn.commit();
                    logger.info("[SqlImporter] Transaction committed successfully.");

                    // Recalculate database counters
                    try {
                        // This runs after the commit, so the recalculation works on the imported
                        // rows.
                        CounterService.recalculateAllCounts();
                        logger.info("[SqlImporter] Database counters successfully recalculated.");
                    } catch (Exception e) {
                        logger.error("[SqlImporter] WARNING: Failed to recalculate counters: " + e.getMessage());
                        // We don't throw here as we don't want to roll back the transaction if just the
                        // counter recalculation fails.
                    }

                } catch (SQLException e) {
                    try {
                        if (!conn.getAutoCommit()) {
                            conn.rollback();
                            logger.error("[SqlImporter] Transaction rolled back in outer catch block.");
                        }
                    } catch (SQLException rbEx) {
                        logger.error("[SqlImporter] Error during rollback in outer catch: " + rbEx.getMessage());
                    }
                    throw e;
                } finally {
                    try {
                        // Auto-commit is restored before try-with-resources closes the connection.
                        if (!conn.isClosed() && !conn.getAutoCommit()) {
                            conn.setAutoCommit(true);
                        }
                    } catch (SQLException e) {
                        // ignore in finally block cleanup
                    }
                }
            }

            logger.info("====================================");
            logger.info("Import Summary:");
            logger.info("Total Statements Attempted: " + totalQueries);
            logger.info("Successful Statements:      " + successCount);
            logger.info("Failed Statements:          " + (totalQueries - successCount));
            logger.info("====================================");

        } catch (IOException e) {
            logger.error("[SqlImporter] ERROR reading SQL file: " + e.getMessage());
            e.printStackTrace();
        } catch (SQLException e) {
            logger.error("[SqlImporter] ERROR during database operation: " + e.getMessage());
            e.printStackTrace();
            // The statements counted earlier were rolled back, so reporting them would overstate
            // the import.
            successCount = 0; // rolled back: nothing was imported
        }

        return successCount;
    }

    private static String convertDateStringsToEpochMillis(String line) {
        // The date must be single-quoted, preceded by a comma or opening parenthesis, and followed
        // by a comma or closing parenthesis. The lookahead leaves that closing delimiter
        // unconsumed, so in "(1, 'YYYY-MM-DD', 'YYYY-MM-DD')" the comma after the first date can
        // start the second match. Each match becomes ", " plus the millisecond value.
        Pattern datePattern = Pattern.compile("([,(]\\s*)'(\\d{4}-\\d{2}-\\d{2})'(?=\\s*[,)])");
        Matcher matcher = datePattern.matcher(line);
        StringBuffer result = new StringBuffer();
        boolean conversionOccurred = false;

        while (matcher.find()) {
            String prefix = matcher.group(1);
            String dateStr = matcher.group(2);

            try {
                LocalDate date = LocalDate.parse(dateStr);
                // Midnight is taken in the JVM's default zone, so the same file gives different
                // numbers on machines in different time zones.
                long epochMillis = date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
                // quoteReplacement stops characters in the replacement from being read as group
                // references.
                matcher.appendReplacement(result, Matcher.quoteReplacement(prefix + epochMillis));
                conversionOccurred = true;
            } catch (DateTimeParseException e) {
                logger.error("[SqlImporter] Failed to parse date string: '" + dateStr + "' in line. Keeping original. Error: " + e.getMessage());
                // The matched text holds only digits, dashes, quotes, spaces and a comma or
                // parenthesis, so it can be used as the replacement unquoted and leaves the line
                // unchanged.
                matcher.appendReplacement(result, matcher.group(0));
            }
        }
        // appendTail copies everything after the last match, or the whole line when nothing
        // matched.
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Main method for standalone execution.
     */
    public static void main(String[] args) {
        if (args.length == 0) {
            logger.info("Usage: java -cp <classpath> com.example.demo.utilities.SqlImporter <path_to_sql_file>");
            logger.info("Example: java -cp target/classes com.example.demo.utilities.SqlImporter sample-data.sql");
            return;
        }

        String sqlFilePath = args[0];
        logger.info("Running SQL Importer via main method...");

        try {
            // Loading AppPaths first runs its static initialisation before its folders are
            // created.
            Class.forName("com.example.demo.utilities.AppPaths");
            AppPaths.ensureAppFoldersExist();
            // The tables must exist before the import. Any setup failure returns here without
            // attempting the import.
            DatabaseManager.initializeDatabaseSchema();
        } catch (Exception e) {
            logger.error("Failed to initialize application paths or database schema: " + e.getMessage());
            return;
        }

        int successCount = importSqlFile(sqlFilePath);
        logger.info("\nCommand line import finished. " + successCount + " statement(s) executed successfully.");
    }
}
