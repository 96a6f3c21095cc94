/*
 * Runs the Spotify path of the add-media flow against a local StandInServer, with no network.
 * setUp launches MainActivity, points both Spotify base URLs at the server through system
 * properties, clicks the FAB and picks Spotify, which leaves the intent of the started sign-in
 * activity in login. Each test feeds a sign-in answer back into AddMediaActivity and waits for the
 * playlist and track fragments. It reads their rows, saves, and checks the stored MediaItem. Every
 * server is recorded in servers so that tearDown can stop it and clear the properties.
 */
package com.sg.lanlelin.tabby;

import static com.sg.lanlelin.tabby.MailTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sg.lanlelin.tabby.activities.AddMediaActivity;
import com.sg.lanlelin.tabby.activities.MainActivity;
import com.sg.lanlelin.tabby.fragments.AddMediaSpotifyPlaylistSelectionFragment;
import com.sg.lanlelin.tabby.fragments.AddMediaSpotifyPlaylistTracksFragment;
import com.spotify.sdk.android.authentication.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/**
 * A Spotify playlist added as an album, from the sign-in to the tile on the main screen.
 */
@RunWith(HostRunner.class)
public class SpotifyPlaylistTest {

    /**
     * JUnit creates and deletes this folder for each test; standIn gives every server a fresh
     * sub-folder of it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds every server started through standIn, including the second one in the refusal test, so
     * tearDown stops them all.
     */
    private final List<StandInServer> servers = new ArrayList<>();
    private StandInServer server;
    private MainActivity main;
    /**
     * Kept so that AddMediaActivity's result can be handed back to main against the request that
     * started it.
     */
    private ShadowActivity.IntentForResult addMediaStart;
    private AddMediaActivity addMedia;
    /**
     * receiveResult matches this intent to the request code under which the sign-in activity was
     * started, so the same object must be passed back.
     */
    private Intent login;

    @Before
    public void setUp() throws Exception {
        AppHost.skipFirstRun();
        main = AppHost.launch().get();
        // This server knows the client secret the app holds; the refusal test builds a second one
        // with another secret.
        server = standIn(MyAppPreference.getInstance().getSpotifyClientSecret());
        System.setProperty("tabby.spotify.accounts.url", server.baseUrl());
        // Both services use one server; the Web API gets the /v1 prefix on the same base URL.
        System.setProperty("spotify.webapi.url", server.baseUrl() + "/v1");
        openSpotifyLogin();
    }

    @After
    public void tearDown() {
        // Cleared so that no later test starts out with the URL of a stopped server.
        System.clearProperty("tabby.spotify.accounts.url");
        System.clearProperty("spotify.webapi.url");
        for (StandInServer s : servers) {
            s.stop();
        }
    }

