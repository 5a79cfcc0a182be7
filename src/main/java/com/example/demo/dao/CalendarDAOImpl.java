/*
 * Stores calendar events in an SQLite calendar_events table through JDBC. It also builds a merged
 * calendar view that draws on hearings, investigations, tasks and execution procedures held in
 * other tables. Each database call opens its own connection from DatabaseManager, binds its
 * parameters, and passes the rows through one of two mappers to get CalendarEvent objects. Dates
 * and times are written and read as yyyy-MM-dd and HH:mm:ss text through the two shared
 * formatters, so text comparison in SQL follows time order. Inserts and updates also keep the
 * matching event_notifications row in step. SQL failures are logged and become -1, false, 0, null
 * or an empty list.
 */
package com.example.demo.dao;

import com.example.demo.model.CalendarEvent;
import com.example.demo.utilities.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements CalendarDAO without instance state. The only shared data are the static logger and
 * formatters, and DateTimeFormatter instances are immutable, so one instance of this class can be
 * reused across calls.
 */
public class CalendarDAOImpl implements CalendarDAO {

    private static final Logger logger = LoggerFactory.getLogger(CalendarDAOImpl.class);
    /**
     * Date text for event_date columns and for every date parameter. The year, month and day are
     * zero-padded, so BETWEEN and ORDER BY on the text follow calendar order: month 09 sorts
     * before month 10 only because it is written with the leading zero.
     */
    private static final java.time.format.DateTimeFormatter DATE_FORMATTER =
            java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /**
     * Time of day in 24-hour form with seconds. mapEventFromResultSet parses only this exact form,
     * while mapUnifiedEventFromResultSet also accepts HH:mm.
     */
    private static final java.time.format.DateTimeFormatter TIME_FORMATTER =
            java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss");

    // ======================================================
    // ================= BASIC CRUD OPERATIONS =============
    // ======================================================

