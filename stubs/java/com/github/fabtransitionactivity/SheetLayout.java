// Small replacement for the fab-transition library's SheetLayout (com.github.fabtransitionactivity):
// a sheet laid over a FloatingActionButton that takes its place when expanded.
package com.github.fabtransitionactivity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SheetLayout extends FrameLayout {

    /** Told once the sheet has expanded. */
    public interface OnFabAnimationEndListener {
        void onFabAnimationEnd();
    }

    private FloatingActionButton fab;
    private OnFabAnimationEndListener listener;
    private boolean fabHidden;

    public SheetLayout(Context context) {
        this(context, null);
    }

    public SheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The sheet stays hidden until expandFab().
        setVisibility(INVISIBLE);
    }

    public void setFab(FloatingActionButton fab) {
        this.fab = fab;
    }

    public void setFabAnimationEndListener(OnFabAnimationEndListener listener) {
        this.listener = listener;
    }

    /** Shows the sheet in the fab's colour, hides the fab and then reports the end to the listener. */
    public void expandFab() {
        if (fab != null) {
            ColorStateList tint = fab.getBackgroundTintList();
            if (tint != null) setBackgroundColor(tint.getDefaultColor());
            if (fab.getVisibility() == VISIBLE) {
                fab.setVisibility(INVISIBLE);
                fabHidden = true;
            }
        }
        setVisibility(VISIBLE);
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onFabAnimationEnd();
            }
        });
    }

    /** Hides the sheet and shows the fab again if expandFab() hid it. */
    public void contractFab() {
        setVisibility(INVISIBLE);
        if (fab != null && fabHidden) fab.setVisibility(View.VISIBLE);
        fabHidden = false;
    }
}
