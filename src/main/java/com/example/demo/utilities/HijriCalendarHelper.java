package com.example.demo.utilities;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.chrono.HijrahDate;
import java.time.temporal.ChronoField;

/**
 * Utility class for Hijri calendar calculations in calendar components.
 * Provides methods to get the first and last valid days of Hijri months
 * and calculate days in month with proper offset support.
 */
public final class HijriCalendarHelper {

    // Prevent instantiation
    private HijriCalendarHelper() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    // ========== Methods Applying Offset ==========

    /**
     * Get the first day of a specific Hijri month as a Gregorian LocalDate
     * Applies Hijri offset to match the intended calendar conversion.
     *
     * @param hijriYear The Hijri year
     * @param hijriMonth The Hijri month (1-12)
     * @return First day of the month as LocalDate with offset applied
     */
    public static LocalDate getFirstDayOfHijriMonth(int hijriYear, int hijriMonth) {
        if (hijriMonth < 1 || hijriMonth > 12) {
            throw new IllegalArgumentException("Hijri month must be between 1 and 12, got: " + hijriMonth);
        }

        // Create first day of the Hijri month
        HijrahDate firstDayHijri = HijrahDate.of(hijriYear, hijriMonth, 1);

        // Convert to Gregorian
        LocalDate gregorianDate = LocalDate.from(firstDayHijri);

        // Apply Hijri offset
        int offset = DateManager.getInstance().getHijriOffset();
        // The stored offset is subtracted from the Gregorian date, so an offset of +1 moves the
        // first day one day earlier, e.g. a month computed to start on the 10th is shown as
        // starting on the 9th. Zero leaves the library conversion unchanged.
        if (offset != 0) {
            // Adjust Gregorian date based on offset
            // If offset is positive, we need to subtract to get the intended Hijri date
            gregorianDate = gregorianDate.minusDays(offset);
        }

        return gregorianDate;
    }

    /**
     * Get the first day of a specific Hijri month as Gregorian LocalDate
     * WITHOUT applying Hijri offset - returns the actual calculated date.
     *
     * @param hijriYear The Hijri year
     * @param hijriMonth The Hijri month (1-12)
     * @return First day of the month as LocalDate (no offset applied)
     */
    public static LocalDate getFirstDayOfHijriMonthRaw(int hijriYear, int hijriMonth) {
        if (hijriMonth < 1 || hijriMonth > 12) {
            throw new IllegalArgumentException("Hijri month must be between 1 and 12, got: " + hijriMonth);
        }
        HijrahDate firstDayHijri = HijrahDate.of(hijriYear, hijriMonth, 1);
        return LocalDate.from(firstDayHijri);
    }

    /**
     * Get the first day of the current Hijri month as Gregorian LocalDate
     * Uses DateManager to get current Hijri date with offset applied.
     *
     * @return First day of current Hijri month as LocalDate with offset
     */
    public static LocalDate getFirstDayOfCurrentHijriMonth() {
        // The current month is read through DateManager's conversion, so near a month boundary the
        // year and month chosen here can differ from a plain HijrahDate.now().
        HijrahDate today = DateManager.getInstance().toHijriDate(LocalDate.now());
        int hijriYear = today.get(ChronoField.YEAR);
        int hijriMonth = today.get(ChronoField.MONTH_OF_YEAR);
        return getFirstDayOfHijriMonth(hijriYear, hijriMonth);
    }

    /**
     * Get the last day of a specific Hijri month as Gregorian LocalDate
     * Applies Hijri offset to match the intended calendar conversion.
     *
     * @param hijriYear The Hijri year
     * @param hijriMonth The Hijri month (1-12)
     * @return Last day of the month as LocalDate with offset applied
     */
    public static LocalDate getLastDayOfHijriMonth(int hijriYear, int hijriMonth) {
        if (hijriMonth < 1 || hijriMonth > 12) {
            throw new IllegalArgumentException("Hijri month must be between 1 and 12, got: " + hijriMonth);
        }
        HijrahDate firstDayHijri = HijrahDate.of(hijriYear, hijriMonth, 1);
        // Hijri months differ in length, so the last day is taken from the month's own length
        // rather than a fixed 30, which HijrahDate.of would reject for a 29-day month.
        int daysInMonth = firstDayHijri.lengthOfMonth();
        HijrahDate lastDayHijri = HijrahDate.of(hijriYear, hijriMonth, daysInMonth);
        LocalDate gregorianDate = LocalDate.from(lastDayHijri);

        // Apply Hijri offset
        int offset = DateManager.getInstance().getHijriOffset();
        // Same sign rule as the first-day method, so first and last day shift together and the
        // month keeps its length.
        if (offset != 0) {
            gregorianDate = gregorianDate.minusDays(offset);
        }

        return gregorianDate;
    }

