package com.example.demo.utilities;

import javafx.scene.control.skin.DatePickerSkin;

/**
 * Skin of HijriDatePicker; the editor text comes from the picker's Hijri-aware converter.
 */
public class HijriDatePickerSkin extends DatePickerSkin {

    public HijriDatePickerSkin(HijriDatePicker datePicker) {
        // Adds nothing to DatePickerSkin. The constructor only narrows the accepted control to
        // HijriDatePicker.
        super(datePicker);
    }
}
