/*
 * Runs the main activity in child mode under Robolectric and checks what the idle timeout and the
 * child locks do to the system screen-off timeout, the music volume, playback and overlay windows.
 * Each test writes its preferences and system settings before AppHost.launch, so the activity
 * starts with them already in place. The static helpers, also used by MainScreenTest, save one
 * playable album, tap its tile, send a touch and read back the screen timeout, the audio manager
 * and the overlay count. Time moves through AdminModeTest.pass. tapAlbum pauses the Choreographer
 * first, so animation frames do not advance the clock between those calls.
 */
package com.sg.lanlelin.tabby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.sg.lanlelin.tabby.activities.MainActivity;
import com.woxthebox.draglistview.DragListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * The idle timeout, and the locks of child mode; then the timeout arithmetic.
 */
@RunWith(HostRunner.class)
public class ChildLockTest {

    /**
     * Milliseconds in one minute; the Settings screen-off timeout and the pass calls both count in
     * milliseconds.
     */
    private static final int MINUTE = 60 * 1000;

    /**
     * With a one-minute timeout, the user's two minutes must stay in place until a full minute
     * after the last touch. Then the timeout drops to 0 and playback stops. Pausing must put back
     * both the user's timeout and the volume of 7 that the locked volume of 3 replaced at launch.
     */
    @Test
    public void idleTimeoutTurnsScreenOffStopsMusicAndRestoresOnPause() {
        AppHost.skipFirstRun();
        AppHost.prefs().edit().putBoolean("preference_enable_screenTimeout", true)
                .putString("preference_screenTimeout", "1")
                .putBoolean("preference_disable_volume_buttons", true)
                .putString("preference_locked_device_volume", "3").apply();
        // The user's own timeout, which the assertions expect back after pause.
        Settings.System.putInt(AppHost.app().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 2 * MINUTE);
        // The user's volume before launch; launching with locked volume must lower it to 3, and
        // pausing must restore 7.
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        saveAlbumWithTrack();
        ActivityController<MainActivity> controller = AppHost.launch();
        MainActivity main = controller.get();
        assertEquals(3, audio().getStreamVolume(AudioManager.STREAM_MUSIC));

        tapAlbum(main);
        assertTrue(main.isPlaying());
        // Restarts the idle count here, so the minute is measured from this touch and not from the
        // earlier tap.
        touch(main);
        // One millisecond short of the one-minute timeout, so the user's value must still be set.
        AdminModeTest.pass(MINUTE - 1);
        assertEquals(2 * MINUTE, screenTimeout());
        // This millisecond reaches the full minute, so the timeout must now be 0 and the music
        // stopped.
        AdminModeTest.pass(1);
        assertEquals(0, screenTimeout());
        assertFalse(main.isPlaying());

        // Pausing must hand back both settings the activity changed.
        controller.pause();
        assertEquals(2 * MINUTE, screenTimeout());
        assertEquals(7, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void childModeLocksHomeVolumeKeysAndBack() {
        AppHost.skipFirstRun();
        AppHost.prefs().edit().putBoolean("preference_lock_physical_buttons", true)
                .putBoolean("preference_disable_volume_buttons", true).apply();
        // Grants the overlay permission, so the home lock can add the one overlay window counted
        // below.
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<MainActivity> controller = AppHost.launch();
        MainActivity main = controller.get();
        assertEquals(1, overlays());
        assertEquals(main.getString(R.string.disable_home_button), ShadowToast.getTextOfLatestToast());

        // A true result means the activity handled the volume key itself.
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(View.GONE, main.findViewById(R.id.volUp).getVisibility());
        // Back is sent as a down and up pair, the way a real key press arrives.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(main.isFinishing());

        controller.pause();
        assertEquals(0, overlays());
    }

    /** The screen timeout set in the settings is the app's; pausing gives the user's own back. */
    @Test
    public void userTimeoutSurvivesASettingsVisitThatOverridesIt() {
        AppHost.skipFirstRun();
        AppHost.prefs().edit().putBoolean("preference_admin_mode", true).apply();
        Settings.System.putInt(AppHost.app().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 2 * MINUTE);
        ActivityController<MainActivity> controller = AppHost.launch();
        MainActivity main = controller.get();
        // Opening settings starts an activity for result, which is answered after the restart
        // below.
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.option_settings));
        // The activity leaves the screen while the timeout preferences change, as during a visit
        // to the settings screen.
        controller.pause().stop();
        AppHost.prefs().edit().putBoolean("preference_enable_screenTimeout", true)
                .putString("preference_screenTimeout", "1").apply();

        // On return, the settings result is delivered before resume. The new one-minute timeout
        // must then apply, and pausing must bring back the user's two minutes.
        controller.restart();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        controller.resume();
        assertEquals(MINUTE, screenTimeout());
        controller.pause();
        assertEquals(2 * MINUTE, screenTimeout());
    }