    /**
     * Get the last day of a specific Hijri month as Gregorian LocalDate
     * WITHOUT applying Hijri offset - returns the actual calculated date.
     *
     * @param hijriYear The Hijri year
     * @param hijriMonth The Hijri month (1-12)
     * @return Last day of the month as LocalDate (no offset applied)
     */
    public static LocalDate getLastDayOfHijriMonthRaw(int hijriYear, int hijriMonth) {
        if (hijriMonth < 1 || hijriMonth > 12) {
            throw new IllegalArgumentException("Hijri month must be between 1 and 12, got: " + hijriMonth);
        }
        HijrahDate firstDayHijri = HijrahDate.of(hijriYear, hijriMonth, 1);
        int daysInMonth = firstDayHijri.lengthOfMonth();
        HijrahDate lastDayHijri = HijrahDate.of(hijriYear, hijriMonth, daysInMonth);
        return LocalDate.from(lastDayHijri);
    }

    /**
     * Get the last day of the current Hijri month as Gregorian LocalDate
     * Uses DateManager to get current Hijri date with offset applied.
     *
     * @return Last day of current Hijri month as LocalDate with offset
     */
    public static LocalDate getLastDayOfCurrentHijriMonth() {
        HijrahDate today = DateManager.getInstance().toHijriDate(LocalDate.now());
        int hijriYear = today.get(ChronoField.YEAR);
        int hijriMonth = today.get(ChronoField.MONTH_OF_YEAR);
        return getLastDayOfHijriMonth(hijriYear, hijriMonth);
    }

    /**
     * Get the number of days in a specific Hijri month
     *
     * @param hijriYear The Hijri year
     * @param hijriMonth The Hijri month (1-12)
     * @return Number of days in the month (29 or 30 for Hijri months)
     */
    public static int getDaysInHijriMonth(int hijriYear, int hijriMonth) {
        if (hijriMonth < 1 || hijriMonth > 12) {
            throw new IllegalArgumentException("Hijri month must be between 1 and 12, got: " + hijriMonth);
        }
        HijrahDate firstDayHijri = HijrahDate.of(hijriYear, hijriMonth, 1);
        return firstDayHijri.lengthOfMonth();
    }

    /**
     * Get the number of days in the current Hijri month
     * Uses DateManager to get current Hijri date with offset applied.
     *
     * @return Number of days in current Hijri month
     */
    public static int getDaysInCurrentHijriMonth() {
        HijrahDate today = DateManager.getInstance().toHijriDate(LocalDate.now());
        int hijriYear = today.get(ChronoField.YEAR);
        int hijriMonth = today.get(ChronoField.MONTH_OF_YEAR);
        return getDaysInHijriMonth(hijriYear, hijriMonth);
    }

