// Small replacement for the home key locker library's HomeKeyLocker (io.github.homelocker.lib):
// lays a transparent full-screen overlay window over the screen while locked.
package io.github.homelocker.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

public class HomeKeyLocker {

    private static final String TAG = "HomeKeyLocker";

    private WindowManager windowManager;
    private View overlay;

    /** Adds the overlay unless it is already there. */
    public void lock(Activity activity) {
        if (overlay != null) return;
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        View view = new View(activity.getApplicationContext());
        // Keeps the navigation keys (home, recents) hidden while the overlay is shown.
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        WindowManager wm = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        try {
            wm.addView(view, lp);
            windowManager = wm;
            overlay = view;
        } catch (RuntimeException e) {
            // Without the overlay permission the window is refused; stay unlocked.
            Log.w(TAG, "Cannot add overlay: " + e);
        }
    }

    /** Removes the overlay if there is one. */
    public void unlock() {
        if (overlay == null) return;
        try {
            windowManager.removeView(overlay);
        } catch (RuntimeException e) {
            Log.w(TAG, "Cannot remove overlay: " + e);
        }
        overlay = null;
        windowManager = null;
    }
}
