// Small replacement for the colour picker library's OnColorSelectedListener (com.flask.colorpicker).
package com.flask.colorpicker;

/** Told about every colour the user taps in the picker. */
public interface OnColorSelectedListener {
    void onColorSelected(int selectedColor);
}
