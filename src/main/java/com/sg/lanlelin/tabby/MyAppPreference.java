/*
 * Keeps the app's state behind one lazily created instance bound to the context MainActivity
 * stores. Most getters and setters read or write the default SharedPreferences on every call. The
 * tab media lists, the theme list and the device-state flags live only in fields of the instance.
 * The media lists are read by loadMediaItemsData and written back whole by saveMediaItemsData, so
 * changes to a list returned by getMediaItems are stored only by a later save. The screen timeout
 * and music volume are captured into sentinel fields before the app writes its own values, and are
 * written back by the matching restore methods.
 */
package com.sg.lanlelin.tabby;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Base64;

import com.sg.lanlelin.tabby.activities.MainActivity;
import com.sg.lanlelin.tabby.interfaces.SpotifyCommunicator;
import com.sg.lanlelin.tabby.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;

/**
 * App-wide state. Settings live in the default SharedPreferences under the keys the settings
 * screen binds, so both read the same values. Media items of the five tabs (ids 1 to 5) are kept
 * there too, serialized under "preference_mediaitems".
 */
public class MyAppPreference {

    private static final String TAG = "MyAppPreference";

    public static final String MEDIA_TYPE_SPOTIFY = "spotify";
    /**
     * Albums a free user may add to one tab.
     */
    private static final int FREE_VERSION_MAX_ALBUMS = 5;
    /**
     * Sets how many lists emptyTabs creates and the upper bound of the tab-label scans; a tab's
     * list index is its id minus one.
     */
    private static final int TABS_COUNT = 5;
    private static final String PRO_APP_SUFFIX = ".pro";

    private static final String KEY_MEDIA_ITEMS = "preference_mediaitems";
    private static final String KEY_CURRENT_TAB = "preference_current_tab";
    /**
     * Prefix only: the tab id is appended, so tab 3's label is stored under this prefix followed
     * by "3".
     */
    private static final String KEY_TAB_LABEL = "preference_tab_label_";
    /**
     * Prefix only, with the tab id appended in the same way as the label key.
     */
    private static final String KEY_TAB_COLOR = "preference_tab_color_";
    private static final String KEY_ADMIN_MODE = "preference_admin_mode";
    private static final String KEY_ADMIN_PASSWORD = "preference_admin_password";
    private static final String KEY_EMAIL = "preference_email";
    private static final String KEY_TUTORIAL_DONE = "preference_tutorial_done";
    private static final String KEY_TUTORIAL_PULSATOR_FILE_ICON_SEEN = "preference_tutorial_pulsator_file_icon_seen";
    private static final String KEY_SEEN_PRO_DIALOG_V20 = "preference_seen_pro_dialog_v20";
    private static final String KEY_SPOTIFY_ACCESS_CODE = "preference_spotify_access_code";
    private static final String KEY_SPOTIFY_ACCESS_TOKEN = "preference_spotify_access_token";
    private static final String KEY_SPOTIFY_REFRESH_TOKEN = "preference_spotify_refresh_token";
    private static final String KEY_SPOTIFY_USER_ID = "preference_spotify_user_id";

    private static MyAppPreference instance;

    private final Context mContext;
    /**
     * Starts as five empty lists so the tab getters work before loadMediaItemsData has run.
     */
    private ArrayList<ArrayList<MediaItem>> mediaItems = emptyTabs();
    /**
     * Null until getThemes first builds it; while hasCoversThemeAdded is true, index 0 holds the
     * covers theme and the built-in themes sit one place later.
     */
    private ArrayList<Theme> themes;
    public boolean hasCoversThemeAdded = false;
    /**
     * An index into getThemes, so its meaning shifts by one when a covers theme is inserted or
     * removed.
     */
    private int coverThumbTheme = 0;
    private boolean hasSdCardAvailable = false;
    private boolean mediaItemsWereRecentlyDeleted = false;
    private boolean musicTimeoutTriggeredPreviously = false;
    /**
     * -1 means no system timeout is held; any other value is waiting to be written back by
     * restoreSystemScreenTimeout.
     */
    private int systemScreenTimeout = -1;
    /**
     * -1 means no music volume is held; any other value is waiting to be written back by
     * restoreSystemStreamVolume.
     */
    private int systemStreamVolume = -1;

