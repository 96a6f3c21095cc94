/*
 * Launches the main activity and checks the first screen. The checks cover the two fragments and a
 * saved album's tile title, the idle bar while a screen timeout counts down, and a tile cover
 * loaded from a local HTTP server across a garbage collection. Each album is added to
 * MyAppPreference's tab 1 list, saved, and the list is cleared before launch, so the tiles can
 * come only from saved data. The idle test reuses ChildLockTest.screenTimeout, and time moves
 * through AdminModeTest.pass.
 */
package com.sg.lanlelin.tabby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sg.lanlelin.tabby.activities.MainActivity;
import com.sg.lanlelin.tabby.fragments.MediaItemsFragment;
import com.sg.lanlelin.tabby.fragments.PlayerControlsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowChoreographer;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * The launcher start shows the album grid with the saved albums and the player controls.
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
        // The folder name's underscore shows as a space in the tile title.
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

        // Halfway through the one-minute timeout, the bar must be visible with a maximum of 60000
        // ms and its progress near 30000; the 29000 bound allows up to a second of slack.
        AdminModeTest.pass(30 * 1000);
        assertEquals(View.VISIBLE, idleBar.getVisibility());
        assertEquals(60 * 1000, idleBar.getMax());
        assertTrue(idleBar.getProgress() >= 29 * 1000);
        // The second half completes the minute, so the screen timeout must now be 0.
        AdminModeTest.pass(30 * 1000);
        assertEquals(0, ChildLockTest.screenTimeout());
    }

    /** A Spotify tile's cover arrives even when a garbage collection runs while it loads. */
    @Test
    public void spotifyTileKeepsItsCoverRequestThroughAGarbageCollection() throws Exception {
        AppHost.skipFirstRun();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A tiny 7 by 5 PNG is enough to decode into a bitmap.
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        // The handler holds its answer until this latch opens, so the garbage collection runs
        // while the cover request is still pending.
        CountDownLatch answer = new CountDownLatch(1);
        // Port 0 lets the system pick a free loopback port; the port is read back into the cover
        // URL.
        HttpServer covers = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        covers.createContext("/cover.png", exchange -> {
            try {
                answer.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        covers.start();
        try {
            MainActivity.mContext = AppHost.app();
            MediaItem playlist = new MediaItem();
            playlist.mediaType = MyAppPreference.MEDIA_TYPE_SPOTIFY;
            playlist.spotifyPlayListName = "Car Songs";
            playlist.spotifyPlayListCoverUrl = "http://127.0.0.1:" + covers.getAddress().getPort() + "/cover.png";
            MyAppPreference.getInstance().getMediaItems(1).add(playlist);
            MyAppPreference.getInstance().saveMediaItemsData(AppHost.app());
            MyAppPreference.getInstance().getMediaItems(1).clear();

            MainActivity activity = AppHost.launch().get();
            ImageView cover = activity.findViewById(R.id.drag_list_view1).findViewById(R.id.imageView);
            // No cover yet, because the server is still holding the request.
            assertNull(cover.getDrawable());
            // Runs while the request is pending; the cover must still reach the tile afterwards.
            System.gc();
            answer.countDown();
            long end = System.currentTimeMillis() + 30000;
            // Polls for up to 30 s of wall time until the view holds a bitmap, moving the looper
            // clock and sleeping once per round.
            while (!(cover.getDrawable() instanceof BitmapDrawable)) {
                assertTrue("no cover", System.currentTimeMillis() < end);
                // Picasso hands its results on in batches, 200 ms apart
                AdminModeTest.pass(100);
                Thread.sleep(20);
            }
        } finally {
            // Stopping in finally frees the server even when an assertion fails.
            covers.stop(0);
        }
    }
}
