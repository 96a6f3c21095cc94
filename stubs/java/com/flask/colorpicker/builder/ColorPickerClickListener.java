// Small replacement for the colour picker library's ColorPickerClickListener (com.flask.colorpicker).
package com.flask.colorpicker.builder;

import android.content.DialogInterface;

/** Positive button callback: the chosen colour and all colours the picker offered. */
public interface ColorPickerClickListener {
    void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors);
}