    @Test
    public void pickedPlaylistIsSavedAsSpotifyTile() throws Exception {
        // signIn() builds a fresh answer holding a new code, and receiveResult delivers it as the
        // sign-in activity's result.
        shadowOf(addMedia).receiveResult(login, Activity.RESULT_OK, signIn());

        ListView playlists = awaitList(R.id.fragment_container_add_media_properties,
                AddMediaSpotifyPlaylistSelectionFragment.class, R.id.add_media_spotify_playlist_selection_list);
        assertEquals(Arrays.asList("Lullabies (1)", "Car Songs (2)"), rows(playlists));

        // Position 1 is the second row, "Car Songs", which is saved as pl2 below.
        playlists.performItemClick(null, 1, 1);
        ListView tracks = awaitList(R.id.fragment_container_add_media_files,
                AddMediaSpotifyPlaylistTracksFragment.class, R.id.add_media_spotify_playlist_selection_tracks_list);
        assertEquals(Arrays.asList("1. Band - Wheels on the Bus", "2. Farm Kids - Old MacDonald"), rows(tracks));

        addMedia.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        // Robolectric does not pass a result between separately built activities, so
        // AddMediaActivity's result code and intent are handed to main by hand.
        shadowOf(main).receiveResult(addMediaStart.intent, shadowOf(addMedia).getResultCode(), shadowOf(addMedia).getResultIntent());
        // Runs the posted main-thread work, so the toast and the tile exist before the checks.
        AppHost.idle();

        assertEquals("Spotify playlist \"Car Songs\" was added.", ShadowToast.getTextOfLatestToast());
        View tile = main.findViewById(R.id.drag_list_view1).findViewById(R.id.textView);
        assertEquals("Car Songs", ((TextView) tile).getText().toString());
        MediaItem saved = MyAppPreference.getInstance().getMediaItems(1).get(0);
        assertTrue(saved.isSpotifyItem());
        assertEquals("pl2", saved.spotifyPlayListId);

        // Playing a Spotify album does nothing
        ((View) tile.getParent()).performClick();
        AppHost.idle();
        Fragment controls = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container_playercontrols);
        assertEquals(0, controls.getArguments().getInt("position"));
        assertFalse(main.isPlaying());
    }

    /** A playlist without images is added with no cover. */
    @Test
    public void playlistWithoutImagesSavedWithoutCover() throws Exception {
        shadowOf(addMedia).receiveResult(login, Activity.RESULT_OK, signIn());
        awaitList(R.id.fragment_container_add_media_properties, AddMediaSpotifyPlaylistSelectionFragment.class,
                R.id.add_media_spotify_playlist_selection_list).performItemClick(null, 0, 0);
        ListView tracks = awaitList(R.id.fragment_container_add_media_files,
                AddMediaSpotifyPlaylistTracksFragment.class, R.id.add_media_spotify_playlist_selection_tracks_list);
        assertEquals(Arrays.asList("1. Choir - Twinkle Twinkle"), rows(tracks));
        addMedia.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        // The item is read straight from the result intent's "mediaItem" extra; main never
        // receives it in this test.
        MediaItem saved = (MediaItem) shadowOf(addMedia).getResultIntent().getSerializableExtra("mediaItem");
        assertEquals("pl1", saved.spotifyPlayListId);
        assertNull(saved.spotifyPlayListCoverUrl);
    }

    @Test
    public void loginWithoutCodeRefusedExchangeAndUnreadableUserAddNoPlaylist() throws Exception {
        // A token is set in advance so the test can tell a kept token from a cleared one.
        AppHost.prefs().edit().putString("preference_spotify_access_token", "stale").apply();
        // Because this server has a different secret, it cannot stand in for the first server's
        // accounts or Web API below.
        StandInServer other = standIn("another-secret");

        // A cancelled login brings no code, so no token is asked for
        shadowOf(addMedia).receiveResult(login, Activity.RESULT_CANCELED, null);
        AppHost.idle();
        assertEquals("", MyAppPreference.getInstance().getSpotifyAccessCode());
        assertEquals("stale", MyAppPreference.getInstance().getSpotifyAccessToken());

        // The accounts service refuses the exchange: no token is left
        System.setProperty("tabby.spotify.accounts.url", other.baseUrl());
        shadowOf(addMedia).receiveResult(login, Activity.RESULT_OK, signIn());
        // await polls until the token is cleared, because the exchange runs off the main thread.
        await(() -> MyAppPreference.getInstance().getSpotifyAccessToken().isEmpty());
        AppHost.idle();
        assertFalse(properties() instanceof AddMediaSpotifyPlaylistSelectionFragment);

        // Tokens, but a Web API that did not issue them: the user can't be read
        System.setProperty("tabby.spotify.accounts.url", server.baseUrl());
        System.setProperty("spotify.webapi.url", other.baseUrl() + "/v1");
        shadowOf(addMedia).receiveResult(login, Activity.RESULT_OK, signIn());
        await(() -> "Cannot retrive Spotify User Information".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(properties() instanceof AddMediaSpotifyPlaylistSelectionFragment);
    }

    private StandInServer standIn(String clientSecret) throws Exception {
        // The JSON must exist as a file among the test resources; a missing resource gives null,
        // and toURI then fails.
        File playlists = new File(getClass().getResource("/spotify-playlists.json").toURI());
        // The client id is the one the app holds, and the secret is the caller's, so a server
        // built with another secret does not match the app.
        StandInServer s = new StandInServer(MyAppPreference.getInstance().getSpotifyClientId(), clientSecret,
                playlists, tmp.newFolder());
        s.start();
        servers.add(s);
        return s;
    }

    /** FAB -> AddMediaActivity -> choose dialog "Spotify" -> the sign-in activity is started. */
    private void openSpotifyLogin() {
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        main.findViewById(R.id.fab).performClick();
        AppHost.idle();
        // Robolectric only records the start, so AddMediaActivity is built from that intent by the
        // test.
        addMediaStart = shadowOf(main).getNextStartedActivityForResult();
        addMedia = Robolectric.buildActivity(AddMediaActivity.class, addMediaStart.intent).setup().get();
        AlertDialog choose = (AlertDialog) ((DialogFragment) addMedia.getFragmentManager()
                .findFragmentByTag("AddMediaChooseDialog")).getDialog();
        // Options: device, SD card, Spotify
        ViewGroup options = (ViewGroup) choose.findViewById(R.id.button_sdcardadd).getParent();
        options.getChildAt(2).performClick();
        login = shadowOf(addMedia).getNextStartedActivityForResult().intent;
    }

    /** The sign-in activity's answer. */
    private Intent signIn() {
        // create() runs LoginActivity.onCreate, which in this build sets RESULT_OK with a random
        // UUID code and finishes at once.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    private Fragment properties() {
        return addMedia.getSupportFragmentManager().findFragmentById(R.id.fragment_container_add_media_properties);
    }

    private ListView awaitList(int container, Class<?> fragment, int list) throws InterruptedException {
        // The fragment is swapped in asynchronously, so the test waits for the right type before
        // reading its view.
        await(() -> fragment.isInstance(addMedia.getSupportFragmentManager().findFragmentById(container)));
        return addMedia.getSupportFragmentManager().findFragmentById(container).getView().findViewById(list);
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is inflated anew with a null convertView; both lists use the same title id,
            // giving for example "1. Band - Wheels on the Bus".
            TextView title = adapter.getView(i, null, list).findViewById(R.id.add_media_spotify_playlist_title);
            rows.add(title.getText().toString());
        }
        return rows;
    }
}
