/*
 * Plays a saved album through the main activity and checks playback, the player controls and the
 * playlist rules against Robolectric's media player shadow. launchWithAlbum writes one empty file
 * per visibility flag and registers each as a 300000 ms track with a 50 ms prepare delay. It then
 * saves the album and launches, keeping the latest player's shadow in player. With the
 * Choreographer paused, only idleFor and AppHost.idle move the main looper clock. Track ends and
 * timers therefore fire at exact times. Each test then taps the first tile and drives the
 * playlist, play button, seek bar or volume buttons.
 */
package com.sg.lanlelin.tabby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.sg.lanlelin.tabby.activities.MainActivity;
import com.woxthebox.draglistview.DragListView;

import be.rijckaert.tim.animatedvector.FloatingMusicActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

/**
 * A tile tap plays the album through the player controls and the bound MusicService,
 * and the rules of the playlist.
 */
@RunWith(HostRunner.class)
public class PlayAlbumTest {

    /**
     * Length of every track in milliseconds; finishTrack moves the clock one second past it.
     */
    private static final int TRACK_MS = 300000;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The shadow of the most recently created media player, replaced each time a player is made.
     */
    private ShadowMediaPlayer player;
    /**
     * Track files in album order, their index matching the visibility flags.
     */
    private File[] tracks;

    @Test
    public void tileTapPlaysAlbumAndControlsFollow() throws IOException {
        // Three visible tracks; nothing plays before the tap, so no data source is set yet.
        launchWithAlbum(0, true, true, true);
        assertNull(player.getDataSource());

        tapTile();
        assertPlaying(0);
        assertEquals(FloatingMusicActionButton.Mode.PAUSE_TO_PLAY, playButton().getCurrentMode());
        assertEquals(0, playlist().getCheckedItemPosition());
        idleFor(2000);
        // After 2 s the seek bar must follow the position: above 1800 and at most 99 ms behind it.
        int behind = activity.getCurrentPosition() - seekBar().getProgress();
        assertTrue(seekBar().getProgress() > 1800 && behind >= 0 && behind < 100);

        // With all three tracks visible, list row 1 is track 1.
        playlist().getChildAt(1).performClick();
        AppHost.idle();
        assertPlaying(1);
        assertEquals(1, playlist().getCheckedItemPosition());

        // The first click pauses and the second resumes the same track.
        playButton().performClick();
        assertFalse(player.isReallyPlaying());
        assertEquals(FloatingMusicActionButton.Mode.PLAY_TO_STOP, playButton().getCurrentMode());
        playButton().performClick();
        assertPlaying(1);
        assertEquals(FloatingMusicActionButton.Mode.PAUSE_TO_PLAY, playButton().getCurrentMode());
    }

