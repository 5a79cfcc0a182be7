package com.example.demo.utilities;

import java.time.LocalDate;

import javafx.scene.control.DatePicker;

/**
 * Factory utility class for creating DatePicker instances with Hijri support.
 * Provides convenience methods for creating properly configured DatePickers
 * throughout the application.
 */
public final class DatePickerFactory {

    /**
     * Throwing rather than only being private also blocks construction through reflection, so no
     * instance of this holder of static methods can ever exist.
     */
    private DatePickerFactory() {
        // Utility class
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    /**
     * Creates a new HijriDatePicker with current settings.
     *
     * @return A new HijriDatePicker instance
     */
    public static HijriDatePicker createDatePicker() {
        return new HijriDatePicker();
    }

    /**
     * Creates a new HijriDatePicker with a specific initial date.
     *
     * @param initialDate The initial date value
     * @return A new HijriDatePicker instance with the specified date
     */
    public static HijriDatePicker createDatePicker(LocalDate initialDate) {
        return new HijriDatePicker(initialDate);
    }

    /**
     * Creates a new HijriDatePicker forced to Hijri mode.
     *
     * @return A new HijriDatePicker that always displays Hijri dates
     */
    public static HijriDatePicker createHijriDatePicker() {
        return HijriDatePicker.createWithMode(true);
    }

    /**
     * Creates a new HijriDatePicker forced to Hijri mode with initial date.
     *
     * @param initialDate The initial date value
     * @return A new HijriDatePicker that always displays Hijri dates
     */
    public static HijriDatePicker createHijriDatePicker(LocalDate initialDate) {
        // The mode is fixed before the value is set, so the first display of the initial date
        // already uses the forced Hijri calendar.
        HijriDatePicker picker = HijriDatePicker.createWithMode(true);
        picker.setValue(initialDate);
        return picker;
    }

    /**
     * Creates a new HijriDatePicker forced to Gregorian mode.
     *
     * @return A new HijriDatePicker that always displays Gregorian dates
     */
    public static HijriDatePicker createGregorianDatePicker() {
        return HijriDatePicker.createWithMode(false);
    }

    /**
     * Creates a new HijriDatePicker forced to Gregorian mode with initial date.
     *
     * @param initialDate The initial date value
     * @return A new HijriDatePicker that always displays Gregorian dates
     */
    public static HijriDatePicker createGregorianDatePicker(LocalDate initialDate) {
        // The value is set after creation, mirroring the Hijri variant; a null initialDate is
        // passed straight to setValue.
        HijriDatePicker picker = HijriDatePicker.createWithMode(false);
        picker.setValue(initialDate);
        return picker;
    }

    /**
     * Creates a HijriDatePicker with custom mode and offset settings.
     *
     * @param forceHijri Whether to show Hijri dates
     * @param offset The day offset for Hijri conversion
     * @return A new HijriDatePicker with the specified settings
     */
    public static HijriDatePicker createDatePickerWithSettings(boolean forceHijri, int offset) {
        return HijriDatePicker.createWithSettings(forceHijri, offset);
    }

    /**
     * Creates a HijriDatePicker with custom settings and initial date.
     *
     * @param initialDate The initial date value
     * @param forceHijri Whether to show Hijri dates
     * @param offset The day offset for Hijri conversion
     * @return A new HijriDatePicker with the specified settings and date
     */
    public static HijriDatePicker createDatePickerWithSettings(LocalDate initialDate, boolean forceHijri, int offset) {
        // Here the initial date is set unconditionally, so null is passed through, unlike
        // createConfiguredDatePicker, which skips a null date.
        HijriDatePicker picker = HijriDatePicker.createWithSettings(forceHijri, offset);
        picker.setValue(initialDate);
        return picker;
    }

    /**
     * Returns a HijriDatePicker for the given DatePicker.
     *
     * @param datePicker The DatePicker to wrap
     * @return The same instance if it is already a HijriDatePicker, a HijriDatePicker
     *         built from it otherwise, or a new HijriDatePicker if it is null
     */
    public static HijriDatePicker applyHijriSupport(DatePicker datePicker) {
        // A null argument yields a fresh picker with current settings rather than an exception, so
        // callers always receive a usable picker.
        if (datePicker == null) {
            return new HijriDatePicker();
        }

        // An existing HijriDatePicker is returned as is, so applying support twice returns the
        // same instance and no second picker is built.
        if (datePicker instanceof HijriDatePicker) {
            return (HijriDatePicker) datePicker;
        }

        return HijriDatePicker.fromDatePicker(datePicker);
    }

    /**
     * Applies the HijriDateConverter to an existing DatePicker.
     * This modifies the DatePicker in-place to support Hijri dates.
     *
     * @param datePicker The DatePicker to enhance
     */
    public static void applyHijriConverter(DatePicker datePicker) {
        // Null is ignored silently; only a non-null picker is changed in place.
        if (datePicker != null) {
            HijriDateConverter.applyTo(datePicker);
        }
    }

    /**
     * Applies the HijriDateConverter to all provided DatePickers.
     *
     * @param datePickers The DatePickers to enhance
     */
    public static void applyHijriConverterToAll(DatePicker... datePickers) {
        // Only a null array is screened here; null elements inside the array are passed on to
        // applyToAll unchecked.
        if (datePickers != null) {
            HijriDateConverter.applyToAll(datePickers);
        }
    }

    /**
     * Checks if Hijri date mode is currently enabled in the application settings.
     *
     * @return true if Hijri dates should be displayed
     */
    public static boolean isHijriModeEnabled() {
        return DateManager.getInstance().isHijriMode();
    }

    /**
     * Gets the current Hijri offset from application settings.
     *
     * @return The offset value
     */
    public static int getCurrentOffset() {
        return DateManager.getInstance().getHijriOffset();
    }

    /**
     * Refreshes all registered HijriDatePickers to reflect current settings.
     * Call this after changing date settings.
     */
    public static void refreshAllDatePickers() {
        // This affects only pickers registered with HijriDatePicker; a plain DatePicker given only
        // a converter is not refreshed by it.
        HijriDatePicker.refreshAllInstances();
    }

    /**
     * Notifies all date pickers that settings have changed and they should refresh.
     */
    public static void notifySettingsChanged() {
        HijriDatePicker.notifySettingsChanged();
    }

    /**
     * Gets the number of registered HijriDatePicker instances.
     *
     * @return Count of active date pickers
     */
    public static int getRegisteredDatePickerCount() {
        return HijriDatePicker.getRegisteredInstanceCount();
    }

    /**
     * Creates a pre-configured HijriDatePicker.
     * This picker respects current application settings unless the config overrides them.
     *
     * @param config Configuration options
     * @return A new configured HijriDatePicker
     */
    public static HijriDatePicker createConfiguredDatePicker(DatePickerConfig config) {
        HijriDatePicker picker;

        // The forceHijri and offset values count only when the override flag is set;
        // withForceHijri and withOffset set it, so calling either is enough.
        if (config.isOverrideSettings()) {
            picker = HijriDatePicker.createWithSettings(config.isForceHijri(), config.getOffset());
        } else {
            picker = new HijriDatePicker();
        }

        // A null initial date or prompt text leaves the picker's own default in place instead of
        // clearing it.
        if (config.getInitialDate() != null) {
            picker.setValue(config.getInitialDate());
        }

        if (config.getPromptText() != null) {
            picker.setPromptText(config.getPromptText());
        }

        // Editable and disabled are always applied, so their defaults (editable true, disabled
        // false) take effect even when never set.
        picker.setEditable(config.isEditable());
        picker.setDisable(config.isDisabled());

        return picker;
    }

    /**
     * Configuration class for date picker creation.
     */
    public static class DatePickerConfig {
        /**
         * Builder for createConfiguredDatePicker; each with-method returns this so calls can be
         * chained.
         */
        private LocalDate initialDate;
        private String promptText;
        private boolean editable = true;
        private boolean disabled = false;
        private boolean overrideSettings = false;
        private boolean forceHijri = false;
        private int offset = 0;

        public DatePickerConfig withInitialDate(LocalDate date) {
            this.initialDate = date;
            return this;
        }

        public DatePickerConfig withPromptText(String text) {
            this.promptText = text;
            return this;
        }

        public DatePickerConfig withEditable(boolean editable) {
            this.editable = editable;
            return this;
        }

        public DatePickerConfig withDisabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public DatePickerConfig withOverrideSettings(boolean override) {
            this.overrideSettings = override;
            return this;
        }

        public DatePickerConfig withForceHijri(boolean forceHijri) {
            this.forceHijri = forceHijri;
            // Setting a forced mode implies overriding the application settings; calling
            // withOverrideSettings(false) afterwards turns both this and the offset off again.
            this.overrideSettings = true;
            return this;
        }

        public DatePickerConfig withOffset(int offset) {
            this.offset = offset;
            // An offset also switches on the override, so forceHijri then applies with its default
            // false, giving Gregorian mode unless withForceHijri(true) is called too.
            this.overrideSettings = true;
            return this;
        }

        // Getters
        public LocalDate getInitialDate() { return initialDate; }
        public String getPromptText() { return promptText; }
        public boolean isEditable() { return editable; }
        public boolean isDisabled() { return disabled; }
        public boolean isOverrideSettings() { return overrideSettings; }
        public boolean isForceHijri() { return forceHijri; }
        public int getOffset() { return offset; }
    }
}
