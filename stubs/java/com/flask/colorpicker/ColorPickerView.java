// Small replacement for the colour picker library's ColorPickerView (com.flask.colorpicker):
// instead of a wheel it shows the offered colours as a grid of round swatches.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.GridLayout;

public class ColorPickerView extends GridLayout {

    /** Wheel styles; accepted only, the swatch grid is always drawn. */
    public enum WHEEL_TYPE { CIRCLE }

    private int[] colors = new int[0];
    private int selected = -1;
    private OnColorSelectedListener listener;

    public ColorPickerView(Context context) {
        super(context);
        setColumnCount(5);
        int pad = dp(12);
        setPadding(pad, pad, pad, pad);
    }

    /** Replaces the swatches; the first colour starts out chosen. */
    public void setColors(int[] colors) {
        this.colors = colors == null ? new int[0] : colors.clone();
        removeAllViews();
        for (int i = 0; i < this.colors.length; i++) {
            final int index = i;
            View swatch = new View(getContext());
            LayoutParams lp = new LayoutParams();
            lp.width = lp.height = dp(40);
            lp.setMargins(dp(4), dp(4), dp(4), dp(4));
            swatch.setLayoutParams(lp);
            swatch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(index);
                    if (listener != null) listener.onColorSelected(ColorPickerView.this.colors[index]);
                }
            });
            addView(swatch);
        }
        select(this.colors.length > 0 ? 0 : -1);
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    /** The chosen colour, 0 when nothing was offered. */
    public int getSelectedColor() {
        return selected >= 0 ? colors[selected] : 0;
    }

    public Integer[] getAllColors() {
        Integer[] all = new Integer[colors.length];
        for (int i = 0; i < colors.length; i++) all[i] = colors[i];
        return all;
    }

    /** Marks swatch index as chosen with a thick dark ring; the others get a thin one. */
    private void select(int index) {
        selected = index;
        for (int i = 0; i < getChildCount(); i++) {
            GradientDrawable d = new GradientDrawable();
            d.setShape(GradientDrawable.OVAL);
            d.setColor(colors[i]);
            d.setStroke(i == index ? dp(4) : dp(1), 0xFF333333);
            getChildAt(i).setBackground(d);
            getChildAt(i).setSelected(i == index);
        }
    }

    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
