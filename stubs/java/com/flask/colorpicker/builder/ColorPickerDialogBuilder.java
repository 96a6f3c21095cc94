// Small replacement for the colour picker library's ColorPickerDialogBuilder (com.flask.colorpicker):
// builds an AlertDialog offering the initial colours as swatches.
package com.flask.colorpicker.builder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;

public class ColorPickerDialogBuilder {

    private final AlertDialog.Builder builder;
    private final ColorPickerView picker;

    private ColorPickerDialogBuilder(Context context) {
        builder = new AlertDialog.Builder(context);
        picker = new ColorPickerView(context);
        builder.setView(picker);
    }

    public static ColorPickerDialogBuilder with(Context context) {
        return new ColorPickerDialogBuilder(context);
    }

    public ColorPickerDialogBuilder setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    /** Accepted only: the swatch grid has no wheel. */
    public ColorPickerDialogBuilder wheelType(ColorPickerView.WHEEL_TYPE type) {
        return this;
    }

    /** Accepted only: the swatch grid has no wheel. */
    public ColorPickerDialogBuilder density(int density) {
        return this;
    }

    /** Accepted only: no alpha slider is drawn. */
    public ColorPickerDialogBuilder alphaSliderOnly() {
        return this;
    }

    public ColorPickerDialogBuilder initialColors(int[] colors) {
        picker.setColors(colors);
        return this;
    }

    public ColorPickerDialogBuilder setOnColorSelectedListener(OnColorSelectedListener listener) {
        picker.setOnColorSelectedListener(listener);
        return this;
    }

    public ColorPickerDialogBuilder setPositiveButton(String text, final ColorPickerClickListener listener) {
        builder.setPositiveButton(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The colour passed on is the last tapped swatch, or the first swatch if none was
                // tapped, or 0 when no colours were given; the library reports the colour picked
                // on its wheel.
                listener.onClick(dialog, picker.getSelectedColor(), picker.getAllColors());
            }
        });
        return this;
    }

    public ColorPickerDialogBuilder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(text, listener);
        return this;
    }

    public AlertDialog build() {
        return builder.create();
    }
}
