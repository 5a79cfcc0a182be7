/*
 * Checks that DateManager writes a date in Hijri form, moved by the Hijri day offset, or in
 * Gregorian form, as AppSettings selects. It also checks that HijriDateConverter reads its own
 * text and DateManager's numeric text back to the same LocalDate. The settings are global, so each
 * test saves them first and restores them afterwards.
 */
package com.example.demo.utilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Dates as the program shows them: the calendar settings are saved through AppSettings and
 * DateManager re-reads them, as the settings screen does; HijriDateConverter parses back what it
 * shows. 1 March 2025 is 1 Ramadan 1446 (Umm al-Qura).
 */
class DateManagerTest {

    private static final LocalDate RAMADAN_1 = LocalDate.of(2025, 3, 1);
    private boolean hijriBefore;
    private int offsetBefore;

    @BeforeEach
    void keepSettings() {
        // Saved here because every test changes these shared settings through useCalendar.
        hijriBefore = AppSettings.isHijriMode();
        offsetBefore = AppSettings.getHijriOffset();
    }

    @AfterEach
    void restoreSettings() {
        useCalendar(hijriBefore, offsetBefore);
    }

    private static DateManager useCalendar(boolean hijri, int offset) {
        AppSettings.setHijriMode(hijri);
        AppSettings.setHijriOffset(offset);
        // Runs after both setters, so the refresh sees the new mode and offset together.
        DateManager.getInstance().refresh();
        return DateManager.getInstance();
    }

    @Test
    void formatsHijriWithOffsetAndGregorian() {
        // Offset -1 moves 1 Ramadan back a day to 29 Sha'ban 1446, month 08, a Saturday; offset 1
        // below gives 2 Ramadan.
        DateManager dm = useCalendar(true, -1);
        assertEquals("29 شعبان 1446 هـ", dm.formatDate(RAMADAN_1));
        assertEquals("29/08/1446 هـ", dm.formatDateNumeric(RAMADAN_1));
        assertEquals("السبت، 29 شعبان 1446 هـ", dm.formatDateWithDayName(RAMADAN_1));

        dm = useCalendar(true, 1);
        assertEquals("2 رمضان 1446 هـ", dm.formatDate(RAMADAN_1));

        // In Gregorian mode the offset is not applied: the date is still 1 March.
        dm = useCalendar(false, 1);
        assertEquals("1 مارس 2025", dm.formatDate(RAMADAN_1));
        assertEquals("01/03/2025", dm.formatDateNumeric(RAMADAN_1));
    }

    @Test
    void converterReadsBackWhatItShows() {
        HijriDateConverter converter = new HijriDateConverter();
        DateManager dm = useCalendar(true, -1);
        for (LocalDate date : new LocalDate[]{RAMADAN_1, LocalDate.of(2025, 3, 30), LocalDate.of(2024, 12, 31)}) {
            assertEquals(date, converter.fromString(converter.toString(date)));
            assertEquals(date, converter.fromString(dm.formatDateNumeric(date)));
        }
        assertEquals(RAMADAN_1, converter.fromString("1 مارس 2025"));

        useCalendar(false, 0);
        assertEquals("1 مارس 2025", converter.toString(RAMADAN_1));
        assertEquals(RAMADAN_1, converter.fromString("01/03/2025"));
        // Year-first text and Arabic-Indic digits parse too; an impossible day such as 31 February
        // gives null, not a rolled-over date.
        assertEquals(RAMADAN_1, converter.fromString("2025/03/01"));
        assertEquals(RAMADAN_1, converter.fromString("٠١/٠٣/٢٠٢٥"));
        assertNull(converter.fromString("31/02/2025"));
    }
}
