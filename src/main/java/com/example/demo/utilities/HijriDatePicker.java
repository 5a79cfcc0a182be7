package com.example.demo.utilities;

import java.lang.ref.WeakReference;
import java.time.LocalDate;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Skin;
import javafx.util.StringConverter;

/**
 * A DatePicker component that displays and handles dates in Hijri format.
 * This component extends the standard JavaFX DatePicker and provides Hijri date support
 * while maintaining full compatibility with the standard DatePicker API.
 */
public class HijriDatePicker extends DatePicker {
    
    // Static registry to track all HijriDatePicker instances
    private static final List<WeakReference<HijriDatePicker>> instances = new ArrayList<>();
    /**
     * These hold the last settings that were broadcast. They are seeded in the static block so the
     * first notify call only acts on a real change.
     */
    private static boolean lastKnownHijriMode = false;
    private static int lastKnownOffset = 0;
    
    // Override properties
    private final BooleanProperty forceHijriMode = new SimpleBooleanProperty(this, "forceHijriMode", false);
    private final BooleanProperty overrideSettings = new SimpleBooleanProperty(this, "overrideSettings", false);
    private final IntegerProperty customOffset = new SimpleIntegerProperty(this, "customOffset", 0);
    
    /**
     * Constructor for HijriDatePicker
     */
    public HijriDatePicker() {
        super();
        initialize();
    }
    
    /**
     * Constructor with initial date
     */
    public HijriDatePicker(LocalDate initialDate) {
        super(initialDate);
        initialize();
    }
    
    /**
     * Initialize the component
     */
    private void initialize() {
        // Register this instance
        registerInstance(this);
        
        // Set up the Hijri-aware converter
        setConverter(createConverter());
        
        // Update prompt text based on mode
        updatePromptText();
        
        // Add style class
        getStyleClass().add("hijri-date-picker");
        
        // Listen for property changes
        forceHijriMode.addListener((obs, oldVal, newVal) -> refreshConverter());
        // Each of these changes replaces the converter and prompt text of this picker only.
        overrideSettings.addListener((obs, oldVal, newVal) -> refreshConverter());
        customOffset.addListener((obs, oldVal, newVal) -> refreshConverter());
    }
    
    /**
     * Register this instance in the static registry
     */
    private static synchronized void registerInstance(HijriDatePicker picker) {
        cleanupDeadReferences();
        instances.add(new WeakReference<>(picker));
    }
    
    /**
     * Remove dead references from the registry
     */
    private static synchronized void cleanupDeadReferences() {
        // Weak references let pickers be garbage-collected without any unregister call. Dead
        // entries are removed whenever the registry is read or added to.
        instances.removeIf(ref -> ref.get() == null);
    }
    
    /**
     * Static method to notify all instances about Hijri mode or offset changes.
     */
    public static synchronized void notifySettingsChanged() {
        // Check if settings actually changed
        boolean currentHijriMode = DateManager.getInstance().isHijriMode();
        int currentOffset = DateManager.getInstance().getHijriOffset();
        
        // When neither the mode nor the offset has changed, nothing is broadcast. A caller that
        // needs to force a redraw should use refreshAllInstances.
        if (currentHijriMode == lastKnownHijriMode && currentOffset == lastKnownOffset) {
            return; // No actual change, skip update
        }
        
        // Update last known values
        lastKnownHijriMode = currentHijriMode;
        lastKnownOffset = currentOffset;
        
        // Clean up dead references first
        cleanupDeadReferences();
        
        // Update all active instances
        for (WeakReference<HijriDatePicker> ref : instances) {
            HijriDatePicker picker = ref.get();
            // Pickers that override the app settings keep their own mode and offset, so they are
            // skipped here. refreshAllInstances still refreshes them.
            if (picker != null && !picker.isOverrideSettings()) {
                // Use Platform.runLater to ensure UI thread safety
                Platform.runLater(() -> picker.refreshConverter());
            }
        }
    }
    
    /**
     * Manually refresh all registered instances.
     * This can be called from anywhere in the app.
     */
    public static synchronized void refreshAllInstances() {
        cleanupDeadReferences();
        
        for (WeakReference<HijriDatePicker> ref : instances) {
            HijriDatePicker picker = ref.get();
            if (picker != null) {
                Platform.runLater(() -> picker.refreshConverter());
            }
        }
    }
    
    /**
     * Get the number of active HijriDatePicker instances
     */
    public static synchronized int getRegisteredInstanceCount() {
        cleanupDeadReferences();
        return instances.size();
    }
    
