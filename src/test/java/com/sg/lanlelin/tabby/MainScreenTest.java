package com.sg.lanlelin.tabby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sg.lanlelin.tabby.activities.MainActivity;
import com.sg.lanlelin.tabby.fragments.MediaItemsFragment;
import com.sg.lanlelin.tabby.fragments.PlayerControlsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Job 1: the launcher start shows the album grid with the saved albums and the player controls.
 */
@RunWith(HostRunner.class)
public class MainScreenTest {

    @Test
    public void launcherStartShowsSavedAlbumsAndPlayerControls() {
        AppHost.prefs().edit().putBoolean("preference_tutorial_done", true).apply();
        // An album saved by an earlier run
        MainActivity.mContext = AppHost.app();
        MediaItem saved = new MediaItem();
        saved.folderName = "Bedtime_Songs";
        MyAppPreference.getInstance().getMediaItems(1).add(saved);
        MyAppPreference.getInstance().saveMediaItemsData(AppHost.app());
        MyAppPreference.getInstance().getMediaItems(1).clear();

        MainActivity activity = AppHost.launch().get();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_mediaitems) instanceof MediaItemsFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_playercontrols) instanceof PlayerControlsFragment);
        TextView title = activity.findViewById(R.id.drag_list_view1).findViewById(R.id.textView);
        assertEquals("Bedtime Songs", title.getText().toString());
    }

    @Test
    public void idleBarRunsFromTheStartWhenATimeoutIsOn() {
        AppHost.skipFirstRun();
        AppHost.prefs().edit().putBoolean("preference_enable_screenTimeout", true)
                .putString("preference_screenTimeout", "1").apply();
        ProgressBar idleBar = AppHost.launch().get().findViewById(R.id.progressBarIdle);
        // Frames must not move the clock on their own while the bar animates
        ShadowChoreographer.setPaused(true);

        AdminModeTest.pass(30 * 1000);
        assertEquals(View.VISIBLE, idleBar.getVisibility());
        assertEquals(60 * 1000, idleBar.getMax());
        assertTrue(idleBar.getProgress() >= 29 * 1000);
        AdminModeTest.pass(30 * 1000);
        assertEquals(0, ChildLockTest.screenTimeout());
    }
}