    @Override
    public int addEvent(CalendarEvent event) {
        // Inserts the event and returns the generated id, also storing it on the event through
        // setId. Returns -1 when the insert fails, affects no row or yields no key. created_at and
        // updated_at receive the same epoch-millisecond value, which the mappers later divide by
        // 1000. The column list must stay in the same order as the fifteen setter indexes below.
        String sql = """
            INSERT INTO calendar_events (
                title, description, event_date, event_time, event_type, priority,
                lawsuit_id, client_id, location, notes, notification_enabled,
                notification_minutes_before, completed, created_at, updated_at
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """;
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            long now = System.currentTimeMillis();
            stmt.setString(1, event.getTitle());
            stmt.setString(2, event.getDescription());
            // A null date or time is stored as SQL NULL. The mapper treats NULL and empty text
            // alike and leaves the field unset.
            stmt.setString(3, event.getEventDate() != null ? event.getEventDate().format(DATE_FORMATTER) : null);
            stmt.setString(4, event.getEventTime() != null ? event.getEventTime().format(TIME_FORMATTER) : null);
            // Enums are stored by name(), so renaming a constant makes valueOf fail on older rows,
            // and the mappers then fall back to OTHER or MEDIUM.
            stmt.setString(5, event.getEventType() != null ? event.getEventType().name() : null);
            stmt.setString(6, event.getPriority() != null ? event.getPriority().name() : null);
            // An id of 0 or less means no link and is stored as NULL. On reading, getInt returns 0
            // for NULL, so 0 round-trips as "no link".
            stmt.setObject(7, event.getLawsuitId() > 0 ? event.getLawsuitId() : null);
            stmt.setObject(8, event.getClientId() > 0 ? event.getClientId() : null);
            stmt.setString(9, event.getLocation());
            stmt.setString(10, event.getNotes());
            // Booleans are stored as 1 or 0, and the mappers treat only 1 as true.
            stmt.setInt(11, event.isNotificationEnabled() ? 1 : 0);
            stmt.setInt(12, event.getNotificationMinutesBefore());
            stmt.setInt(13, event.isCompleted() ? 1 : 0);
            stmt.setLong(14, now);
            stmt.setLong(15, now);
            int affectedRows = stmt.executeUpdate();
            if (affectedRows > 0) {
                // The generated key is read only after a positive row count. An insert that
                // reports no rows falls through to the -1 return.
                try (ResultSet generatedKeys = stmt.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        int eventId = generatedKeys.getInt(1);
                        event.setId(eventId);
                        // The notification row needs the new id, so it is written after the event
                        // row, on a separate connection. If it fails, the failure is only logged
                        // and the id is still returned.
                        if (event.isNotificationEnabled() && event.getEventDateTime() != null) {
                            createNotificationEntry(eventId, event.getEventDateTime(), event.getNotificationMinutesBefore());
                        }
                        logger.info("[CalendarDAO] Event added successfully with ID: " + eventId);
                        return eventId;
                    }
                }
            }
        } catch (SQLException e) {
            logger.error("[CalendarDAO] Error adding event: " + e.getMessage());
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Overwrites every column of the row whose id equals event.getId(), stamps updated_at with the
     * current time and leaves created_at as it was. Returns false when no row has that id or when
     * the SQL fails. Fields left null on the object become NULL in the row, so the event passed in
     * should be fully loaded, for example one obtained from getEventById.
     */
    @Override
    public boolean updateEvent(CalendarEvent event) {
        String sql = """
            UPDATE calendar_events SET
                title = ?, description = ?, event_date = ?, event_time = ?, event_type = ?,
                priority = ?, lawsuit_id = ?, client_id = ?, location = ?, notes = ?,
                notification_enabled = ?, notification_minutes_before = ?, completed = ?, updated_at = ?
            WHERE id = ?
            """;
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, event.getTitle());
            stmt.setString(2, event.getDescription());
            stmt.setString(3, event.getEventDate() != null ? event.getEventDate().format(DATE_FORMATTER) : null);
            stmt.setString(4, event.getEventTime() != null ? event.getEventTime().format(TIME_FORMATTER) : null);
            stmt.setString(5, event.getEventType() != null ? event.getEventType().name() : null);
            stmt.setString(6, event.getPriority() != null ? event.getPriority().name() : null);
            stmt.setObject(7, event.getLawsuitId() > 0 ? event.getLawsuitId() : null);
            stmt.setObject(8, event.getClientId() > 0 ? event.getClientId() : null);
            stmt.setString(9, event.getLocation());
            stmt.setString(10, event.getNotes());
            stmt.setInt(11, event.isNotificationEnabled() ? 1 : 0);
            stmt.setInt(12, event.getNotificationMinutesBefore());
            stmt.setInt(13, event.isCompleted() ? 1 : 0);
            stmt.setLong(14, System.currentTimeMillis());
            stmt.setInt(15, event.getId());
            int affectedRows = stmt.executeUpdate();
            if (affectedRows > 0) {
                // Runs only after a real update, so an unknown id leaves event_notifications
                // untouched. The notification row is rebuilt from the new date, time, lead minutes
                // and enabled flag.
                updateNotificationEntry(event.getId(), event.getEventDateTime(), event.getNotificationMinutesBefore(), event.isNotificationEnabled());
                logger.info("[CalendarDAO] Event updated successfully: " + event.getId());
                return true;
            }
        } catch (SQLException e) {
            logger.error("[CalendarDAO] Error updating event: " + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Touches only calendar_events and returns true when a row with that id existed.
     */
    @Override
    public boolean deleteEvent(int eventId) {
        String sql = "DELETE FROM calendar_events WHERE id = ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, eventId);
            int affectedRows = stmt.executeUpdate();
            if (affectedRows > 0) {
                logger.info("[CalendarDAO] Event deleted successfully: " + eventId);
                return true;
            }
        } catch (SQLException e) {
            logger.error("[CalendarDAO] Error deleting event: " + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the mapped row, or null. Null covers both a missing id and a SQL failure.
     */
    @Override
    public CalendarEvent getEventById(int eventId) {
        String sql = "SELECT * FROM calendar_events WHERE id = ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, eventId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return mapEventFromResultSet(rs);
                }
            }
        } catch (SQLException e) {
            logger.error("[CalendarDAO] Error getting event by ID: " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    // ======================================================
    // ================ QUERY OPERATIONS ====================
    // ======================================================

    @Override
    public List<CalendarEvent> getAllEvents() {
        // In SQLite an ascending ORDER BY puts NULL dates and times first. The comparator below
        // re-sorts so that undated events follow all dated ones. Example: rows (no date), (day D
        // 09:00) and (day D, no time) come out as (D 09:00), (D, no time), (no date).
        List<CalendarEvent> allEvents = new ArrayList<>();

        // Get user-created calendar events
        String calendarSql = "SELECT * FROM calendar_events ORDER BY event_date ASC, event_time ASC";
        allEvents.addAll(executeQuery(calendarSql));

        // Sort events by date/time, entries without date or time last
        allEvents.sort((e1, e2) -> {
            if (e1.getEventDate() == null && e2.getEventDate() == null) return 0;
            if (e1.getEventDate() == null) return 1;
            if (e2.getEventDate() == null) return -1;
            int dateCompare = e1.getEventDate().compareTo(e2.getEventDate());
            if (dateCompare != 0) return dateCompare;
            if (e1.getEventTime() == null && e2.getEventTime() == null) return 0;
            if (e1.getEventTime() == null) return 1;
            if (e2.getEventTime() == null) return -1;
            return e1.getEventTime().compareTo(e2.getEventTime());
        });
        return allEvents;
    }

    @Override
    public List<CalendarEvent> getEventsByDate(LocalDate date) {
        // Matches the event_date text exactly against the formatted date, so date must not be
        // null. On a SQL failure the list stays empty, because the statement overload of
        // executeQuery hands back its rows only after reading all of them.
        List<CalendarEvent> events = new ArrayList<>();

        // Get user-created calendar events
        String calendarSql = "SELECT * FROM calendar_events WHERE event_date = ? ORDER BY event_time ASC";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(calendarSql)) {
            stmt.setString(1, date.format(DATE_FORMATTER));
            events.addAll(executeQuery(stmt));
        } catch (SQLException e) {
            logger.error("[CalendarDAO] Error getting calendar events by date: " + e.getMessage());
            e.printStackTrace();
        }

        // Sort by time
         events.sort((e1, e2) -> {
            if (e1.getEventTime() == null && e2.getEventTime() == null) return 0;
            if (e1.getEventTime() == null) return 1;
            if (e2.getEventTime() == null) return -1;
            return e1.getEventTime().compareTo(e2.getEventTime());
        });

        return events;
    }

    @Override
    public List<CalendarEvent> getEventsByDateRange(LocalDate startDate, LocalDate endDate) {
         // BETWEEN includes both ends and compares text. This matches date order because both
         // sides use DATE_FORMATTER. Passing the same day as start and end returns that day's
         // events. A start later than the end returns an empty list.
         String sql = "SELECT * FROM calendar_events WHERE event_date BETWEEN ? AND ? ORDER BY event_date ASC, event_time ASC";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, startDate.format(DATE_FORMATTER));
            stmt.setString(2, endDate.format(DATE_FORMATTER));
            return executeQuery(stmt);
        } catch (SQLException e) {
            logger.error("[CalendarDAO] Error getting events by date range: " + e.getMessage());
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    @Override
    public List<CalendarEvent> getEventsByType(CalendarEvent.EventType eventType) {
        // eventType must not be null, because name() would throw a NullPointerException that
        // nothing here catches.
        String sql = "SELECT * FROM calendar_events WHERE event_type = ? ORDER BY event_date ASC, event_time ASC";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, eventType.name());
            return executeQuery(stmt);
        } catch (SQLException e) {
            logger.error("[CalendarDAO] Error getting events by type: " + e.getMessage());
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    @Override
    public List<CalendarEvent> getEventsByPriority(CalendarEvent.EventPriority priority) {
        // priority must not be null, for the same reason as in getEventsByType.
        String sql = "SELECT * FROM calendar_events WHERE priority = ? ORDER BY event_date ASC, event_time ASC";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, priority.name());
            return executeQuery(stmt);
        } catch (SQLException e) {
            logger.error("[CalendarDAO] Error getting events by priority: " + e.getMessage());
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    @Override
    public List<CalendarEvent> getEventsByLawsuit(int lawsuitId) {
        // Rows saved with lawsuit_id NULL, meaning an id of 0 or less at save time, never match,
        // even when 0 is passed, since NULL = 0 is not true in SQL.
        String sql = "SELECT * FROM calendar_events WHERE lawsuit_id = ? ORDER BY event_date ASC, event_time ASC";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, lawsuitId);
            return executeQuery(stmt);
        } catch (SQLException e) {
            logger.error("[CalendarDAO] Error getting events by lawsuit: " + e.getMessage());
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    @Override
    public List<CalendarEvent> getEventsByClient(int clientId) {
        // Same rule as getEventsByLawsuit: events saved without a client are stored as NULL and
        // are never returned here.
        String sql = "SELECT * FROM calendar_events WHERE client_id = ? ORDER BY event_date ASC, event_time ASC";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, clientId);
            return executeQuery(stmt);
        } catch (SQLException e) {
            logger.error("[CalendarDAO] Error getting events by client: " + e.getMessage());
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    @Override
    public List<CalendarEvent> getUpcomingEvents() {
        // Compares event_date text with SQLite's local date for today, so every uncompleted event
        // dated today counts as upcoming whatever its time. Rows with a NULL event_date match
        // neither this query nor the overdue one.
        String sql = """
            SELECT * FROM calendar_events
            WHERE completed = 0 AND event_date >= date('now', 'localtime')
            ORDER BY event_date ASC, event_time ASC
            """;
        return executeQuery(sql);
    }

    @Override
    public List<CalendarEvent> getOverdueEvents() {
        // Selects uncompleted events dated strictly before today, newest first. An event from
        // earlier today is not overdue yet, because only the date is compared.
        String sql = """
            SELECT * FROM calendar_events
            WHERE completed = 0 AND event_date < date('now', 'localtime')
            ORDER BY event_date DESC, event_time DESC
            """;
        return executeQuery(sql);
    }

    @Override
    public List<CalendarEvent> getTodayEvents() {
        // Unlike the two queries above, this one returns completed and pending events alike.
        String sql = """
            SELECT * FROM calendar_events
            WHERE event_date = date('now', 'localtime')
            ORDER BY event_time ASC
            """;
        return executeQuery(sql);
    }

    @Override
    public List<CalendarEvent> getCompletedEvents() {
        // Newest first, the reverse of getPendingEvents' order.
        String sql = "SELECT * FROM calendar_events WHERE completed = 1 ORDER BY event_date DESC, event_time DESC";
        return executeQuery(sql);
    }

    @Override
    public List<CalendarEvent> getPendingEvents() {
        String sql = "SELECT * FROM calendar_events WHERE completed = 0 ORDER BY event_date ASC, event_time ASC";
        return executeQuery(sql);
    }

    @Override
    public List<CalendarEvent> getEventsNeedingNotification() {
        // Selects uncompleted, notification-enabled events whose reminder window is open now. The
        // window runs from the event moment minus notification_minutes_before up to, but not
        // including, the event moment; a missing time counts as midnight. Example: an event at
        // 14:00 with a 30-minute lead is returned from 13:30:00 to 13:59:59 local time. The window
        // is computed from calendar_events, not from the stored notification_time. The LEFT JOIN
        // keeps events that have no event_notifications row.
        String sql = """
            SELECT ce.* FROM calendar_events ce
            LEFT JOIN event_notifications en ON ce.id = en.event_id
            WHERE ce.notification_enabled = 1
            AND ce.completed = 0
            AND ce.event_date IS NOT NULL
            AND (en.shown IS NULL OR en.shown = 0)
            AND datetime(ce.event_date || ' ' || COALESCE(ce.event_time, '00:00:00'),
                         '-' || ce.notification_minutes_before || ' minutes') <= datetime('now', 'localtime')
            AND datetime(ce.event_date || ' ' || COALESCE(ce.event_time, '00:00:00')) > datetime('now', 'localtime')
            ORDER BY event_date ASC, event_time ASC
            """;
        return executeQuery(sql);
    }

    @Override
    public boolean markEventCompleted(int eventId) {
        // Changes only the flag and updated_at, so the event's notification row is left as it was.
        // getEventsNeedingNotification still skips the event because it filters on completed = 0.
        String sql = "UPDATE calendar_events SET completed = 1, updated_at = ? WHERE id = ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, System.currentTimeMillis());
            stmt.setInt(2, eventId);
            int affectedRows = stmt.executeUpdate();
            if (affectedRows > 0) {
                logger.info("[CalendarDAO] Event marked as completed: " + eventId);
                return true;
            }
        } catch (SQLException e) {
            logger.error("[CalendarDAO] Error marking event as completed: " + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean markEventPending(int eventId) {
        // Reverses markEventCompleted. An event whose reminder window is still open becomes
        // eligible for getEventsNeedingNotification again.
        String sql = "UPDATE calendar_events SET completed = 0, updated_at = ? WHERE id = ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, System.currentTimeMillis());
            stmt.setInt(2, eventId);
            int affectedRows = stmt.executeUpdate();
            if (affectedRows > 0) {
                logger.info("[CalendarDAO] Event marked as pending: " + eventId);
                return true;
            }
        } catch (SQLException e) {
            logger.error("[CalendarDAO] Error marking event as pending: " + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public List<CalendarEvent> searchEvents(String searchTerm) {
        // Wraps the term as %term% and matches it against four columns. A % or _ inside the term
        // acts as a LIKE wildcard, and a null term becomes the text %null%. SQLite's LIKE ignores
        // case only for ASCII letters.
        String sql = """
            SELECT * FROM calendar_events
            WHERE title LIKE ? OR description LIKE ? OR notes LIKE ? OR location LIKE ?
            ORDER BY event_date ASC, event_time ASC
            """;
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            String searchPattern = "%" + searchTerm + "%";
            stmt.setString(1, searchPattern);
            stmt.setString(2, searchPattern);
            stmt.setString(3, searchPattern);
            stmt.setString(4, searchPattern);
            return executeQuery(stmt);
        } catch (SQLException e) {
            logger.error("[CalendarDAO] Error searching events: " + e.getMessage());
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    @Override
    public List<CalendarEvent> getEventsForMonth(int year, int month) {
        // strftime yields a four-digit year and a two-digit month, so month is zero-padded to
        // match: month 3 is sent as 03, because 3 would not equal 03. A NULL or unparsable
        // event_date gives NULL and never matches.
        String sql = """
            SELECT * FROM calendar_events
            WHERE strftime('%Y', event_date) = ? AND strftime('%m', event_date) = ?
            ORDER BY event_date ASC, event_time ASC
            """;
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, String.valueOf(year));
            stmt.setString(2, String.format("%02d", month));
            return executeQuery(stmt);
        } catch (SQLException e) {
            logger.error("[CalendarDAO] Error getting events for month: " + e.getMessage());
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    @Override
    public List<CalendarEvent> getEventsForWeek(LocalDate weekStart) {
        // Covers seven days: weekStart plus 6, since BETWEEN in getEventsByDateRange includes both
        // ends. Any weekday may be passed as the start.
        LocalDate weekEnd = weekStart.plusDays(6);
        return getEventsByDateRange(weekStart, weekEnd);
    }

    @Override
    public int getEventCountByType(CalendarEvent.EventType eventType) {
        // A result of 0 means either that no row matched or that the query failed. eventType must
        // not be null.
        String sql = "SELECT COUNT(*) FROM calendar_events WHERE event_type = ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, eventType.name());
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        } catch (SQLException e) {
            logger.error("[CalendarDAO] Error getting event count by type: " + e.getMessage());
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int getEventCountByPriority(CalendarEvent.EventPriority priority) {
        // Same reading of 0 as in getEventCountByType. priority must not be null.
        String sql = "SELECT COUNT(*) FROM calendar_events WHERE priority = ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, priority.name());
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        } catch (SQLException e) {
            logger.error("[CalendarDAO] Error getting event count by priority: " + e.getMessage());
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int getTotalEventCount() {
        // COUNT(*) always returns one row, so 0 here means either an empty table or a failed
        // query.
        String sql = "SELECT COUNT(*) FROM calendar_events";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (SQLException e) {
            logger.error("[CalendarDAO] Error getting total event count: " + e.getMessage());
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int getCompletedEventCount() {
        String sql = "SELECT COUNT(*) FROM calendar_events WHERE completed = 1";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (SQLException e) {
            logger.error("[CalendarDAO] Error getting completed event count: " + e.getMessage());
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int getPendingEventCount() {
        String sql = "SELECT COUNT(*) FROM calendar_events WHERE completed = 0";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (SQLException e) {
            logger.error("[CalendarDAO] Error getting pending event count: " + e.getMessage());
            e.printStackTrace();
        }
        return 0;
    }

    // ============= HELPER METHODS ========================

    // Helper to execute query and map results
    private List<CalendarEvent> executeQuery(String sql) {
        // For queries without parameters. Opens its own connection and maps every row. On a
        // SQLException it logs and returns the rows gathered before the failure, possibly none.
        List<CalendarEvent> events = new ArrayList<>();
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                events.add(mapEventFromResultSet(rs));
            }
        } catch (SQLException e) {
            logger.error("[CalendarDAO] Error executing query: " + e.getMessage());
            e.printStackTrace();
        }
        return events;
    }

     // Helper for prepared statements
    private List<CalendarEvent> executeQuery(PreparedStatement stmt) throws SQLException {
        // Unlike the overload above, this one neither catches SQLException nor closes the
        // statement or its connection. The caller's try-with-resources owns both and handles the
        // error.
        List<CalendarEvent> events = new ArrayList<>();
        try (ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                events.add(mapEventFromResultSet(rs));
            }
        }
        return events;
    }

    // Maps a calendar_events row to CalendarEvent
    private CalendarEvent mapEventFromResultSet(ResultSet rs) throws SQLException {
        // Reads columns by name, so the query must supply every calendar_events column, as SELECT
        // * does. Date and time text must match the shared formatters exactly. Any other form
        // throws DateTimeParseException, which neither this method nor the list methods catch.
        // Unknown enum names fall back to OTHER and MEDIUM, while NULL or empty ones leave the
        // field null.
        CalendarEvent event = new CalendarEvent();
        event.setId(rs.getInt("id"));
        event.setTitle(rs.getString("title"));
        event.setDescription(rs.getString("description"));

        String eventDateStr = rs.getString("event_date");
        if (eventDateStr != null && !eventDateStr.isEmpty()) {
            event.setEventDate(LocalDate.parse(eventDateStr, DATE_FORMATTER));
        }

        String eventTimeStr = rs.getString("event_time");
        if (eventTimeStr != null && !eventTimeStr.isEmpty()) {
            event.setEventTime(LocalTime.parse(eventTimeStr, TIME_FORMATTER));
        }

        String eventTypeStr = rs.getString("event_type");
        if (eventTypeStr != null && !eventTypeStr.isEmpty()) {
             try { event.setEventType(CalendarEvent.EventType.valueOf(eventTypeStr)); } catch (IllegalArgumentException e) { logger.error("[CalendarDAO] Invalid event type: " + eventTypeStr); event.setEventType(CalendarEvent.EventType.OTHER); }
        }
        String priorityStr = rs.getString("priority");
        if (priorityStr != null && !priorityStr.isEmpty()) {
             try { event.setPriority(CalendarEvent.EventPriority.valueOf(priorityStr)); } catch (IllegalArgumentException e) { logger.error("[CalendarDAO] Invalid priority: " + priorityStr); event.setPriority(CalendarEvent.EventPriority.MEDIUM); }
        }

        // getInt gives 0 for NULL, which matches addEvent's rule that 0 means no link.
        event.setLawsuitId(rs.getInt("lawsuit_id"));
        event.setClientId(rs.getInt("client_id"));
        event.setLocation(rs.getString("location"));
        event.setNotes(rs.getString("notes"));
        event.setNotificationEnabled(rs.getInt("notification_enabled") == 1);
        event.setNotificationMinutesBefore(rs.getInt("notification_minutes_before"));
        event.setCompleted(rs.getInt("completed") == 1);

        // The timestamps are epoch milliseconds, and dividing by 1000 drops the fraction. The zone
        // offset applied is the one in effect at the current moment, not at the stored moment. A
        // value of 0 or less, including NULL read as 0, leaves the field unset.
        long createdAt = rs.getLong("created_at");
        if (createdAt > 0) { event.setCreatedAt(LocalDateTime.ofEpochSecond(createdAt / 1000, 0, ZoneOffset.systemDefault().getRules().getOffset(Instant.now()))); }
        long updatedAt = rs.getLong("updated_at");
        if (updatedAt > 0) { event.setUpdatedAt(LocalDateTime.ofEpochSecond(updatedAt / 1000, 0, ZoneOffset.systemDefault().getRules().getOffset(Instant.now()))); }

        return event;
    }

    // Create notification entry
    private void createNotificationEntry(int eventId, LocalDateTime eventDateTime, int minutesBefore) {
        // Stores the reminder moment as epoch milliseconds in the system zone: an event at 10:00
        // with 120 minutes before gives 08:00 local time, converted to an instant. eventDateTime
        // must not be null. Errors are logged without a stack trace and are not reported to the
        // caller.
        String sql = "INSERT INTO event_notifications (event_id, notification_time, created_at) VALUES (?, ?, ?)";
         try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            LocalDateTime notificationTime = eventDateTime.minusMinutes(minutesBefore);
            long notificationTimestamp = notificationTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            stmt.setInt(1, eventId);
            stmt.setLong(2, notificationTimestamp);
            stmt.setLong(3, System.currentTimeMillis());
            stmt.executeUpdate();
        } catch (SQLException e) {
            logger.error("[CalendarDAO] Error creating notification entry: " + e.getMessage());
        }
    }

    // Update notification entry
    private void updateNotificationEntry(int eventId, LocalDateTime eventDateTime, int minutesBefore, boolean enabled) {
        // Replaces the notification rather than editing it. Every event_notifications row for the
        // event is deleted, then one new row is written, and only if notifications are enabled and
        // a date-time exists, so disabling notifications leaves none. The insert sets no shown
        // value, so whatever the old row held there does not carry over.
        String deleteSql = "DELETE FROM event_notifications WHERE event_id = ?";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement deleteStmt = conn.prepareStatement(deleteSql)) {
            deleteStmt.setInt(1, eventId);
            deleteStmt.executeUpdate();
            // The insert runs on a second connection, opened while this one is still open.
            if (enabled && eventDateTime != null) {
                createNotificationEntry(eventId, eventDateTime, minutesBefore);
            }
        } catch (SQLException e) {
            logger.error("[CalendarDAO] Error updating notification entry: " + e.getMessage());
        }
    }

    // Combines calendar events with court hearings, investigations, administrative tasks
    // and execution procedures into one UNION ALL query
    @Override
    public List<CalendarEvent> getUnifiedEvents(LocalDate startDate, LocalDate endDate, CalendarEvent.EventType eventType, CalendarEvent.EventPriority priority) {
        // Builds one SQL string of up to eight SELECTs joined by UNION ALL. Each SELECT yields the
        // same seventeen columns in the same order. The params list must match the ? marks exactly
        // in the order they are appended: each branch adds its start and end dates, plus one value
        // when it filters on priority. Example: with no filters there are 16 parameters; with
        // priority HIGH and no type there are 22.
        StringBuilder sqlBuilder = new StringBuilder();
        List<Object> params = new ArrayList<>();

        // --- 1. Get General Events ---
        StringBuilder generalEventsSql = new StringBuilder("""
            SELECT 
                id AS source_id, 'GENERAL' AS event_source_type, title, description, 
                event_date, event_time, event_type, priority, lawsuit_id, client_id, 
                location, notes, notification_enabled, notification_minutes_before, 
                completed, created_at, updated_at 
            FROM calendar_events 
            WHERE event_date BETWEEN ? AND ?
            """);
        // Dates are bound as yyyy-MM-dd text, so startDate and endDate must not be null.
        params.add(startDate.format(DATE_FORMATTER));
        params.add(endDate.format(DATE_FORMATTER));
        // These filters are appended after this branch's WHERE, so they narrow only the general
        // events.
        if (eventType != null) { generalEventsSql.append(" AND event_type = ?"); params.add(eventType.name()); }
        if (priority != null) { generalEventsSql.append(" AND priority = ?"); params.add(priority.name()); }
        sqlBuilder.append(generalEventsSql);

        // --- 2. Get Court Hearings ---
        boolean includeCourtHearings = (eventType == null || eventType == CalendarEvent.EventType.COURT_HEARING) && (priority == null || priority == CalendarEvent.EventPriority.HIGH);
        // Hearing rows are always HIGH, so the whole branch is left out whenever another priority
        // is requested, instead of being filtered in SQL. Investigations below follow the same
        // rule.
        if (includeCourtHearings) {
            sqlBuilder.append(" UNION ALL ");
            // session_date holds epoch milliseconds. Dividing by 1000 and applying unixepoch gives
            // a yyyy-MM-dd date in UTC, since no localtime modifier is used, and the same
            // expression filters the range.
            sqlBuilder.append("""
                SELECT 
                    js.id AS source_id, 'JUDICIAL_SESSION' AS event_source_type,
                    'جلسة محكمة: ' || COALESCE(l.case_number, 'غير محدد') AS title,
                    'موضوع القضية: ' || COALESCE(l.case_subject, 'غير محدد') AS description,
                    strftime('%Y-%m-%d', js.session_date / 1000, 'unixepoch') AS event_date, -- تصحيح
                    js.session_time AS event_time,
                    'COURT_HEARING' AS event_type, 'HIGH' AS priority, js.lawsuit_id, l.client_id,
                    l.court_name AS location, js.notes, 1 AS notification_enabled, 120 AS notification_minutes_before, 0 AS completed, 0 AS created_at, 0 AS updated_at
                FROM judicial_sessions js LEFT JOIN lawsuits l ON js.lawsuit_id = l.id
                WHERE strftime('%Y-%m-%d', js.session_date / 1000, 'unixepoch') BETWEEN ? AND ? -- تصحيح
                """);
            params.add(startDate.format(DATE_FORMATTER)); params.add(endDate.format(DATE_FORMATTER));
        }

        // --- 3. Get Investigations ---
        boolean includeInvestigations = (eventType == null || eventType == CalendarEvent.EventType.INVESTIGATION_SESSION) && (priority == null || priority == CalendarEvent.EventPriority.HIGH);
        if (includeInvestigations) {
            sqlBuilder.append(" UNION ALL ");
            // investigation_date is compared and parsed as text, so it must already be in
            // yyyy-MM-dd form both to be selected by BETWEEN and to be parsed by the mapper.
            sqlBuilder.append("""
                SELECT 
                    pi.id AS source_id, 'PROSECUTION_INVESTIGATION' AS event_source_type,
                    'تحقيق نيابة: ' || COALESCE(l.case_number, 'غير محدد') AS title,
                    'التهم: ' || COALESCE(pi.charges, 'غير محدد') AS description,
                    pi.investigation_date AS event_date, NULL AS event_time, 'INVESTIGATION_SESSION' AS event_type, 'HIGH' AS priority,
                    pi.case_id AS lawsuit_id, l.client_id, pi.prosecution_office AS location, pi.notes,
                    1 AS notification_enabled, 180 AS notification_minutes_before, 0 AS completed, 0 AS created_at, 0 AS updated_at
                FROM prosecution_investigations pi LEFT JOIN lawsuits l ON pi.case_id = l.id
                WHERE pi.investigation_date BETWEEN ? AND ?
                """);
            params.add(startDate.format(DATE_FORMATTER)); params.add(endDate.format(DATE_FORMATTER));
        }

        // --- 4. Get Administrative Tasks ---
        boolean includeAdminTasks = (eventType == null || eventType == CalendarEvent.EventType.ADMINISTRATIVE_DEADLINE);
        // Included for any priority. Task priority varies per row, so a requested priority is
        // filtered in SQL below instead of dropping the branch.
        if (includeAdminTasks) {
            sqlBuilder.append(" UNION ALL ");
            // The CASE turns the stored priority labels into EventPriority names, with two labels
            // mapping to HIGH. status decides completed. created_date and updated_date pass
            // through as created_at and updated_at for the mapper's millisecond conversion.
            sqlBuilder.append("""
                SELECT 
                    t.id AS source_id, 'ADMINISTRATIVE_TASK' AS event_source_type,
                    t.title, t.description, t.due_date AS event_date, NULL AS event_time, 'ADMINISTRATIVE_DEADLINE' AS event_type,
                    CASE t.priority WHEN 'عاجل' THEN 'URGENT' WHEN 'هام' THEN 'HIGH' WHEN 'متوسط' THEN 'HIGH' WHEN 'عادي' THEN 'MEDIUM' ELSE 'LOW' END AS priority,
                    t.lawsuit_id, t.client_id, 'مكتب' AS location, t.notes,
                    1 AS notification_enabled, 1440 AS notification_minutes_before,
                    CASE WHEN t.status = 'مكتمل' THEN 1 ELSE 0 END AS completed,
                    t.created_date AS created_at, t.updated_date AS updated_at
                FROM administrative_tasks t
                WHERE t.due_date IS NOT NULL AND t.due_date BETWEEN ? AND ?
                """);
            params.add(startDate.format(DATE_FORMATTER)); params.add(endDate.format(DATE_FORMATTER));
            if (priority != null) {
                // This filter repeats the SQL CASE above, so the two must be kept in step. The
                // CASE maps any label it does not list to LOW.
                sqlBuilder.append(" AND (CASE t.priority WHEN 'عاجل' THEN 'URGENT' WHEN 'هام' THEN 'HIGH' WHEN 'متوسط' THEN 'HIGH' WHEN 'عادي' THEN 'MEDIUM' ELSE 'LOW' END) = ?");
                params.add(priority.name());
            }
        }

        // --- 5. Get Execution Procedures ---
        boolean includeExecutionProcedures = (eventType == null || eventType == CalendarEvent.EventType.EXECUTION_PROCEDURE);
        // Four branches read execution_procedures, each with a fixed priority. A priority filter
        // therefore compares that constant with the requested name: for example, AND 'HIGH' = ?
        // bound to URGENT removes every row of that branch.
        if (includeExecutionProcedures) {
            // REQUESTS
            sqlBuilder.append(" UNION ALL ");
            // REQUEST rows, dated by request_date.
            sqlBuilder.append("""
                SELECT
                    ep.id AS source_id, 'EXECUTION_PROCEDURE_REQUEST' AS event_source_type,
                    'تقديم طلب: ' || COALESCE(ep.procedure_type, 'غير محدد') AS title,
                    'القضية: ' || COALESCE(l.case_number, 'غير محدد') || '\nطريقة التقديم: ' || COALESCE(ep.submission_method, '-') || '\nالحالة: ' || COALESCE(ep.status, '-') AS description,
                    ep.request_date AS event_date, NULL AS event_time, 'EXECUTION_PROCEDURE' AS event_type, 'MEDIUM' AS priority,
                    ep.lawsuit_id, l.client_id, 'المحكمة' AS location, ep.ruling_text AS notes,
                    1 AS notification_enabled, 1440 AS notification_minutes_before, 0 AS completed, 0 AS created_at, 0 AS updated_at
                FROM execution_procedures ep LEFT JOIN lawsuits l ON ep.lawsuit_id = l.id
                WHERE ep.execution_type = 'REQUEST' AND ep.request_date IS NOT NULL AND ep.request_date BETWEEN ? AND ?
                """);
            params.add(startDate.format(DATE_FORMATTER)); params.add(endDate.format(DATE_FORMATTER));
            if (priority != null) { sqlBuilder.append(" AND 'MEDIUM' = ?"); params.add(priority.name()); }

             // DECISIONS
            sqlBuilder.append(" UNION ALL ");
            // Also reads REQUEST rows, but dates them by decision_date, so one procedure can
            // appear twice, once for each date.
            sqlBuilder.append("""
                SELECT
                    ep.id AS source_id, 'EXECUTION_PROCEDURE_DECISION' AS event_source_type,
                    'قرار قاضي: ' || COALESCE(ep.procedure_type, 'غير محدد') AS title,
                    'القضية: ' || COALESCE(l.case_number, 'غير محدد') || '\nالقرار: ' || COALESCE(ep.ruling_text, '-') || '\nالحالة: ' || COALESCE(ep.status, '-') AS description,
                    ep.decision_date AS event_date, NULL AS event_time, 'EXECUTION_PROCEDURE' AS event_type, 'HIGH' AS priority,
                    ep.lawsuit_id, l.client_id, 'المحكمة' AS location, ep.ruling_text AS notes,
                    1 AS notification_enabled, 1440 AS notification_minutes_before, 0 AS completed, 0 AS created_at, 0 AS updated_at
                FROM execution_procedures ep LEFT JOIN lawsuits l ON ep.lawsuit_id = l.id
                WHERE ep.execution_type = 'REQUEST' AND ep.decision_date IS NOT NULL AND ep.decision_date BETWEEN ? AND ?
                """);
            params.add(startDate.format(DATE_FORMATTER)); params.add(endDate.format(DATE_FORMATTER));
            if (priority != null) { sqlBuilder.append(" AND 'HIGH' = ?"); params.add(priority.name()); }

            // MEASURES
            sqlBuilder.append(" UNION ALL ");
            // MEASURE rows, dated by request_date. This branch uses the same event_source_type
            // text as the request branch.
            sqlBuilder.append("""
                SELECT
                    ep.id AS source_id, 'EXECUTION_PROCEDURE_REQUEST' AS event_source_type,
                    'إجراء تنفيذي: ' || COALESCE(ep.procedure_type, 'غير محدد') AS title,
                    'القضية: ' || COALESCE(l.case_number, 'غير محدد') || '\nرقم التعميم/المحضر: ' || COALESCE(ep.circular_number, '-') || '\nمأمور التنفيذ: ' || COALESCE(ep.execution_officer, '-') AS description,
                    ep.request_date AS event_date, NULL AS event_time, 'EXECUTION_PROCEDURE' AS event_type, 'HIGH' AS priority,
                    ep.lawsuit_id, l.client_id, ep.circular_number AS location, ep.result_summary AS notes,
                    1 AS notification_enabled, 1440 AS notification_minutes_before, 0 AS completed, 0 AS created_at, 0 AS updated_at
                FROM execution_procedures ep LEFT JOIN lawsuits l ON ep.lawsuit_id = l.id
                WHERE ep.execution_type = 'MEASURE' AND ep.request_date IS NOT NULL AND ep.request_date BETWEEN ? AND ?
                """);
            params.add(startDate.format(DATE_FORMATTER)); params.add(endDate.format(DATE_FORMATTER));
            if (priority != null) { sqlBuilder.append(" AND 'HIGH' = ?"); params.add(priority.name()); }

            // GRACE PERIOD DEADLINES (notices)
            sqlBuilder.append(" UNION ALL ");
            // The deadline is request_date plus grace_period_days days, for example a request date
            // plus 15 gives the date 15 days later. It serves both as event_date and in the range
            // test. Only MEASURE rows whose procedure_type contains either keyword qualify. A NULL
            // grace_period_days makes the date NULL, and the row drops out.
            sqlBuilder.append("""
                SELECT
                    ep.id AS source_id, 'EXECUTION_PROCEDURE_DECISION' AS event_source_type,
                    '🚨 انتهاء مهلة الوفاء الاختياري - قضية: ' || COALESCE(l.case_number, 'غير محدد') AS title,
                    'إعلان: ' || COALESCE(ep.procedure_type, 'غير محدد') || '\nالمهلة: ' || ep.grace_period_days || ' يومًا\nمأمور التنفيذ: ' || COALESCE(ep.execution_officer, '-') AS description,
                    date(ep.request_date, '+' || ep.grace_period_days || ' days') AS event_date, NULL AS event_time,
                    'EXECUTION_PROCEDURE' AS event_type, 'URGENT' AS priority,
                    ep.lawsuit_id, l.client_id, ep.circular_number AS location, ep.result_summary AS notes,
                    1 AS notification_enabled, 1440 AS notification_minutes_before, 0 AS completed, 0 AS created_at, 0 AS updated_at
                FROM execution_procedures ep LEFT JOIN lawsuits l ON ep.lawsuit_id = l.id
                WHERE ep.execution_type = 'MEASURE'
                  AND ep.request_date IS NOT NULL
                  AND (ep.procedure_type LIKE '%إعلان%' OR ep.procedure_type LIKE '%إخطار%')
                  AND date(ep.request_date, '+' || ep.grace_period_days || ' days') BETWEEN ? AND ?
                """);
            params.add(startDate.format(DATE_FORMATTER)); params.add(endDate.format(DATE_FORMATTER));
            if (priority != null) { sqlBuilder.append(" AND 'URGENT' = ?"); params.add(priority.name()); }
        }

        // Final sort
        sqlBuilder.append(" ORDER BY event_date ASC, event_time ASC");

        // Execute the query
        List<CalendarEvent> events = new ArrayList<>();
        // The single ORDER BY after the last branch sorts the whole union by the first SELECT's
        // column names. NULL times, which most non-general rows have, sort first within a date.
        // Parameters are bound with setObject as Strings, in list order.
        try (Connection conn = DatabaseManager.getConnection(); PreparedStatement stmt = conn.prepareStatement(sqlBuilder.toString())) {
            for (int i = 0; i < params.size(); i++) { stmt.setObject(i + 1, params.get(i)); }
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) { events.add(mapUnifiedEventFromResultSet(rs)); }
            }
        } catch (SQLException e) {
            logger.error("[CalendarDAO] Error executing unified event query: " + e.getMessage());
             e.printStackTrace();
        }
        // On a SQL failure this holds the rows mapped before the error, usually none.
        return events;
    }

    /**
     * Unlike mapEventFromResultSet, this mapper does not throw on bad dates or times: unparsable
     * values are logged and left unset. A NULL or unknown event_type becomes OTHER and a NULL or
     * unknown priority becomes MEDIUM, since valueOf throws on null as well.
     */
    private CalendarEvent mapUnifiedEventFromResultSet(ResultSet rs) throws SQLException {
        CalendarEvent event = new CalendarEvent();
        event.setSourceId(rs.getInt("source_id"));
        event.setSourceType(rs.getString("event_source_type"));
        event.setTitle(rs.getString("title")); event.setDescription(rs.getString("description"));
        String eventDateStr = rs.getString("event_date");
        if (eventDateStr != null && !eventDateStr.isEmpty()) { try { event.setEventDate(LocalDate.parse(eventDateStr, DATE_FORMATTER)); } catch (DateTimeParseException e) { logger.error("[CalendarDAO] Could not parse event date: " + eventDateStr); } }
        String eventTimeStr = rs.getString("event_time");
        // Tries HH:mm:ss first and then HH:mm, so a time stored as 09:30 still parses. Any other
        // form is logged and left unset.
        if (eventTimeStr != null && !eventTimeStr.isEmpty()) { try { event.setEventTime(LocalTime.parse(eventTimeStr, DateTimeFormatter.ofPattern("HH:mm:ss"))); } catch (DateTimeParseException e) { try { event.setEventTime(LocalTime.parse(eventTimeStr, DateTimeFormatter.ofPattern("HH:mm"))); } catch (DateTimeParseException e2) { logger.error("[CalendarDAO] Could not parse event time: " + eventTimeStr); } }}
        try { event.setEventType(CalendarEvent.EventType.valueOf(rs.getString("event_type"))); } catch (Exception e) { event.setEventType(CalendarEvent.EventType.OTHER); }
        try { event.setPriority(CalendarEvent.EventPriority.valueOf(rs.getString("priority"))); } catch (Exception e) { event.setPriority(CalendarEvent.EventPriority.MEDIUM); }
        event.setLawsuitId(rs.getInt("lawsuit_id")); event.setClientId(rs.getInt("client_id"));
        event.setLocation(rs.getString("location")); event.setNotes(rs.getString("notes"));
        event.setNotificationEnabled(rs.getInt("notification_enabled") == 1);
        event.setNotificationMinutesBefore(rs.getInt("notification_minutes_before"));
        event.setCompleted(rs.getInt("completed") == 1);
        // The non-general branches return 0 here, so their createdAt and updatedAt stay unset.
        long createdAt = rs.getLong("created_at"); if (createdAt > 0) { event.setCreatedAt(LocalDateTime.ofEpochSecond(createdAt / 1000, 0, ZoneId.systemDefault().getRules().getOffset(Instant.now()))); }
        long updatedAt = rs.getLong("updated_at"); if (updatedAt > 0) { event.setUpdatedAt(LocalDateTime.ofEpochSecond(updatedAt / 1000, 0, ZoneId.systemDefault().getRules().getOffset(Instant.now()))); }
        // id is set to source_id, so it is a calendar_events key only when sourceType is GENERAL.
        // An id from another source may equal an unrelated calendar event's id.
        event.setId(rs.getInt("source_id"));
        return event;
    }
}
