package com.example.demo.utilities;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.chrono.HijrahDate;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.control.DatePicker;
import javafx.util.StringConverter;

/**
 * Shows dates in DateManager's mode (Hijri or Gregorian) and parses such text back to a
 * Gregorian LocalDate. Accepted input: "5 رمضان 1446 هـ", "5 مارس 2025", "05/09/1446 هـ",
 * "05/03/2025", "2025-03-05", "2025/03/05", in Latin or Arabic-Indic digits (numeric dates are Hijri
 * when marked with هـ or when Hijri mode is on).
 */
public class HijriDateConverter extends StringConverter<LocalDate> {

    /**
     * UNICODE_CHARACTER_CLASS makes \d match Arabic-Indic digits as well. Integer.parseInt accepts
     * those digits too.
     */
    private static final Pattern NAMED = Pattern.compile("(\\d{1,2})\\s+(.+?)\\s+(\\d{1,4})\\s*(هـ|م)?", Pattern.UNICODE_CHARACTER_CLASS);
    private static final Pattern NUMERIC = Pattern.compile("(\\d{1,2})[/\\-.](\\d{1,2})[/\\-.](\\d{1,4})\\s*(هـ|م)?", Pattern.UNICODE_CHARACTER_CLASS);
    private static final Pattern YEAR_FIRST = Pattern.compile("(\\d{4})[/\\-.](\\d{1,2})[/\\-.](\\d{1,2})\\s*(هـ|م)?", Pattern.UNICODE_CHARACTER_CLASS);

    @Override
    public String toString(LocalDate date) {
        return DateManager.getInstance().formatDate(date);
    }

    @Override
    public LocalDate fromString(String text) {
        if (text == null || text.trim().isEmpty()) return null;
        String s = text.trim();
        DateManager dm = DateManager.getInstance();
        try {
            Matcher m = NUMERIC.matcher(s);
            // NUMERIC is tried first. "2025-03-05" fails it because its first field allows only
            // two digits, so that input falls through to YEAR_FIRST.
            boolean dayFirst = m.matches();
            if (!dayFirst) m = YEAR_FIRST.matcher(s);
            if (dayFirst || m.matches()) {
                int day = Integer.parseInt(m.group(dayFirst ? 1 : 3));
                int month = Integer.parseInt(m.group(2));
                int year = Integer.parseInt(m.group(dayFirst ? 3 : 1));
                // An explicit م forces Gregorian even in Hijri mode. Without a marker, the current
                // mode decides.
                boolean hijri = m.group(4) != null ? m.group(4).equals("هـ") : hijriMode();
                return hijri ? fromHijri(year, month, day) : LocalDate.of(year, month, day);
            }
            m = NAMED.matcher(s);
            if (m.matches()) {
                int day = Integer.parseInt(m.group(1));
                int year = Integer.parseInt(m.group(3));
                String name = m.group(2).trim();
                // The month name must equal an entry exactly after trimming. Hijri names are
                // checked before Gregorian names.
                int hijriMonth = Arrays.asList(dm.getHijriMonthNames()).indexOf(name) + 1;
                if (hijriMonth > 0) return fromHijri(year, hijriMonth, day);
                int month = Arrays.asList(dm.getGregorianMonthNames()).indexOf(name) + 1;
                if (month > 0) return LocalDate.of(year, month, day);
            }
        } catch (DateTimeException e) {
            return null;
        }
        return null;
    }

    /** Gregorian date of a Hijri date, with the offset taken back off. */
    private LocalDate fromHijri(int year, int month, int day) {
        LocalDate date = LocalDate.from(HijrahDate.of(year, month, day));
        // This is the inverse of DateManager.toHijriDate, which adds the offset. A date formatted
        // and then parsed back returns to the same LocalDate.
        return date.minusDays(hijriOffset());
    }

    /** Whether unmarked numeric dates are Hijri; a picker with its own settings overrides it. */
    protected boolean hijriMode() {
        return DateManager.getInstance().isHijriMode();
    }

    /** The Hijri offset taken back off; a picker with its own settings overrides it. */
    protected int hijriOffset() {
        return DateManager.getInstance().getHijriOffset();
    }

    public static void applyTo(DatePicker datePicker) {
        datePicker.setConverter(new HijriDateConverter());
    }

    public static void applyToAll(DatePicker... datePickers) {
        for (DatePicker datePicker : datePickers) {
            // Null pickers are skipped rather than rejected.
            if (datePicker != null) {
                applyTo(datePicker);
            }
        }
    }
}