    @Test
    public void seekBarSeeksOnlyWhilePlayingAndVolumeUpStopsAtTheTop() throws IOException {
        // Before playback a drag to three quarters leaves the bar at 0; during playback the same
        // drag must seek past half of the track.
        launchWithAlbum(0, true);
        touch(seekBar(), MotionEvent.ACTION_DOWN, 0.75f);
        touch(seekBar(), MotionEvent.ACTION_UP, 0.75f);
        assertEquals(0, seekBar().getProgress());

        tapTile();
        touch(seekBar(), MotionEvent.ACTION_DOWN, 0.75f);
        touch(seekBar(), MotionEvent.ACTION_UP, 0.75f);
        idleFor(100);
        assertTrue(activity.getCurrentPosition() > TRACK_MS / 2);

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        ImageView up = activity.findViewById(R.id.volUp);
        ImageView down = activity.findViewById(R.id.volDown);
        // One step below the maximum, so one press reaches the top.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max - 1, 0);
        press(up);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // At the top the up button carries a colour filter; a further press keeps the volume, and
        // a step down removes the filter.
        assertNotNull(up.getDrawable().getColorFilter());
        press(up);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        press(down);
        assertEquals(max - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertNull(up.getDrawable().getColorFilter());
    }

    @Test
    public void completionPlaysNextVisibleTrackAndEndOfListStopsOrLoops() throws IOException {
        // Track 1 is hidden, so list row 1 is track 2, and completing track 0 skips straight to
        // track 2.
        launchWithAlbum(0, true, false, true);
        tapTile();
        assertPlaying(0);

        finishTrack();
        assertPlaying(2);
        assertEquals(1, playlist().getCheckedItemPosition());

        // Without loop, the end of the last visible track stops playback and resets the controls.
        finishTrack();
        assertFalse(activity.isPlaying());
        assertEquals(FloatingMusicActionButton.Mode.PLAY_TO_STOP, playButton().getCurrentMode());
        assertEquals(0, seekBar().getProgress());

        // With loop on, finishing track 2 wraps round to track 0 at row 0.
        AppHost.prefs().edit().putBoolean("preference_loop_playlist", true).apply();
        playlist().getChildAt(1).performClick();
        AppHost.idle();
        assertPlaying(2);
        finishTrack();
        assertPlaying(0);
        assertEquals(0, playlist().getCheckedItemPosition());
    }

    @Test
    public void rememberedTrackStartsAmongVisibleFiles() throws IOException {
        // Remembered index 1 with track 0 hidden: the index counts among visible files, so track 2
        // starts, shown at row 1.
        launchWithAlbum(1, false, true, true);
        AppHost.prefs().edit().putBoolean("preference_remember_last_track", true).apply();
        tapTile();
        assertPlaying(2);
        assertEquals(1, playlist().getCheckedItemPosition());
    }

    /** A track the player cannot open leaves the controls stopped, not playing. */
    @Test
    public void unreadableTrackLeavesTheControlsStopped() throws IOException {
        launchWithAlbum(0, true);
        // The shadow throws this when the player opens track 0's source.
        ShadowMediaPlayer.addException(source(0), new IOException("unreadable"));
        tapTile();
        assertFalse(activity.isPlaying());
        assertEquals(FloatingMusicActionButton.Mode.PLAY_TO_STOP, playButton().getCurrentMode());
    }

    @Test
    public void throttledTapsWithinTheDelayAreDropped() throws IOException {
        launchWithAlbum(0, true, true, true);
        // With a 10 s delay, the row 1 tap must take effect and the row 0 tap right after it must
        // be dropped. Of the two play-button clicks, only the first, a pause, may count.
        AppHost.prefs().edit().putBoolean("preference_throttle_touches", true)
                .putString("preference_throttle_touches_delay", "10000").apply();
        tapTile();
        playlist().getChildAt(1).performClick();
        AppHost.idle();
        playlist().getChildAt(0).performClick();
        AppHost.idle();
        assertPlaying(1);

        playButton().performClick();
        playButton().performClick();
        assertFalse(player.isReallyPlaying());
    }

    @Test
    public void musicOffTimerStopsPlaybackAndTheReturnResetsControls() throws IOException {
        AppHost.installProApp();
        // Pro, a one-minute screen timeout and, with continue-audio, one more minute of music.
        AppHost.prefs().edit().putBoolean("preference_enable_screenTimeout", true)
                .putString("preference_screenTimeout", "1").putBoolean("preference_continue_audio", true)
                .putString("preference_inactivity_music_timeout", "1").apply();
        launchWithAlbum(0, true);
        tapTile();

        // The screen goes off after a minute; the music plays on for the music timeout.
        idleFor(60000);
        // The activity goes to the background after the screen minute, and the track must play on.
        controller.pause().stop();
        assertPlaying(0);
        // Another minute reaches the music timeout: playback stops, while the button still shows
        // its playing mode.
        idleFor(60000);
        assertFalse(activity.isPlaying());
        assertEquals(FloatingMusicActionButton.Mode.PAUSE_TO_PLAY, playButton().getCurrentMode());

        // On return the controls must be reset to stopped, with the seek bar at 0.
        controller.restart().resume();
        AppHost.idle();
        assertEquals(FloatingMusicActionButton.Mode.PLAY_TO_STOP, playButton().getCurrentMode());
        assertEquals(0, seekBar().getProgress());
    }

    /**
     * Saves one album with a file per flag (visible or hidden), known to the media player, and
     * starts the app.
     */
    private void launchWithAlbum(int lastTrack, boolean... visible) throws IOException {
        AppHost.skipFirstRun();
        MainActivity.mContext = AppHost.app();
        MediaItem album = new MediaItem();
        album.folderName = "Songs";
        // Index of the remembered track, used when remember-last-track is on.
        album.lastTrackNumber = lastTrack;
        tracks = new File[visible.length];
        for (int i = 0; i < visible.length; i++) {
            tracks[i] = new File(AppHost.app().getFilesDir(), "track_" + i + ".mp3");
            // Empty files are enough, because the media player shadow answers from the info
            // registered for each path.
            tracks[i].createNewFile();
            MediaFile file = new MediaFile();
            file.file = tracks[i];
            file.visible = visible[i];
            file.thumbId = R.drawable.ic_launcher;
            album.files.add(file);
            ShadowMediaPlayer.addMediaInfo(source(i), new ShadowMediaPlayer.MediaInfo(TRACK_MS, 50));
        }
        MyAppPreference.getInstance().getMediaItems(1).add(album);
        MyAppPreference.getInstance().saveMediaItemsData(AppHost.app());
        MyAppPreference.getInstance().getMediaItems(1).clear();
        // Every new player's shadow replaces player, so the assertions always see the latest one.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);

        controller = AppHost.launch();
        activity = controller.get();
        // From here frames wait for the clock: else each frame of the idle bar and seek bar
        // animations would move it on.
        ShadowChoreographer.setPaused(true);
    }

    private DataSource source(int track) {
        return DataSource.toDataSource(AppHost.app(), Uri.parse(tracks[track].getAbsolutePath()));
    }

    /**
     * A finger on the first tile, through the window: the activity sees the user's interaction
     * and the tile's view gets the click.
     */
    private void tapTile() {
        idleFor(20);
        DragListView tiles = activity.findViewById(R.id.drag_list_view1);
        View tile = tiles.getRecyclerView().getChildAt(0);
        int[] at = new int[2];
        tile.getLocationInWindow(at);
        // The tile's centre in window coordinates, so the activity routes the touch to that tile.
        float x = at[0] + tile.getWidth() / 2f, y = at[1] + tile.getHeight() / 2f;
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up follows 10 ms after the down at the same spot, making a short tap.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.idle();
        // Covers the 50 ms prepare delay registered for each track.
        idleFor(50);
    }

    private static void idleFor(long ms) {
        // Moves the main looper clock by this span and runs everything that falls due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void finishTrack() {
        // One second past the track's end, so its completion has fired.
        idleFor(TRACK_MS + 1000);
    }

    private void assertPlaying(int track) {
        // Waits out the 50 ms prepare delay before the source and the playing state are checked.
        idleFor(50);
        assertEquals(source(track), player.getDataSource());
        assertTrue(player.isReallyPlaying());
    }

    private ListView playlist() {
        return activity.findViewById(R.id.listview);
    }

    private SeekBar seekBar() {
        return activity.findViewById(R.id.seekBar);
    }

    private FloatingMusicActionButton playButton() {
        return activity.findViewById(R.id.stop_button);
    }

    private static void touch(View view, int action, float xFraction) {
        // Places the event at the given fraction of the view's width, centred vertically.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, view.getWidth() * xFraction, view.getHeight() / 2f, 0));
    }

    private static void press(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 0.5f);
        touch(view, MotionEvent.ACTION_UP, 0.5f);
    }
}