    /**
     * Convert Hijri month grid position to actual date
     * Takes into account both the Hijri month layout and Gregorian month layout.
     *
     * @param row Grid row (0-5)
     * @param column Grid column (0-6)
     * @param hijriYear Current Hijri year being displayed
     * @param hijriMonth Current Hijri month being displayed (1-12)
     * @param gregorianYearMonth Gregorian month that needs to be displayed (for proper grid layout)
     * @return LocalDate for the grid position
     * @throws IllegalArgumentException if the position or the month for the current mode is invalid
     */
    public static LocalDate convertGridPositionToDate(
            int row, int column,
            int hijriYear, int hijriMonth,
            YearMonth gregorianYearMonth) {

        // A grid of 6 rows by 7 columns covers 42 days, which is enough for any month that starts
        // late in the week.
        if (row < 0 || row > 5) {
            throw new IllegalArgumentException("Row must be between 0 and 5, got: " + row);
        }
        if (column < 0 || column > 6) {
            throw new IllegalArgumentException("Column must be between 0 and 6, got: " + column);
        }

        DateManager dateManager = DateManager.getInstance();

        // We need to position the Gregorian dates within the Hijri grid layout
        LocalDate firstDayOfCalendar;

        // Only Hijri mode checks the Hijri month; Gregorian mode ignores the Hijri year and month
        // entirely, so zeros are allowed there.
        if (dateManager.isHijriMode()) {
            // In Hijri mode, calculate from the first day of the Hijri month
            if (hijriMonth < 1 || hijriMonth > 12) {
                throw new IllegalArgumentException("Hijri month must be between 1 and 12, got: " + hijriMonth);
            }

            HijrahDate firstHijriDayOfMonth = HijrahDate.of(hijriYear, hijriMonth, 1);
            LocalDate firstGregorianDayOfHijriMonth = LocalDate.from(firstHijriDayOfMonth);

            // Apply Hijri offset
            int offset = dateManager.getHijriOffset();
            if (offset != 0) {
                firstGregorianDayOfHijriMonth = firstGregorianDayOfHijriMonth.minusDays(offset);
            }

            // Find the Saturday on or before the first day of the Hijri month
            int dayOfWeekArabic = convertToArabicDayOfWeek(firstGregorianDayOfHijriMonth.getDayOfWeek());
            // Moves back to the Saturday that opens the grid's first row. For example, a month
            // starting on a Tuesday gives index 3, so the grid starts three days earlier.
            firstDayOfCalendar = firstGregorianDayOfHijriMonth.minusDays(dayOfWeekArabic);
        } else {
            // In Gregorian mode, use the provided Gregorian month
            if (gregorianYearMonth == null) {
                throw new IllegalArgumentException("Gregorian YearMonth cannot be null in Gregorian mode");
            }

            LocalDate firstDayOfMonth = gregorianYearMonth.atDay(1);
            int dayOfWeekArabic = convertToArabicDayOfWeek(firstDayOfMonth.getDayOfWeek());
            firstDayOfCalendar = firstDayOfMonth.minusDays(dayOfWeekArabic);
        }

        // Cells are counted row by row from the grid start. For example, row 2, column 3 gives 17
        // days after the first Saturday.
        int daysToAdd = (row * 7) + column;
        return firstDayOfCalendar.plusDays(daysToAdd);
    }

    /**
     * Convert grid position to actual date using only a Gregorian month.
     * Passes Hijri month 0, so this throws when Hijri mode is active.
     *
     * @param row Grid row (0-5)
     * @param column Grid column (0-6)
     * @param gregorianYearMonth Gregorian month that needs to be displayed
     * @return LocalDate for the grid position
     */
    public static LocalDate convertGridPositionToDate(int row, int column, YearMonth gregorianYearMonth) {
        // Hijri month 0 fails the 1 to 12 check, so this overload only works while DateManager is
        // in Gregorian mode.
        return convertGridPositionToDate(row, column, 0, 0, gregorianYearMonth);
    }

    /**
     * Convert Java's DayOfWeek to Arabic weekday (Saturday = 0, Sunday = 1, etc.)
     *
     * @param dayOfWeek Java DayOfWeek
     * @return Arabic weekday index (0-6)
     */
    private static int convertToArabicDayOfWeek(java.time.DayOfWeek dayOfWeek) {
        // The week starts on Saturday, so Saturday maps to 0 and Friday to 6. The switch covers
        // every DayOfWeek, so it needs no default branch.
        return switch (dayOfWeek) {
            case SATURDAY -> 0;
            case SUNDAY -> 1;
            case MONDAY -> 2;
            case TUESDAY -> 3;
            case WEDNESDAY -> 4;
            case THURSDAY -> 5;
            case FRIDAY -> 6;
        };
    }
}
