// Small replacement for the animated music button library's FloatingMusicActionButton
// (be.rijckaert.tim.animatedvector): a FloatingActionButton whose icon follows its mode, not animated.
package be.rijckaert.tim.animatedvector;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;

public class FloatingMusicActionButton extends FloatingActionButton {

    /** Transition from the first named state to the second; the icon shows the first. */
    public enum Mode { PLAY_TO_PAUSE, PAUSE_TO_PLAY, PLAY_TO_STOP }

    private Mode currentMode = Mode.PLAY_TO_PAUSE;

    public FloatingMusicActionButton(Context context) {
        this(context, null);
    }

    public FloatingMusicActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        changeMode(currentMode);
    }

    public void changeMode(Mode mode) {
        currentMode = mode;
        int size = Math.round(24 * getResources().getDisplayMetrics().density);
        // The button swaps straight to a new still icon on each mode change, unlike the library,
        // which morphs its icon with an animated vector drawable; PLAY_TO_STOP here also shows the
        // play triangle.
        setImageDrawable(new Icon(mode == Mode.PAUSE_TO_PLAY, size));
    }

    public Mode getCurrentMode() {
        return currentMode;
    }

    /** A white play triangle, or two pause bars. */
    static class Icon extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean pause;
        private final int size;

        Icon(boolean pause, int size) {
            this.pause = pause;
            this.size = size;
            paint.setColor(0xFFFFFFFF);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float w = b.width(), h = b.height();
            if (pause) {
                canvas.drawRect(b.left + w * 0.2f, b.top + h * 0.15f, b.left + w * 0.4f, b.top + h * 0.85f, paint);
                canvas.drawRect(b.left + w * 0.6f, b.top + h * 0.15f, b.left + w * 0.8f, b.top + h * 0.85f, paint);
            } else {
                Path p = new Path();
                p.moveTo(b.left + w * 0.25f, b.top + h * 0.15f);
                p.lineTo(b.left + w * 0.85f, b.top + h * 0.5f);
                p.lineTo(b.left + w * 0.25f, b.top + h * 0.85f);
                p.close();
                canvas.drawPath(p, paint);
            }
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