    /**
     * Create the Hijri-aware converter
     */
    private StringConverter<LocalDate> createConverter() {
        return new HijriDatePickerConverter();
    }
    
    /**
     * Update the prompt text based on current mode
     */
    private void updatePromptText() {
        if (isEffectiveHijriMode()) {
            setPromptText("اختر التاريخ الهجري");
        } else {
            setPromptText("اختر التاريخ");
        }
    }
    
    /**
     * Refresh the converter when properties change
     */
    public void refreshConverter() {
        setConverter(createConverter());
        updatePromptText();
        
        // Force update the editor display
        LocalDate currentValue = getValue();
        if (currentValue != null) {
            // Setting the same value again fires no change event, so the value is cleared first to
            // force the editor to re-render with the new converter.
            setValue(null);
            setValue(currentValue);
        }
    }
    
    /**
     * Custom converter for this HijriDatePicker
     */
    private class HijriDatePickerConverter extends StringConverter<LocalDate> {
        
        private final HijriDateConverter baseConverter = new HijriDateConverter() {
            @Override
            protected boolean hijriMode() {
                return isEffectiveHijriMode();
            }

            @Override
            protected int hijriOffset() {
                return getEffectiveOffset();
            }
        };
        
        @Override
        public String toString(LocalDate date) {
            if (date == null) return "";
            
            if (isEffectiveHijriMode()) {
                // Convert to Hijri with effective offset
                java.time.chrono.HijrahDate hijriDate = toHijriDateWithEffectiveOffset(date);
                int day = hijriDate.get(ChronoField.DAY_OF_MONTH);
                int month = hijriDate.get(ChronoField.MONTH_OF_YEAR);
                int year = hijriDate.get(ChronoField.YEAR);
                
                String[] hijriMonths = DateManager.getInstance().getHijriMonthNames();
                // Month values run from 1 to 12 while the names array is 0-based, so one is
                // subtracted. This assumes the names array holds at least 12 entries.
                return String.format("%d %s %d هـ", day, hijriMonths[month - 1], year);
            } else {
                // Return Gregorian format
                int day = date.getDayOfMonth();
                int month = date.getMonthValue();
                int year = date.getYear();
                
                String[] gregorianMonths = DateManager.getInstance().getGregorianMonthNames();
                return String.format("%d %s %d", day, gregorianMonths[month - 1], year);
            }
        }
        
        @Override
        public LocalDate fromString(String text) {
            // The base converter parses with this picker's effective mode and offset
            return baseConverter.fromString(text);
        }
        
        /**
         * Convert Gregorian date to Hijri using effective offset
         */
        private java.time.chrono.HijrahDate toHijriDateWithEffectiveOffset(LocalDate gregorianDate) {
            java.time.chrono.HijrahDate hijriDate = java.time.chrono.HijrahDate.from(gregorianDate);
            
            int offset = getEffectiveOffset();
            if (offset != 0) {
                // Here the offset is added on the Hijri side. This mirrors the subtraction done
                // when converting from Hijri to Gregorian, so the two directions round-trip.
                hijriDate = hijriDate.plus(offset, java.time.temporal.ChronoUnit.DAYS);
            }
            
            return hijriDate;
        }
    }
    
    // ========== Property Accessors ==========
    
    /**
     * Force Hijri mode regardless of app settings
     */
    public BooleanProperty forceHijriModeProperty() {
        return forceHijriMode;
    }
    
    public boolean isForceHijriMode() {
        return forceHijriMode.get();
    }
    
    public void setForceHijriMode(boolean force) {
        forceHijriMode.set(force);
    }
    
    /**
     * Override app settings and use custom configuration
     */
    public BooleanProperty overrideSettingsProperty() {
        return overrideSettings;
    }
    
    public boolean isOverrideSettings() {
        return overrideSettings.get();
    }
    
    public void setOverrideSettings(boolean override) {
        overrideSettings.set(override);
    }
    
    /**
     * Custom offset value (range: -2 to +2)
     */
    public IntegerProperty customOffsetProperty() {
        return customOffset;
    }
    
    public int getCustomOffset() {
        return customOffset.get();
    }
    
    public void setCustomOffset(int offset) {
        // The custom offset is only accepted between -2 and +2 days. Values outside that range
        // throw before the property changes.
        if (offset < -2 || offset > 2) {
            throw new IllegalArgumentException("Offset must be between -2 and +2");
        }
        customOffset.set(offset);
    }
    
