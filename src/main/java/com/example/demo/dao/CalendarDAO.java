/*
 * Declares the calendar event store: create, update and delete, lookups by id, date, range, type,
 * priority, lawsuit or client, status-based lists and counts, completion toggles, text search, and
 * month or week views. Update, delete and the two mark methods report their outcome as a boolean.
 */
package com.example.demo.dao;

import com.example.demo.model.CalendarEvent;

import java.time.LocalDate;
import java.util.List;

/**
 * Data access for calendar events. Methods declare no checked exceptions.
 */
public interface CalendarDAO {
    int addEvent(CalendarEvent event);
    boolean updateEvent(CalendarEvent event);
    boolean deleteEvent(int eventId);
    CalendarEvent getEventById(int eventId);
    List<CalendarEvent> getAllEvents();
    List<CalendarEvent> getEventsByDate(LocalDate date);
    List<CalendarEvent> getEventsByDateRange(LocalDate startDate, LocalDate endDate);
    List<CalendarEvent> getEventsByType(CalendarEvent.EventType eventType);
    List<CalendarEvent> getEventsByPriority(CalendarEvent.EventPriority priority);
    List<CalendarEvent> getEventsByLawsuit(int lawsuitId);
    List<CalendarEvent> getEventsByClient(int clientId);
    List<CalendarEvent> getUpcomingEvents();
    List<CalendarEvent> getOverdueEvents();
    List<CalendarEvent> getTodayEvents();
    List<CalendarEvent> getCompletedEvents();
    List<CalendarEvent> getPendingEvents();
    List<CalendarEvent> getEventsNeedingNotification();
    boolean markEventCompleted(int eventId);
    boolean markEventPending(int eventId);
    List<CalendarEvent> searchEvents(String searchTerm);
    List<CalendarEvent> getEventsForMonth(int year, int month);
    List<CalendarEvent> getEventsForWeek(LocalDate weekStart);
    int getEventCountByType(CalendarEvent.EventType eventType);
    int getEventCountByPriority(CalendarEvent.EventPriority priority);
    int getTotalEventCount();
    int getCompletedEventCount();
    int getPendingEventCount();
    /**
     * Takes a date range together with a type and a priority, so a single call can serve a
     * filtered calendar view.
     */
    List<CalendarEvent> getUnifiedEvents(LocalDate startDate, LocalDate endDate, CalendarEvent.EventType eventType, CalendarEvent.EventPriority priority);
}