    /**
     * Pro with continue-audio: the screen goes off after the set minutes, the music after the
     * music timeout on top; a touch restarts both counts.
     */
    @Test
    public void proContinueAudioStopsMusicAfterTheMusicTimeout() {
        AppHost.installProApp();
        AppHost.skipFirstRun();
        AppHost.prefs().edit().putBoolean("preference_enable_screenTimeout", true)
                .putString("preference_screenTimeout", "1")
                .putBoolean("preference_continue_audio", true)
                .putString("preference_inactivity_music_timeout", "2").apply();
        saveAlbumWithTrack();
        MainActivity main = AppHost.launch().get();
        tapAlbum(main);

        // After one idle minute the screen timeout is 0, yet with continue-audio the music plays
        // on.
        AdminModeTest.pass(MINUTE);
        assertEquals(0, screenTimeout());
        assertTrue(main.isPlaying());
        // The idle count starts again at the last touch
        touch(main);
        // The music-off time of the first count (3 min) passes while the child plays
        AdminModeTest.pass(3 * MINUTE - 1);
        // The touch came one minute after the tap, so the new count ends the music at 1 + 2 = 3
        // minutes after the touch; one millisecond before that it still plays.
        assertTrue(main.isPlaying());
        // Exactly three minutes after the touch, the music stops.
        AdminModeTest.pass(1);
        assertFalse(main.isPlaying());
    }

    /** One album on the first tab whose single track the media player can play. */
    static void saveAlbumWithTrack() {
        // The static context is set before MyAppPreference is used, as every test does before
        // saving.
        MainActivity.mContext = AppHost.app();
        MediaFile track = new MediaFile();
        track.file = new File("/sdcard/Music/Songs/lullaby.mp3");
        track.absolutePath = track.file.getAbsolutePath();
        track.thumbId = R.drawable.playlist_icon_1;
        MediaItem album = new MediaItem();
        album.folderName = "Songs";
        album.files.add(track);
        // The tab 1 list is filled only to be saved and is then cleared, so the album can reach
        // the launched activity only through the saved data.
        MyAppPreference.getInstance().getMediaItems(1).add(album);
        MyAppPreference.getInstance().saveMediaItemsData(AppHost.app());
        MyAppPreference.getInstance().getMediaItems(1).clear();
        // Registers the track's path with the media player shadow as ten minutes long with no
        // prepare delay, so it can be played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppHost.app(), Uri.parse(track.absolutePath)),
                new ShadowMediaPlayer.MediaInfo(10 * MINUTE, 0));
    }

    /**
     * Plays the album as a child would: a finger on its tile. The idle bar animates while the
     * screen timeout counts, so frames must not move the clock on their own.
     */
    static void tapAlbum(MainActivity main) {
        ShadowChoreographer.setPaused(true);
        RecyclerView grid = ((DragListView) main.findViewById(R.id.drag_list_view1)).getRecyclerView();
        // A touch first, so the activity sees an interaction before the tile gets the click.
        touch(main);
        grid.getChildAt(0).performClick();
        // The player takes a moment to prepare the track
        AdminModeTest.pass(100);
    }

    /** A finger on the screen, as the activity sees it. */
    static void touch(MainActivity main) {
        // Both events carry the current uptime, so the touch lands at the clock's present time;
        // the cancel ends the gesture without a click.
        long now = SystemClock.uptimeMillis();
        main.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        // Runs the main-looper work the touch queued.
        AppHost.idle();
    }

    static int screenTimeout() {
        // Returns -1 when no timeout value is stored.
        return Settings.System.getInt(AppHost.app().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
    }

    static AudioManager audio() {
        return (AudioManager) AppHost.app().getSystemService(Context.AUDIO_SERVICE);
    }

    /** Windows of the overlay type laid over the screen (what HomeKeyLocker adds). */
    static int overlays() {
        // The window manager shadow records each view added through it.
        ShadowWindowManagerImpl windows = Shadow.extract(AppHost.app().getSystemService(Context.WINDOW_SERVICE));
        int count = 0;
        for (View view : windows.getViews()) {
            // Only windows of the overlay type count, so the activity's own windows are ignored.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                count++;
            }
        }
        return count;
    }
}