    private MyAppPreference(Context context) {
        mContext = context;
    }

    /**
     * Bound to the application context that MainActivity stores; a new application gets a fresh
     * instance.
     */
    public static MyAppPreference getInstance() {
        // A changed MainActivity.mContext discards the old instance together with its in-memory
        // fields: media lists, themes, flags and saved timeout and volume.
        if (instance == null || instance.mContext != MainActivity.mContext) {
            instance = new MyAppPreference(MainActivity.mContext);
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    private static ArrayList<ArrayList<MediaItem>> emptyTabs() {
        ArrayList<ArrayList<MediaItem>> tabs = new ArrayList<>();
        for (int i = 0; i < TABS_COUNT; i++) {
            tabs.add(new ArrayList<MediaItem>());
        }
        return tabs;
    }

    // MARKER: Media items and tabs

    @SuppressWarnings("unchecked")
    public void loadMediaItemsData(Context context) {
        // Reads through the given context rather than mContext, so it works with whatever context
        // the caller passes.
        String data = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_MEDIA_ITEMS, null);
        // Resetting before decoding means missing data, or data that fails to decode, leaves five
        // empty tabs; the assignment below only happens after a successful read.
        mediaItems = emptyTabs();
        if (data == null) {
            return;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.DEFAULT)))) {
            // Replaces the whole structure with the stored one, including however many tab lists
            // it holds.
            mediaItems = (ArrayList<ArrayList<MediaItem>>) in.readObject();
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "loadMediaItemsData: " + e.getMessage());
        }
    }

    public void saveMediaItemsData(Context context) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // ObjectOutputStream needs every stored MediaItem to be Serializable; if serialization
        // fails, the exception is logged and the previously stored value stays.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(mediaItems);
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "saveMediaItemsData: " + e.getMessage());
            return;
        }
        // apply() commits in memory at once and writes to disk in the background. The Base64 form
        // must match the decode in loadMediaItemsData.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(KEY_MEDIA_ITEMS, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).apply();
    }

    /**
     * Replaces the current tab's items with the pairs' items in list order and saves them.
     */
    public void rewriteMediaItems(ArrayList<Pair<Long, MediaItem>> itemsToSave, Context context) {
        // This is the live list held in mediaItems, so clearing and refilling it in place is seen
        // by anyone holding the same list.
        ArrayList<MediaItem> items = getCurrentMediaItems();
        items.clear();
        // Only the pair order matters; the Long keys are ignored. For example, [(7, A), (3, B)]
        // leaves the tab holding [A, B].
        for (Pair<Long, MediaItem> pair : itemsToSave) {
            items.add(pair.second);
        }
        saveMediaItemsData(context);
    }

    public ArrayList<MediaItem> getMediaItems(int tabId) {
        // Tab ids 1 to 5 map to indexes 0 to 4; an id outside that range makes ArrayList.get throw
        // IndexOutOfBoundsException.
        return mediaItems.get(tabId - 1);
    }

    public ArrayList<MediaItem> getCurrentMediaItems() {
        return getMediaItems(getCurrentTabId());
    }

    public int getMediaItemsCount() {
        return getCurrentMediaItems().size();
    }

    public boolean hasMaxAlbumsReached() {
        // A free user whose current tab holds 5 items gets true, and one with 4 gets false. When
        // isPro succeeds the result is false whatever the count.
        return !isPro() && getCurrentMediaItems().size() >= FREE_VERSION_MAX_ALBUMS;
    }

    public int getCurrentTabId() {
        // Defaults to tab 1 until a tab is chosen.
        return prefs().getInt(KEY_CURRENT_TAB, 1);
    }

    public void setCurrentTabId(int tabId) {
        prefs().edit().putInt(KEY_CURRENT_TAB, tabId).apply();
    }

    /**
     * The first tab is labelled by default; the others stay hidden until they get a label.
     */
    public String getMediaTabLabel(int tabId) {
        String defaultLabel = tabId == 1 ? mContext.getString(R.string.media_tab_default_label) : "";
        return prefs().getString(KEY_TAB_LABEL + tabId, defaultLabel);
    }

    public void setMediaTabLabel(int tabId, String label) {
        prefs().edit().putString(KEY_TAB_LABEL + tabId, label).apply();
    }

    /**
     * -1 means no colour was set.
     */
    public int getMediaTabColor(int tabId) {
        return prefs().getInt(KEY_TAB_COLOR + tabId, -1);
    }

    public void setMediaTabColor(int tabId, int color) {
        prefs().edit().putInt(KEY_TAB_COLOR + tabId, color).apply();
    }

    public int getTabsCount() {
        int count = 0;
        for (int tabId = 1; tabId <= TABS_COUNT; tabId++) {
            // Tab 1 counts through its default label unless an empty label has been stored for it;
            // the other tabs count only once they have a non-empty label.
            if (!TextUtils.isEmpty(getMediaTabLabel(tabId))) {
                count++;
            }
        }
        return count;
    }

    public int getLastTabId() {
        // Scans down from tab 5 to tab 2 and falls back to 1. For example, labels on tabs 1, 2 and
        // 4 give 4.
        for (int tabId = TABS_COUNT; tabId > 1; tabId--) {
            if (!TextUtils.isEmpty(getMediaTabLabel(tabId))) {
                return tabId;
            }
        }
        return 1;
    }

    // MARKER: Covers and icons

    public ArrayList<Theme> getThemes() {
        // Built once per instance from string and drawable resources, with the colours theme at
        // index 0 and the pastels theme at index 1.
        if (themes == null) {
            themes = new ArrayList<>();
            themes.add(new Theme(mContext.getString(R.string.theme_title_colours),
                    Arrays.asList(R.drawable.theme_cover_1, R.drawable.theme_cover_2, R.drawable.theme_cover_3)));
            themes.add(new Theme(mContext.getString(R.string.theme_title_pastels),
                    Arrays.asList(R.drawable.theme_cover_4, R.drawable.theme_cover_5, R.drawable.theme_cover_6)));
        }
        return themes;
    }

    public Theme getThemeById(int themeId) {
        // The id is a list index, so with a covers theme added, id 1 is the colours theme rather
        // than the pastels theme.
        return getThemes().get(themeId);
    }

    /**
     * The "Album Covers" theme of the folder being edited goes first; a second call replaces it.
     */
    public void addCoversTheme(Theme coversTheme) {
        if (hasCoversThemeAdded) {
            getThemes().set(0, coversTheme);
        } else {
            getThemes().add(0, coversTheme);
            hasCoversThemeAdded = true;
        }
    }

    public void removeCoversTheme() {
        // Removes whatever sits at index 0, which is the covers theme only while
        // hasCoversThemeAdded is true.
        getThemes().remove(0);
        hasCoversThemeAdded = false;
    }

    public void setCoverThumbTheme(int themeId) {
        coverThumbTheme = themeId;
    }

    /**
     * Selects the theme that holds the cover; with album covers their theme comes first.
     */
    public void setCoverThumbThemeById(int imageResourceId, boolean hasAlbumCovers) {
        ArrayList<Theme> list = getThemes();
        // The offset predicts the index after a covers theme is inserted. For example, a pastels
        // cover found at index 1, with album covers expected but not yet added, gives 2.
        int offset = hasAlbumCovers && !hasCoversThemeAdded ? 1 : 0;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).covers != null && list.get(i).covers.contains(imageResourceId)) {
                coverThumbTheme = i + offset;
                return;
            }
        }
        // A cover found in no theme selects index 0.
        coverThumbTheme = 0;
    }

    public ArrayList<Integer> getPlaylistIconsList() {
        // Builds a new list on each call, so callers can change it without affecting other
        // callers.
        return new ArrayList<>(Arrays.asList(R.drawable.playlist_icon_1, R.drawable.playlist_icon_2,
                R.drawable.playlist_icon_3, R.drawable.playlist_icon_4));
    }

    // MARKER: Admin, tutorial and purchase

    public boolean isAdminMode() {
        return prefs().getBoolean(KEY_ADMIN_MODE, false);
    }

    public void setAdminMode(boolean adminMode) {
        prefs().edit().putBoolean(KEY_ADMIN_MODE, adminMode).apply();
    }

    public String getAdminPassword() {
        return prefs().getString(KEY_ADMIN_PASSWORD, "");
    }

    public void setAdminPassword(String password) {
        prefs().edit().putString(KEY_ADMIN_PASSWORD, password).apply();
    }

    public boolean hasAdminPassword() {
        // A missing password and a stored empty string both count as having no password.
        return !TextUtils.isEmpty(getAdminPassword());
    }

    public String getEmailAddress() {
        return prefs().getString(KEY_EMAIL, "");
    }

    public void setEmailAddress(String email) {
        prefs().edit().putString(KEY_EMAIL, email).apply();
    }

    public boolean hasEmail() {
        return !TextUtils.isEmpty(getEmailAddress());
    }

    public Boolean getTutorialDone() {
        return prefs().getBoolean(KEY_TUTORIAL_DONE, false);
    }

    public void setTutorialDone(boolean done) {
        prefs().edit().putBoolean(KEY_TUTORIAL_DONE, done).apply();
    }

    public boolean getTutorialPulsatorFileIconSeen() {
        return prefs().getBoolean(KEY_TUTORIAL_PULSATOR_FILE_ICON_SEEN, false);
    }

    public void setTutorialPulsatorFileIconSeen(boolean seen) {
        prefs().edit().putBoolean(KEY_TUTORIAL_PULSATOR_FILE_ICON_SEEN, seen).apply();
    }

    public boolean getPreferenceSeenProDialogV20() {
        return prefs().getBoolean(KEY_SEEN_PRO_DIALOG_V20, false);
    }

    /**
     * Pro is bought as a separate app: this package name plus ".pro" must be installed.
     */
    public boolean isPro() {
        try {
            // Fails with NameNotFoundException unless a package named this package's name plus
            // ".pro" is installed; for example, a package "a.b" needs "a.b.pro". The package
            // manager is queried on every call.
            mContext.getPackageManager().getPackageInfo(mContext.getPackageName() + PRO_APP_SUFFIX, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // MARKER: Device state

    public boolean getHasSdCardAvailable() {
        // These flags live only in this instance; they are never written to SharedPreferences.
        return hasSdCardAvailable;
    }

    public void setHasSdCardAvailable(boolean available) {
        hasSdCardAvailable = available;
    }

    public boolean isMediaItemsWereRecentlyDeleted() {
        return mediaItemsWereRecentlyDeleted;
    }

    public void setMediaItemsWereRecentlyDeleted(boolean deleted) {
        mediaItemsWereRecentlyDeleted = deleted;
    }

    public boolean isMusicTimeoutTriggeredPreviously() {
        return musicTimeoutTriggeredPreviously;
    }

    public void setMusicTimeoutTriggeredPreviously(boolean triggered) {
        musicTimeoutTriggeredPreviously = triggered;
    }

    public void performHapticFeedback() {
        // Vibrates for 30 ms, and only when the vibrate setting is on.
        if (getPreferenceIsVibrateEnabled()) {
            ((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);
        }
    }

    /**
     * Saves the display timeout unless an earlier call's is not yet restored (then the timeout in
     * force may be the app's own).
     */
    public void saveSystemScreenTimeout(ContentResolver resolver) {
        if (systemScreenTimeout == -1) {
            // The default of -1 keeps the sentinel in place when the setting is absent, so nothing
            // is restored later.
            systemScreenTimeout = Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, -1);
        }
    }

    public void restoreSystemScreenTimeout(ContentResolver resolver) {
        if (systemScreenTimeout != -1) {
            Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, systemScreenTimeout);
            // Resetting the sentinel lets the next save capture the value in force at that time.
            systemScreenTimeout = -1;
        }
    }

    /**
     * Saves the user's display timeout (see saveSystemScreenTimeout), then writes the configured
     * timeout (minutes) as the display timeout.
     */
    public void setAppSpecificScreenTimeout(ContentResolver resolver) {
        saveSystemScreenTimeout(resolver);
        // The stored minutes become milliseconds; for example, "5" gives 5 × 60 × 1000 = 300000. A
        // non-numeric value makes parseInt throw NumberFormatException.
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT,
                Integer.parseInt(getPreferenceScreenTimeout()) * 60 * 1000);
    }

    /**
     * Saves the music volume unless an earlier call's is not yet restored (then the volume in force
     * may be the app's own) and, with the volume buttons locked, sets the locked volume.
     */
    public void setAppSpecificStreamVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (systemStreamVolume == -1) {
            systemStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        if (getPreferenceLockVolumeButtons()) {
            // Flags 0 sets the music stream to the stored index (default "5") without showing the
            // system volume panel.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Integer.parseInt(getPreferenceLockedVolume()), 0);
        }
    }

    public void restoreSystemStreamVolume(Context context) {
        if (systemStreamVolume != -1) {
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                    .setStreamVolume(AudioManager.STREAM_MUSIC, systemStreamVolume, 0);
            // Resetting the sentinel lets the next setAppSpecificStreamVolume capture the volume
            // in force at that time.
            systemStreamVolume = -1;
        }
    }

    // MARKER: Settings of the settings screen

    public boolean getPreferenceContinueAudioOnDisplayTimeout() {
        return prefs().getBoolean("preference_continue_audio", false);
    }

    public boolean getPreferenceEnableScreenTimeout() {
        return prefs().getBoolean("preference_enable_screenTimeout", false);
    }

    public void setPreferenceEnableScreenTimeout(boolean enabled) {
        prefs().edit().putBoolean("preference_enable_screenTimeout", enabled).apply();
    }

    /**
     * Minutes, as the list preference stores them.
     */
    public String getPreferenceScreenTimeout() {
        return prefs().getString("preference_screenTimeout", "5");
    }

    public String getPreferenceInactivtyMusicTimeout() {
        return prefs().getString("preference_inactivity_music_timeout", "30");
    }

    public boolean getPreferenceIsPhysicalButtonsLocked() {
        return prefs().getBoolean("preference_lock_physical_buttons", false);
    }

    public void setPreferenceIsPhysicalButtonsLocked(boolean locked) {
        prefs().edit().putBoolean("preference_lock_physical_buttons", locked).apply();
    }

    public boolean getPreferenceIsVibrateEnabled() {
        return prefs().getBoolean("preference_enable_vibrate", false);
    }

    public boolean getPreferenceLockVolumeButtons() {
        return prefs().getBoolean("preference_disable_volume_buttons", false);
    }

    public String getPreferenceLockedVolume() {
        return prefs().getString("preference_locked_device_volume", "5");
    }

    public boolean getPreferencePlaylistCanLoop() {
        return prefs().getBoolean("preference_loop_playlist", false);
    }

    public boolean getPreferenceRememberLastTrack() {
        return prefs().getBoolean("preference_remember_last_track", false);
    }

    public boolean getPreferenceShowSeekbar() {
        return prefs().getBoolean("preference_show_seekbar", true);
    }

    public boolean getPreferenceShowVolumeButtons() {
        return prefs().getBoolean("preference_show_volume_buttons", true);
    }

    public boolean getPreferenceThrottleTouches() {
        return prefs().getBoolean("preference_throttle_touches", false);
    }

    /**
     * Milliseconds.
     */
    public long getPreferencesKeyThrottleTouchesDelay() {
        // The stored string is parsed on each call; for example, the default "3000" gives 3000 ms.
        // A non-numeric value throws NumberFormatException.
        return Long.parseLong(prefs().getString("preference_throttle_touches_delay", "3000"));
    }

    // MARKER: Spotify

    public String getSpotifyClientId() {
        // The client id, secret and redirect URI come from string resources, not from preferences.
        return mContext.getString(R.string.spotify_client_id);
    }

    public String getSpotifyClientSecret() {
        return mContext.getString(R.string.spotify_client_secret);
    }

    public String getSpotifyRedirectUri() {
        return mContext.getString(R.string.spotify_redirect_uri);
    }

    public String getSpotifyAccessCode() {
        return prefs().getString(KEY_SPOTIFY_ACCESS_CODE, "");
    }

    public void setSpotifyAccessCode(String code) {
        prefs().edit().putString(KEY_SPOTIFY_ACCESS_CODE, code).apply();
    }

    public String getSpotifyAccessToken() {
        return prefs().getString(KEY_SPOTIFY_ACCESS_TOKEN, "");
    }

    public String getSpotifyRefreshToken() {
        return prefs().getString(KEY_SPOTIFY_REFRESH_TOKEN, "");
    }

    public String getSpotifyUserId() {
        return prefs().getString(KEY_SPOTIFY_USER_ID, "");
    }

    public void setSpotifyUserId(String userId) {
        prefs().edit().putString(KEY_SPOTIFY_USER_ID, userId).apply();
    }

    /**
     * Trades the stored sign-in code for access and refresh tokens at the accounts service (its
     * address is the system property "tabby.spotify.accounts.url"), off the main thread. On
     * success the tokens are stored and the activity's spotifyOnInitialTokensReceived runs on the
     * main thread; a failed exchange leaves no token.
     */
    public void getSpotifyInitialTokens(final Activity activity) throws JSONException {
        // "/api/token" is appended to whichever base address is in effect.
        final String tokenUrl = System.getProperty("tabby.spotify.accounts.url", "https://accounts.spotify.com") + "/api/token";
        final String form;
        try {
            // Each value is URL-encoded, so characters such as & or = inside the code cannot split
            // the form into extra fields.
            form = "grant_type=authorization_code"
                    + "&code=" + URLEncoder.encode(getSpotifyAccessCode(), "UTF-8")
                    + "&redirect_uri=" + URLEncoder.encode(getSpotifyRedirectUri(), "UTF-8")
                    + "&client_id=" + URLEncoder.encode(getSpotifyClientId(), "UTF-8")
                    + "&client_secret=" + URLEncoder.encode(getSpotifyClientSecret(), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Java guarantees UTF-8 support, so this path only turns the checked exception into an
            // unchecked one.
            throw new IllegalStateException(e);
        }

        // The request runs on its own thread because Android rejects network access on the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(tokenUrl).openConnection();
                    connection.setRequestMethod("POST");
                    // setDoOutput is needed before the form can be written as the POST body.
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(form.getBytes("UTF-8"));
                    }
                    // Any status other than 200 is turned into an exception, so it reaches the
                    // catch below, which clears the tokens.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new JSONException("token request refused: HTTP " + connection.getResponseCode());
                    }
                    String body;
                    try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                        // The "\A" delimiter makes the whole stream one token; an empty body gives
                        // "", which JSONObject then rejects.
                        body = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
                    }
                    JSONObject tokens = new JSONObject(body);
                    // getString throws when either field is missing, so the tokens are stored only
                    // when the response holds both.
                    prefs().edit()
                            .putString(KEY_SPOTIFY_ACCESS_TOKEN, tokens.getString("access_token"))
                            .putString(KEY_SPOTIFY_REFRESH_TOKEN, tokens.getString("refresh_token"))
                            .apply();
                    // runOnUiThread posts the callback to the main thread, and it runs only after
                    // the tokens have been queued for storage.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((SpotifyCommunicator) activity).spotifyOnInitialTokensReceived();
                        }
                    });
                } catch (Exception e) {
                    LogUtils.LOGE(TAG, "getSpotifyInitialTokens: " + e.getMessage());
                    prefs().edit().remove(KEY_SPOTIFY_ACCESS_TOKEN).remove(KEY_SPOTIFY_REFRESH_TOKEN).apply();
                }
            }
        }).start();
    }
}