    // ========== Effective Values ==========
    
    /**
     * Get the effective Hijri mode based on overrides and settings
     */
    public boolean isEffectiveHijriMode() {
        // Once override is on, the app-wide mode and offset are ignored completely, and
        // forceHijriMode decides the mode even when it is false.
        if (overrideSettings.get()) {
            return forceHijriMode.get();
        }
        return DateManager.getInstance().isHijriMode();
    }
    
    /**
     * Get the effective Hijri offset based on overrides and settings
     */
    public int getEffectiveOffset() {
        if (overrideSettings.get()) {
            return customOffset.get();
        }
        return DateManager.getInstance().getHijriOffset();
    }
    
    // ========== Utility Methods ==========
    
    /**
     * Get the current value as a Hijri date
     */
    public java.time.chrono.HijrahDate getHijriValue() {
        LocalDate value = getValue();
        if (value == null) return null;
        // This uses DateManager's conversion rather than this picker's effective offset, so with
        // an override active it can differ from the date shown in the editor.
        return DateManager.getInstance().toHijriDate(value);
    }
    
    /**
     * Set the value from a Hijri date
     */
    public void setHijriValue(java.time.chrono.HijrahDate hijriDate) {
        if (hijriDate == null) {
            setValue(null);
            return;
        }
        
        // Convert Hijri to Gregorian with offset
        LocalDate gregorianDate = LocalDate.from(hijriDate);
        
        int offset = getEffectiveOffset();
        if (offset != 0) {
            // Same sign rule as HijriCalendarHelper, but it uses this picker's effective offset,
            // which may be its custom offset.
            gregorianDate = gregorianDate.minusDays(offset);
        }
        
        setValue(gregorianDate);
    }
    
    /**
     * Set the value from Hijri year, month, day
     */
    public void setHijriValue(int hijriYear, int hijriMonth, int hijriDay) {
        java.time.chrono.HijrahDate hijriDate = java.time.chrono.HijrahDate.of(hijriYear, hijriMonth, hijriDay);
        setHijriValue(hijriDate);
    }
    
    /**
     * Get the value formatted by DateManager
     */
    public String getFormattedValue() {
        LocalDate value = getValue();
        if (value == null) return "";
        
        return DateManager.getInstance().formatDate(value);
    }
    
    /**
     * Override createDefaultSkin to use our custom skin
     */
    @Override
    protected Skin<?> createDefaultSkin() {
        return new HijriDatePickerSkin(this);
    }
    
    // ========== Static Factory Methods ==========
    
    /**
     * Create a Hijri date picker
     */
    public static HijriDatePicker create() {
        return new HijriDatePicker();
    }
    
    /**
     * Create a Hijri date picker with initial date
     */
    public static HijriDatePicker create(LocalDate initialDate) {
        return new HijriDatePicker(initialDate);
    }
    
    /**
     * Create a Hijri date picker with forced mode (independent of app settings)
     */
    public static HijriDatePicker createWithMode(boolean forceHijri) {
        HijriDatePicker picker = new HijriDatePicker();
        // Override is set first, so the setter calls that follow already refresh the converter
        // with the forced values.
        picker.setOverrideSettings(true);
        picker.setForceHijriMode(forceHijri);
        return picker;
    }
    
    /**
     * Create a Hijri date picker with custom settings
     */
    public static HijriDatePicker createWithSettings(boolean forceHijri, int offset) {
        HijriDatePicker picker = new HijriDatePicker();
        picker.setOverrideSettings(true);
        picker.setForceHijriMode(forceHijri);
        picker.setCustomOffset(offset);
        return picker;
    }
    
    /**
     * Create from existing DatePicker properties
     */
    public static HijriDatePicker fromDatePicker(DatePicker datePicker) {
        // Only the value, editable, disable and visible state are copied. The converter,
        // listeners, style classes and other properties are not.
        HijriDatePicker hijriPicker = new HijriDatePicker(datePicker.getValue());
        
        // Copy basic properties
        hijriPicker.setEditable(datePicker.isEditable());
        hijriPicker.setDisable(datePicker.isDisable());
        hijriPicker.setVisible(datePicker.isVisible());
        
        return hijriPicker;
    }
    
    static {
        // Initialize static values
        lastKnownHijriMode = DateManager.getInstance().isHijriMode();
        lastKnownOffset = DateManager.getInstance().getHijriOffset();
    }
}
