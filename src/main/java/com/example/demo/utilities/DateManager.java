package com.example.demo.utilities;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.chrono.HijrahDate;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

/**
 * Formats dates app-wide in Hijri or Gregorian form, per the calendar settings in AppSettings.
 * The settings are cached here; refresh() re-reads them after they change.
 */
public class DateManager {

    private static final String[] HIJRI_MONTHS = {"محرم", "صفر", "ربيع الأول", "ربيع الثاني",
            "جمادى الأولى", "جمادى الآخرة", "رجب", "شعبان", "رمضان", "شوال", "ذو القعدة", "ذو الحجة"};
    private static final String[] GREGORIAN_MONTHS = {"يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو",
            "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر"};
    // Indexed by DayOfWeek.getValue() - 1 (Monday first).
    private static final String[] DAY_NAMES = {"الاثنين", "الثلاثاء", "الأربعاء", "الخميس",
            "الجمعة", "السبت", "الأحد"};

    /**
     * Created eagerly, and the constructor calls refresh(). AppSettings is therefore first read
     * when this class loads.
     */
    private static final DateManager INSTANCE = new DateManager();

    /**
     * volatile, so a refresh() on one thread is seen by formatters on other threads. The mode and
     * the offset are written one after the other, not as a pair.
     */
    private volatile boolean hijriMode;
    private volatile int hijriOffset;

    private DateManager() {
        refresh();
    }

    public static DateManager getInstance() {
        return INSTANCE;
    }

    /** Re-reads the calendar mode and Hijri offset from AppSettings. */
    public void refresh() {
        hijriMode = AppSettings.isHijriMode();
        hijriOffset = AppSettings.getHijriOffset();
    }

    public boolean isHijriMode() {
        return hijriMode;
    }

    public int getHijriOffset() {
        return hijriOffset;
    }

    /** Hijri date of a Gregorian date, with the user's offset added on the Hijri side. */
    public HijrahDate toHijriDate(LocalDate date) {
        if (date == null) return null;
        HijrahDate hijri = HijrahDate.from(date);
        // The offset is a number of days and may be negative; for example, -1 turns 5 رمضان into 4
        // رمضان. HijrahDate.from throws DateTimeException for dates outside the range the Hijrah
        // calendar supports.
        return hijriOffset != 0 ? hijri.plus(hijriOffset, ChronoUnit.DAYS) : hijri;
    }

    /** e.g. "5 رمضان 1446 هـ" or "5 مارس 2025"; "" for null. */
    public String formatDate(LocalDate date) {
        if (date == null) return "";
        if (hijriMode) {
            HijrahDate h = toHijriDate(date);
            // Locale.US keeps the digits Latin whatever the default locale is. Month 1..12 maps to
            // array index 0..11.
            return String.format(Locale.US, "%d %s %d هـ", h.get(ChronoField.DAY_OF_MONTH),
                    HIJRI_MONTHS[h.get(ChronoField.MONTH_OF_YEAR) - 1], h.get(ChronoField.YEAR));
        }
        return String.format(Locale.US, "%d %s %d", date.getDayOfMonth(),
                GREGORIAN_MONTHS[date.getMonthValue() - 1], date.getYear());
    }

    /** e.g. "05/09/1446 هـ" or "05/03/2025"; "" for null. */
    public String formatDateNumeric(LocalDate date) {
        if (date == null) return "";
        if (hijriMode) {
            HijrahDate h = toHijriDate(date);
            return String.format(Locale.US, "%02d/%02d/%d هـ", h.get(ChronoField.DAY_OF_MONTH),
                    h.get(ChronoField.MONTH_OF_YEAR), h.get(ChronoField.YEAR));
        }
        return String.format(Locale.US, "%02d/%02d/%d", date.getDayOfMonth(), date.getMonthValue(), date.getYear());
    }

    /** The date as formatDate gives it, followed by the time (HH:mm); "" for null. */
    public String formatDateTime(LocalDateTime dateTime) {
        if (dateTime == null) return "";
        return formatDate(dateTime.toLocalDate())
                + String.format(Locale.US, " %02d:%02d", dateTime.getHour(), dateTime.getMinute());
    }

    /** e.g. "الأربعاء، 5 مارس 2025"; "" for null. */
    public String formatDateWithDayName(LocalDate date) {
        if (date == null) return "";
        // Monday has the value 1, which maps to index 0 of DAY_NAMES.
        return DAY_NAMES[date.getDayOfWeek().getValue() - 1] + "، " + formatDate(date);
    }

    /** The 12 month names (0-based) of the current mode. */
    public String[] getMonthNames() {
        return hijriMode ? getHijriMonthNames() : getGregorianMonthNames();
    }

    /** Name of month 1..12 in the current mode, "" when out of range. */
    public String getMonthName(int month) {
        if (month < 1 || month > 12) return "";
        return getMonthNames()[month - 1];
    }

    public String[] getHijriMonthNames() {
        // Returns a copy so callers cannot change the shared array. HijriDateConverter looks month
        // names up by their position in these arrays, so the order must stay with month 1 first.
        return HIJRI_MONTHS.clone();
    }

    public String[] getGregorianMonthNames() {
        return GREGORIAN_MONTHS.clone();
    }
}
