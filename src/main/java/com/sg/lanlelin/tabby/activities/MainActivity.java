/*
 * Runs the main screen of a locked-down media player. It hosts a media-items fragment and a
 * player-controls fragment, binds to MusicService and forwards playback calls to it, and switches
 * between a locked mode and an admin mode guarded by password dialogs. While resumed it applies
 * app-specific system settings (screen timeout, stream volume, physical-button lock), and it puts
 * back the saved system values in onPause, onStop and onDestroy. An inactivity timer, reset on
 * user interaction, drives a progress bar and, when it fires, sets the system screen-off timeout
 * to 0 and then stops playback either at once or after a further delay. Results from the add,
 * edit, settings, tutorial and permission screens all return through onActivityResult, and state
 * changes are broadcast as MessageEvent strings on the default EventBus.
 */
package com.sg.lanlelin.tabby.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.github.fabtransitionactivity.SheetLayout;
import com.sg.lanlelin.tabby.MediaItem;
import com.sg.lanlelin.tabby.MessageEvent;
import com.sg.lanlelin.tabby.MusicService;
import com.sg.lanlelin.tabby.MyAppPreference;
import com.sg.lanlelin.tabby.R;
import com.sg.lanlelin.tabby.dialogs.AdminPasswordDialogFragment;
import com.sg.lanlelin.tabby.dialogs.ConfigureMediaTabsDialogFragment;
import com.sg.lanlelin.tabby.dialogs.FeedbackDialogFragment;
import com.sg.lanlelin.tabby.dialogs.SetAdminPasswordDialogFragment;
import com.sg.lanlelin.tabby.dialogs.ShowProFeaturesDialogFragment;
import com.sg.lanlelin.tabby.fragments.MediaItemsFragment;
import com.sg.lanlelin.tabby.fragments.PlayerControlsFragment;
import com.sg.lanlelin.tabby.interfaces.SpotifyCommunicator;
import com.sylversky.fontreplacer.FontReplacer;
import com.sylversky.fontreplacer.Replacer;

import io.github.homelocker.lib.HomeKeyLocker;

import java.io.IOException;
import java.util.Timer;

import org.greenrobot.eventbus.EventBus;

import static com.sg.lanlelin.tabby.utils.LogUtils.LOGD;
import static com.sg.lanlelin.tabby.utils.LogUtils.LOGE;
import static com.sg.lanlelin.tabby.utils.LogUtils.LOGI;

/**
 * The activity is the listener for the fab sheet animation and for each dialog and fragment it
 * opens, and it is the SpotifyCommunicator through which playback calls reach the bound
 * MusicService.
 */
public class MainActivity extends AppCompatActivity implements SheetLayout.OnFabAnimationEndListener,
        AdminPasswordDialogFragment.AdminPasswordDialogListener,
        ConfigureMediaTabsDialogFragment.ConfigureMediaTabsDialogListener,
        FeedbackDialogFragment.FeedbackDialogListener,
        SetAdminPasswordDialogFragment.SetAdminPasswordDialogListener, MediaItemsFragment.onParamsChangedListener,
        PlayerControlsFragment.PlayerControlsListener, SpotifyCommunicator {

    private static final String TAG = "MainActivity";
    /**
     * Request codes let onActivityResult tell which screen returned. The two permission-dialog
     * codes are passed to showPermissionDialogWithFollowingIntent and come back with the result of
     * the system settings screen that was opened.
     */
    private static final int ADD_MEDIA_REQUEST_CODE = 1001;
    /**
     * Public, unlike the other codes. A RESULT_OK under this code removes or replaces the list
     * item at the returned index in onActivityResult.
     */
    public static final int EDIT_MEDIA_REQUEST_CODE = 1002;
    private static final int SETTINGS_REQUEST_CODE = 1003;
    private static final int INTRODUCTION_REQUEST_CODE = 1004;
    private static final int PERMISSIONS_DIALOG_WRITE_SETTINGS_REQUEST_CODE = 2000;
    private static final int PERMISSIONS_DIALOG_SYSTEM_ALERT_WINDOW_REQUEST_CODE = 10000;
    /**
     * Appended to this app's package name to build the store id of the pro app in
     * redirectToPlaystore. For example, a package a.b gives a.b.pro.
     */
    private static final String DOWNLOAD_PRO_APP_SUFFIX = ".pro";

    public static int mLastAttemptedMediaPosition = -1;
    /**
     * Static and created in onCreate. togglePhysicalButtons does nothing while it is still null.
     */
    public static HomeKeyLocker homeKeyLocker;
    /**
     * Holds the application context, not the activity, in a static field. The overlay-permission
     * checks in the lifecycle methods and in togglePhysicalButtons' callers read it.
     */
    public static Context mContext;
    public Activity mActivity = null;
    /**
     * The four views below are filled by ButterKnife.bind in onCreate and must not be touched
     * before that call.
     */
    @BindView(R.id.fab)
    FloatingActionButton mFab;
    @BindView(R.id.fabSheet)
    SheetLayout mSheetLayout;
    @BindView(R.id.mainContainer)
    RelativeLayout mainContainer;
    @BindView(R.id.progressBarIdle)
    ProgressBar progressBarIdle;
    private Timer adminButtonTabTimer = new Timer();
    /**
     * Both handlers are created together with the activity on the main thread, so the delayed hide
     * and show runnables run on the UI thread.
     */
    private final Handler mHideHandler = new Handler();
    private final Handler mShowHandler = new Handler();
    /**
     * Set only by musicConnection once the bind completes, and cleared in onDestroy. Several
     * SpotifyCommunicator methods below call it without a null check, so they rely on the bind
     * having completed.
     */
    private MusicService musicSrv;
    /**
     * Stays null until the first onStart, which uses that null to bind and start MusicService only
     * once per activity instance.
     */
    private Intent playIntent;
    //binding
    private boolean musicBound = false;
    int currentTab = 0;
    private ShowProFeaturesDialogFragment showProFeaturesDialog;
    private FeedbackDialogFragment feedbackDialog;
    /**
     * Elapsed-time estimate in milliseconds for the idle progress bar. stopInactivityHandler
     * resets it to 0 so each restart begins from an empty bar.
     */
    private int mProgressBarCounter = 0;
    private Handler mInactivityHandler = new Handler();
    /**
     * Fires after the configured screen timeout passes without user interaction.
     * startInactivityHandler schedules it only when the screen-timeout preference is enabled.
     */
    private Runnable mInactivityRunnable = new Runnable() {

        @Override
        public void run() {
            Toast.makeText(MainActivity.this, "Turning screen off (inactivity)", Toast.LENGTH_SHORT).show();
            // Writing 0 to the system screen-off timeout lets the display go off. This write needs
            // the write-settings grant that the settings flow asks for on API 23 and later.
            Settings.System.putInt(getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT, 0);

            // Clears both the timer and the progress ticker, so the bar stops advancing once the
            // screen timeout has fired.
            stopInactivityHandler();

            // With continue-audio on, playback keeps running and startInactivityMusicOffHandler
            // may schedule a later stop. Otherwise playback stops right away.
            if (MyAppPreference.getInstance().getPreferenceContinueAudioOnDisplayTimeout()) {
                startInactivityMusicOffHandler();
            } else {
                musicSrv.stopPlayback();
            }

        }
    };
    private Handler mInactivityMusicOffHandler = new Handler();
    /**
     * Stops playback after the extra music timeout and cancels all inactivity callbacks. It also
     * stores a flag that onResumeFragments reads to reset the player controls once the user
     * returns.
     */
    private Runnable mInactivityMusicOffRunnable = new Runnable() {
        @Override
        public void run() {
            LOGD(TAG, "mInactivityMusicOffRunnable");
            musicSrv.stopPlayback();

            stopInactivityHandler();
            stopInactivityMusicOffHandler();

            MyAppPreference.getInstance().setMusicTimeoutTriggeredPreviously(true);
        }
    };
    private Handler mProgressBarProgressHandler = new Handler();
    /**
     * Ticks every 100 ms and adds 100 to the counter, so the counter follows elapsed milliseconds.
     * A timeout preference of "5" gives a max of 5*60*1000 = 300000, which the counter reaches
     * after 3000 ticks.
     */
    private Runnable mProgressBarProgressRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // The max is recomputed on every tick, so a changed timeout preference takes
                // effect without restarting the ticker.
                progressBarIdle.setMax(Integer.parseInt(MyAppPreference.getInstance().getPreferenceScreenTimeout()) * 60 * 1000);
                // The animated setProgress overload exists only from API 24 (N); older versions
                // set the value without animation.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    progressBarIdle.setProgress(mProgressBarCounter, true);
                } else {
                    progressBarIdle.setProgress(mProgressBarCounter);
                }
                mProgressBarCounter += 100;
                // Reposts itself with no end condition. Only stopInactivityHandler or the catch
                // below ends the loop.
                mProgressBarProgressHandler.postDelayed(this, 100);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                // On an IllegalStateException the ticker removes itself instead of reposting, so
                // the bar freezes at its last value.
                mProgressBarProgressHandler.removeCallbacks(mProgressBarProgressRunnable);
            }
        }
    };
    private Handler mShowProDialogHandler = new Handler();
    /**
     * enableAdminMode posts this 2000 ms after admin mode is entered, for non-pro users who have
     * not yet seen the pro dialog.
     */
    private Runnable mShowProDialogRunnable = new Runnable() {

        @Override
        public void run() {
            openProFeaturesDialog();
        }
    };
    //connect to the service
    private ServiceConnection musicConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast depends on MusicService handing out a MusicBinder when it is bound. The
            // service instance is taken from that binder.
            MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
            //get service
            musicSrv = binder.getService();
            musicBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // musicSrv keeps its last value when the service disconnects; only onDestroy clears
            // it.
            musicBound = false;
        }
    };
    /**
     * Second half of hideAllBars, run 1000 ms after the system UI flags are set. It hides the
     * action bar and removes system-window fitting and padding, so the content fills the whole
     * screen.
     */
    private final Runnable mHidePart2Runnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            ActionBar mBar = getSupportActionBar();

            if (null != mBar) {
                mBar.hide();
            }

            mainContainer.setFitsSystemWindows(false);

            mainContainer.setPadding(0, 0, 0, 0);
        }
    };
    /**
     * Second half of showAllBars. It restores system-window fitting and the action bar for admin
     * mode.
     */
    private final Runnable mShowPart2Runnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            // Delayed display of UI elements
            mainContainer.setFitsSystemWindows(true);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
            // setSystemUiVisibility replaces the whole flag set. It therefore drops the
            // fullscreen, hide-navigation and immersive flags set by hideAllBars, while the
            // content keeps laying out behind the bars.
            MainActivity.this.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        }
    };
    /**
     * onRequestPermissionsResult handles only REQUEST_PERMISSION_WRITE_SETTINGS. A result for
     * REQUEST_PERMISSION_VIBRATE matches no case and has no effect there.
     */
    private final int REQUEST_PERMISSION_WRITE_SETTINGS = 5000;
    private final int REQUEST_PERMISSION_VIBRATE = 6000;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        LOGD(TAG, "onRestoreInstanceState()");
    }

    /**
     * The order of steps matters. The window feature comes before setContentView, ButterKnife.bind
     * comes before any bound view is used, and the stored media items load before the fragments
     * that read them are added.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOGI(TAG, "onCreate()");

        // A window feature has to be requested before setContentView installs the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);
        mActivity = this;

        // Store ApplicationContext as (static) variable
        mContext = getApplicationContext();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES, WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);

        setTitle(R.string.title_main_activity);

        // Tracking
        Config.setContext(getApplicationContext());
        Analytics.trackState("MainActivity", null);

        // Prevent Home Button from being pressed.
        homeKeyLocker = new HomeKeyLocker();

        // Font replacer preparations
        Replacer replacer = FontReplacer.Build(getApplicationContext());
        replacer.setDefaultFont("Lato-Regular.ttf");
        replacer.setBoldFont("Lato-Bold.ttf");
        replacer.setLightFont("Lato-Light.ttf");
        replacer.applyFont();

        ButterKnife.bind(this);

        // The add button shows only in admin mode. INVISIBLE keeps its space in the layout.
        mFab.setVisibility(MyAppPreference.getInstance().isAdminMode() ? View.VISIBLE : View.INVISIBLE);

        // The sheet expands out of the fab and reports the end of its animation to
        // onFabAnimationEnd, which opens the add screen.
        mSheetLayout.setFab(mFab);
        mSheetLayout.setFabAnimationEndListener(this);

        // Loading data from sharedPreferences
        MyAppPreference.getInstance().loadMediaItemsData(this);

        // Is there an SDCard available?
        MyAppPreference.getInstance().setHasSdCardAvailable(hasRealRemovableSdCard(this));

        // Spotify Integration --------------------------------------------------------------------
        // Checks whether tokens and user credentials already exist; the result is not used yet
        if (!TextUtils.isEmpty(MyAppPreference.getInstance().getSpotifyAccessToken()) &&
                !TextUtils.isEmpty(MyAppPreference.getInstance().getSpotifyClientId()) &&
                !TextUtils.isEmpty(MyAppPreference.getInstance().getSpotifyClientSecret()) &&
                !TextUtils.isEmpty(MyAppPreference.getInstance().getSpotifyRefreshToken())) {
        }
        //End of Spotify Integration --------------------------------------------------------------

        addMediaItemsFragment();
        // Both fragment additions are posted, so they commit after onCreate has finished.
        addPlayerControlsFragment();

        // Boolean.FALSE.equals opens the tutorial only when the stored flag is exactly false; a
        // null flag does not open it.
        if (Boolean.FALSE.equals(MyAppPreference.getInstance().getTutorialDone())) {
            openTutorialActivity();
        }

        // Get current settings for screen timeout and stream volume
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                // Get System settings -> will set current settings to be actual ones
                MyAppPreference.getInstance().saveSystemScreenTimeout(getContentResolver());
                // Set App Settings for stream volume
                MyAppPreference.getInstance().setAppSpecificStreamVolume(this);
            }
        } else {
            // Get System settings -> will set current settings to be actual ones
            MyAppPreference.getInstance().saveSystemScreenTimeout(getContentResolver());
            MyAppPreference.getInstance().setAppSpecificStreamVolume(this);
        }

        // Lock the phone buttons only if Admin Mode is off
        if (!MyAppPreference.getInstance().isAdminMode()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(mContext)) {
                    togglePhysicalButtons(MyAppPreference.getInstance().getPreferenceIsPhysicalButtonsLocked(), true);
                }
            } else {
                togglePhysicalButtons(MyAppPreference.getInstance().getPreferenceIsPhysicalButtonsLocked(), true);
            }
        }

        if (MyAppPreference.getInstance().getPreferenceEnableScreenTimeout()) {
            startInactivityHandler();
        }

        // The idle bar is hidden only when both the screen-timeout and the continue-audio
        // preferences are off. Otherwise it is shown and inactivity timing starts.
        if (!MyAppPreference.getInstance().getPreferenceEnableScreenTimeout() && !MyAppPreference.getInstance().getPreferenceContinueAudioOnDisplayTimeout()) {
            progressBarIdle.setVisibility(View.GONE);
        } else {
            progressBarIdle.setVisibility(View.VISIBLE);
            startInactivityHandler();
        }

        // Post a message
        EventBus.getDefault().post(new MessageEvent("onCreate"));
    }

    /**
     * Recreates each fragment only if its container exists in the layout currently inflated.
     */
    private void reloadFragments() {
        // Only necessary for small devices
        if (findViewById(R.id.fragment_container_mediaitems) != null) {
            addMediaItemsFragment();
        }

        if (findViewById(R.id.fragment_container_playercontrols) != null) {
            addPlayerControlsFragment();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();
        LOGI(TAG, "onResume()");

        Config.collectLifecycleData(this);

        // Saves the current system timeout before app values are applied, so onPause and onStop
        // have a value to put back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                // Save current system screen timeout
                MyAppPreference.getInstance().saveSystemScreenTimeout(getContentResolver());
                // Set app specific stream volume
                MyAppPreference.getInstance().setAppSpecificStreamVolume(this);
            }

            // Lock Physical Buttons in case app is not in Admin Mode
            if (Settings.canDrawOverlays(mContext) && !MyAppPreference.getInstance().isAdminMode()) {
                // Relocks without a toast, following the lock preference. In admin mode the
                // buttons stay free.
                togglePhysicalButtons(MyAppPreference.getInstance().getPreferenceIsPhysicalButtonsLocked(), false);
            }
        } else {
            // Get System settings -> will set current settings to be actual ones
            MyAppPreference.getInstance().saveSystemScreenTimeout(getContentResolver());
            MyAppPreference.getInstance().setAppSpecificStreamVolume(this);

            // Lock Physical Buttons in case app is not in Admin Mode
            if (!MyAppPreference.getInstance().isAdminMode()) {
                togglePhysicalButtons(MyAppPreference.getInstance().getPreferenceIsPhysicalButtonsLocked(), false);
            }
        }

        // If media Items were recently deleted, reload MediaItems frag
        if (MyAppPreference.getInstance().isMediaItemsWereRecentlyDeleted()) {
            reloadFragments();
            MyAppPreference.getInstance().setMediaItemsWereRecentlyDeleted(false);
        }

        // Outside admin mode the system bars are hidden again on every resume, since leaving the
        // app may have shown them.
        if (!MyAppPreference.getInstance().isAdminMode()) {
            hideAllBars();
        }

        // Stopping first drops any pending callbacks, so the restart does not leave two timers or
        // two tickers running.
        stopInactivityHandler();
        startInactivityHandler();

        if (!MyAppPreference.getInstance().getPreferenceEnableScreenTimeout() && !MyAppPreference.getInstance().getPreferenceContinueAudioOnDisplayTimeout()) {
            progressBarIdle.setVisibility(View.GONE);
        } else {
            progressBarIdle.setVisibility(View.VISIBLE);
        }

        // Post a message
        EventBus.getDefault().post(new MessageEvent("onResume"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The service is bound with auto-create and also started. As a started service it keeps
        // running across unbinds until stopService in onDestroy.
        if (playIntent == null) {
            playIntent = new Intent(this, MusicService.class);
            bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
            startService(playIntent);
        }
    }

    /**
     * Puts back the system timeout and volume and unlocks the buttons, as onPause does, then stops
     * the inactivity timer and ticker so nothing fires while the activity is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        LOGD(TAG, "onStop()");
        // Restore system settings
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                // Restore system screen timeout and stream volume
                MyAppPreference.getInstance().restoreSystemScreenTimeout(getContentResolver());
                MyAppPreference.getInstance().restoreSystemStreamVolume(this);
            }
            // Unlock physical buttons
            if (Settings.canDrawOverlays(mContext)) {
                togglePhysicalButtons(false, false);
            }

        } else {
            MyAppPreference.getInstance().restoreSystemScreenTimeout(getContentResolver());
            MyAppPreference.getInstance().restoreSystemStreamVolume(this);
            togglePhysicalButtons(false, false);
        }

        stopInactivityHandler();
    }

    /**
     * Puts back the saved system timeout and volume and unlocks the physical buttons, so other
     * apps are not left with this app's values. It then persists the media item list.
     */
    @Override
    protected void onPause() {
        super.onPause();
        LOGD(TAG, "onPause()");
        Config.pauseCollectingLifecycleData();

        // Restore system settings
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                // Restore system screen timeout and stream volume
                MyAppPreference.getInstance().restoreSystemScreenTimeout(getContentResolver());
                MyAppPreference.getInstance().restoreSystemStreamVolume(this);
            }
            // Unlock physical buttons
            if (Settings.canDrawOverlays(mContext)) {
                togglePhysicalButtons(false, false);
            }

        } else {
            MyAppPreference.getInstance().restoreSystemScreenTimeout(getContentResolver());
            MyAppPreference.getInstance().restoreSystemStreamVolume(this);
            togglePhysicalButtons(false, false);
        }
        // Save MediaItems to SharedPreferences
        MyAppPreference.getInstance().saveMediaItemsData(this);
    }

    /**
     * Stops and unbinds the service and clears musicSrv, then restores system settings in the same
     * way as onPause.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LOGD(TAG, "onDestroy()");
        // The service was both started and bound in onStart, so it is stopped and unbound together
        // to let it end.
        stopService(playIntent);
        unbindService(musicConnection);
        musicSrv = null;

        // Restore system settings
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                // Restore system screen timeout and stream volume
                MyAppPreference.getInstance().restoreSystemScreenTimeout(getContentResolver());
                MyAppPreference.getInstance().restoreSystemStreamVolume(this);
            }
            // Unlock physical buttons
            if (Settings.canDrawOverlays(mContext)) {
                togglePhysicalButtons(false, false);
            }

        } else {
            MyAppPreference.getInstance().restoreSystemScreenTimeout(getContentResolver());
            MyAppPreference.getInstance().restoreSystemStreamVolume(this);
            togglePhysicalButtons(false, false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LOGI(TAG, "onConfigurationChanged()");
    }

    @OnClick(R.id.fab)
    void onFabClick() {
        // Expanding the sheet only animates the fab. The add screen opens from onFabAnimationEnd
        // once the animation ends.
        mSheetLayout.expandFab();
    }

    @Override
    public void onFabAnimationEnd() {
        openAddMediaActivity();
    }

    /**
     * Shows SetAdminPasswordDialog when either the admin password or the email is missing. A
     * dialog already present under the same tag is removed first, so only one copy is shown.
     */
    private void checkAdminDetailsFilled() {
        LOGI(TAG, "checkAdminDetailsFilled()");
        // Show SetAdminPasswordDialog?
        if (MyAppPreference.getInstance().hasAdminPassword() == false ||
                MyAppPreference.getInstance().hasEmail() == false) {

            FragmentManager fm = getFragmentManager();

            LOGD(TAG, "checkAdminDetailsFilled - Password or Email empty?");
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("SetAdminPasswordDialog");
            if (prev != null) {
                LOGI(TAG, "checkAdminDetailsFilled -> Remove previous Dialog");
                ft.remove(prev);
                // The transaction is committed only when there was a previous dialog to remove.
                // Allowing state loss lets it run even after the instance state has been saved.
                ft.commitAllowingStateLoss();
            }
            LOGI(TAG, "checkAdminDetailsFilled -> Show Dialog");
            DialogFragment dialog = new SetAdminPasswordDialogFragment();
            // Shown through the platform fragment manager, unlike the content fragments, which use
            // the support manager.
            dialog.show(fm, "SetAdminPasswordDialog");
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        LOGD(TAG, "onResumeFragments");
        if (MyAppPreference.getInstance().isMusicTimeoutTriggeredPreviously() == true) {
            // Looks up the controls fragment by its container id in the support fragment manager.
            PlayerControlsFragment playerControlsFragment = (PlayerControlsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container_playercontrols);
            playerControlsFragment.resetControls();

            MyAppPreference.getInstance().setMusicTimeoutTriggeredPreviously(false);
        }
        stopInactivityMusicOffHandler();
    }

    /**
     * Before API 16 only the fullscreen window flag is available. Later versions use
     * immersive-sticky flags, so a swipe shows the bars only briefly. The action bar and padding
     * change 1000 ms later through mHidePart2Runnable.
     */
    private void hideAllBars() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
            );
        }
        mHideHandler.postDelayed(mHidePart2Runnable, 1000);
    }

    /**
     * Only schedules mShowPart2Runnable after 1000 ms, mirroring the delay in hideAllBars.
     */
    private void showAllBars() {
        mShowHandler.postDelayed(mShowPart2Runnable, 1000);
    }

    /**
     * Posted to the main looper so the transaction runs after the current callback returns. Using
     * replace swaps out any existing controls fragment instead of stacking another one.
     */
    private void addPlayerControlsFragment() {

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                PlayerControlsFragment playerControls = new PlayerControlsFragment();
                // Passes on the launching intent's extras unchanged, which may be null.
                playerControls.setArguments(getIntent().getExtras());

                android.support.v4.app.FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                t.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                t.replace(R.id.fragment_container_playercontrols, playerControls);
                t.commit();
            }
        });
    }

    /**
     * Builds a fresh media items fragment from the current list in MyAppPreference and replaces
     * the old one, so every call shows the latest list.
     */
    private void addMediaItemsFragment() {

        new Handler().post(new Runnable() {
            @Override
            public void run() {

                // Add fragment for MediaItems
                MediaItemsFragment mediaItems = new MediaItemsFragment();
                Bundle args = new Bundle();

                // The list is stored as a Serializable under the key "mediaItemsList"; the
                // fragment must read it under that key.
                args.putSerializable("mediaItemsList", MyAppPreference.getInstance().getCurrentMediaItems());
                mediaItems.setArguments(args);

                android.support.v4.app.FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                t.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                t.replace(R.id.fragment_container_mediaitems, mediaItems);
                t.commit();
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Recreates the controls fragment after an item has been edited or deleted.
     */
    private void updatePlayerControlsFragment() {
        addPlayerControlsFragment();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        LOGD(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    /**
     * Called when the fab animation ends. If the album limit is reached, the pro dialog opens and
     * the sheet is reset here, because no activity result will come back to reset it. Otherwise
     * the add screen opens, and onActivityResult resets the sheet.
     */
    public void openAddMediaActivity() {

        // Records the click together with the id of the current tab.
        Analytics.trackAction("Main - Click 'Add media' on Tab " + String.valueOf(MyAppPreference.getInstance().getCurrentTabId()), null);

        // Check if maxAlbums were added to this tab
        if (MyAppPreference.getInstance().hasMaxAlbumsReached()) { // Maximum for free version was reached
            // Open show profeatures dialog
            showProFeaturesDialog = new ShowProFeaturesDialogFragment();
            showProFeaturesDialog.show(getFragmentManager(), "ShowProFeaturesDialogFragment");
            resetFabAnimationSheet();
        } else {
            Intent addMediaIntent = new Intent(this, AddMediaActivity.class);
            startActivityForResult(addMediaIntent, ADD_MEDIA_REQUEST_CODE);
        }
    }

    /**
     * Keeps the dialog in showProFeaturesDialog, so closeShowProFeaturesDialog can dismiss it
     * later.
     */
    private void openProFeaturesDialog() {
        Analytics.trackAction("Main - Click 'Upgrade to Pro'", null);
        showProFeaturesDialog = new ShowProFeaturesDialogFragment();
        showProFeaturesDialog.show(getFragmentManager(), "ShowProFeaturesDialogFragment");
    }

    /**
     * Returns through onActivityResult with SETTINGS_REQUEST_CODE, where the permissions needed by
     * the newly chosen settings are requested.
     */
    private void openSettingsActivity() {
        Analytics.trackAction("Main - Click 'Settings'", null);

        Intent intent = new Intent(this, SettingsActivity.class);
        startActivityForResult(intent, SETTINGS_REQUEST_CODE);
    }

    /**
     * Leaves admin mode first, relocking the buttons as set, then brings the home screen forward.
     * The activity is not finished, so onPause and onStop still restore system settings.
     */
    private void exitApplication() {
        Analytics.trackAction("Main - Click 'Exit application'", null);

        disableAdminMode();

        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    /**
     * Its OK result carries the donePressed and skipPressed flags that onActivityResult reads.
     */
    private void openTutorialActivity() {
        Analytics.trackAction("Main - Click 'Show Tutorial'", null);
        Intent intent = new Intent(this, Introduction.class);
        startActivityForResult(intent, INTRODUCTION_REQUEST_CODE);
    }

    private void openFaqActivity() {
        Analytics.trackAction("Main - Click 'Show FAQs'", null);
        Intent intent = new Intent(this, FaqActivity.class);
        startActivityForResult(intent, INTRODUCTION_REQUEST_CODE);
    }

    // Functionality for action bar menu item 'Send feedback'
    private void openFeedbackDialog() {
        Analytics.trackAction("Main - Click 'Send Feedback'", null);

        feedbackDialog = new FeedbackDialogFragment();
        feedbackDialog.show(getFragmentManager(), "FeedbackFormDialog");
    }

    /**
     * The OK button opens the settings screen for intentAction, scoped to this app by a package
     * URI. The user's return arrives in onActivityResult under intentRequestCode.
     */
    private void showPermissionDialogWithFollowingIntent(String title, String message, final String intentAction, final int intentRequestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Following intent will redirect to the given Android-Settings screen
                        Intent intent = new Intent();
                        intent.setAction(intentAction);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivityForResult(intent, intentRequestCode);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Shows WRITE_SETTINGS permission dialog if the permission is not granted
     */
    @TargetApi(value = Build.VERSION_CODES.M)
    private void showWriteSettingsPermission() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_SETTINGS) !=
                PackageManager.PERMISSION_GRANTED) {

            // Sends the user to the write-settings screen. The outcome is checked under
            // PERMISSIONS_DIALOG_WRITE_SETTINGS_REQUEST_CODE.
            showPermissionDialogWithFollowingIntent("Special permission required",
                    "Overriding the display timeout requires a special permission (WRITE_SETTINGS). " +
                            "Please enable it in the next screen and return to the app.", "android.settings.action.MANAGE_WRITE_SETTINGS", PERMISSIONS_DIALOG_WRITE_SETTINGS_REQUEST_CODE);

        } else {
            Toast.makeText(this, "Permission (already) Granted!", Toast.LENGTH_SHORT).show();
        }

    }

    // Requests VIBRATE permission if not granted
    @TargetApi(value = Build.VERSION_CODES.M)
    private void checkVibratePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.VIBRATE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Uses the runtime request path. The reply reaches onRequestPermissionsResult with
            // code 6000.
            requestPermission(Manifest.permission.VIBRATE, REQUEST_PERMISSION_VIBRATE);
        }
    }

    // Shows SYSTEM_ALERT_WINDOW permission dialog if the permission is not granted
    @TargetApi(value = Build.VERSION_CODES.M)
    private void showDrawOverlayPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SYSTEM_ALERT_WINDOW) !=
                PackageManager.PERMISSION_GRANTED) {

            // The outcome is checked in onActivityResult with canDrawOverlays, and the lock
            // preference is reset there if the grant is still missing.
            showPermissionDialogWithFollowingIntent("Special permission required",
                    "Disabling physical menu buttons requires a special permission (SYSTEM_ALERT_WINDOW). " +
                            "Please enable it in the next screen and return to Tabby using 'back' button.", "android.settings.action.MANAGE_OVERLAY_PERMISSION",
                    PERMISSIONS_DIALOG_SYSTEM_ALERT_WINDOW_REQUEST_CODE);

        } else {
            Toast.makeText(this, "Permission (already) granted!", Toast.LENGTH_SHORT).show();
        }
    }

    private void requestPermission(String permission, int requestCode) {
        // Requesting given permission
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_WRITE_SETTINGS:

                // grantResults can be empty when the request is interrupted, so the length is
                // checked before index 0 is read.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Permission Granted!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Permission Denied!", Toast.LENGTH_SHORT).show();
                }

                break;
        }
    }

    /**
     * Hides/ shows physical buttons like Home, Navigation, Notification- and Search-Button using
     * homeKeyLocker.
     *
     * @param hideButtons true: disables/lock
     *                    false: enables/unlock
     * @param showToast   whether a toast notifying about the action should be displayed or not
     */
    public void togglePhysicalButtons(boolean hideButtons, boolean showToast) {
        // With no locker yet, nothing happens, not even the toast.
        if (homeKeyLocker != null) {
            if (hideButtons) {
                homeKeyLocker.lock(this);
                if (showToast)
                    Toast.makeText(this,
                            getResources().getString(R.string.disable_home_button),
                            Toast.LENGTH_LONG).show();
            } else {
                homeKeyLocker.unlock();
                if (showToast)
                    Toast.makeText(this,
                            getResources().getString(R.string.enable_home_button),
                            Toast.LENGTH_LONG).show();
            }
        }
    }

    // onActivityResult for Intents responses from various dialogs
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LOGD(TAG, "onActivityResult");

        // To be called on M-devices and above only

        if (requestCode == PERMISSIONS_DIALOG_SYSTEM_ALERT_WINDOW_REQUEST_CODE) {
            // canDrawOverlays exists only from API 23, so the check is guarded. If the grant is
            // still missing, the lock preference is turned off so that resume does not try to
            // lock.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    // If user hasn't given permission, reset preference and don't enable physical button locking
                    Toast.makeText(this,
                            getResources().getString(R.string.permission_not_given_disabling_x,
                                    "SYSTEM_ALERT_WINDOW", getResources().getString(R.string.pref_title_lock_physical_buttons)),
                            Toast.LENGTH_LONG).show();

                    MyAppPreference.getInstance().setPreferenceIsPhysicalButtonsLocked(false);
                }
            }
        }

        // If user pressed done in Tutorial
        if (requestCode == INTRODUCTION_REQUEST_CODE && resultCode == RESULT_OK) {
            LOGI(TAG, "onActivityResult INTRODUCTION_REQUEST_CODE");
            // Reads both flags from the returned extras; either one marks the tutorial as done.
            Bundle bundle = data.getExtras();
            boolean donePressed = bundle.getBoolean("donePressed");
            boolean skipPressed = bundle.getBoolean("skipPressed");

            if (donePressed || skipPressed) {
                // Checked before setTutorialDone(true), so admin details are requested only on the
                // first completion of the tutorial.
                if (Boolean.FALSE.equals(MyAppPreference.getInstance().getTutorialDone())) {
                    // User used tutorial for the very first time -> set up admin details
                    checkAdminDetailsFilled();
                }

                MyAppPreference.getInstance().setTutorialDone(true);
            }

        }

        // If settings were returned
        if (requestCode == SETTINGS_REQUEST_CODE && resultCode == RESULT_OK) {
            LOGI(TAG, "onActivityResult SETTINGS_REQUEST_CODE RESULT_OK");

            // Post a message (like onActivityResultSettings)
            EventBus.getDefault().post(new MessageEvent("onActivityResultSettings"));

            // Returned from settings activity. Check Settings' menu choices
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (MyAppPreference.getInstance().getPreferenceEnableScreenTimeout()) {
                    LOGI(TAG, "onActivityResult getPreferenceEnableScreenTimeout");
                    if (!Settings.System.canWrite(this)) {
                        LOGI(TAG, "onActivityResult getPreferenceEnableScreenTimeout showWriteSettingsPermission");
                        showWriteSettingsPermission();
                    } else {
                        // set values to app specific values in this activity
                        MyAppPreference.getInstance().setAppSpecificScreenTimeout(getContentResolver());
                    }
                }
            }

            // The overlay grant is requested only when the lock is on and the grant is still
            // missing.
            if (MyAppPreference.getInstance().getPreferenceIsPhysicalButtonsLocked()) {
                LOGI(TAG, "onActivityResult getPreferenceIsPhysicalButtonsLocked");
                // Check if SYSTEM_ALERT_WINDOW permission is granted. If not -> ask for it
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                    LOGI(TAG, "onActivityResult checkDrawOverlayPermission");
                    showDrawOverlayPermission();
                }
            }
            if (MyAppPreference.getInstance().getPreferenceIsVibrateEnabled()) {
                LOGI(TAG, "onActivityResult getPreferenceIsVibrateEnabled");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    LOGI(TAG, "onActivityResult checkDrawOverlayPermission");
                    checkVibratePermission();
                }
            }

        }

        // If WRITE_SETTINGS permission is granted
        if (requestCode == PERMISSIONS_DIALOG_WRITE_SETTINGS_REQUEST_CODE) {
            LOGI(TAG, "onActivityResult PERMISSIONS_DIALOG_WRITE_SETTINGS_REQUEST_CODE");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // If the user came back without granting, the screen-timeout preference is
                // switched off, so startInactivityHandler no longer schedules the screen timer.
                if (MyAppPreference.getInstance().getPreferenceEnableScreenTimeout()) {
                    if (Settings.System.canWrite(this)) {
                        LOGI(TAG, "onActivityResult PERMISSIONS_DIALOG_WRITE_SETTINGS_REQUEST_CODE canWrite = true");
                    } else {
                        LOGI(TAG, "onActivityResult PERMISSIONS_DIALOG_WRITE_SETTINGS_REQUEST_CODE !canWrite - resettings Preferences");
                        // If user hasn't given permission, reset preference and don't override display  timeout
                        Toast.makeText(this,
                                getResources().getString(R.string.permission_not_given_disabling_x,
                                        "WRITE_SETTINGS",
                                        getResources().getString(R.string.pref_title_enable_screenTimeout)),
                                Toast.LENGTH_LONG).show();
                        MyAppPreference.getInstance().setPreferenceEnableScreenTimeout(false);
                    }
                }
            }
        }

        // If new MediaItems were added
        if (requestCode == ADD_MEDIA_REQUEST_CODE) {

            LOGI(TAG, "onActivityResult adding Device Album ");
            Toast toast = null;

            // RESULT_OK adds the returned item, saves the list and rebuilds the fragment.
            // RESULT_CANCELED shows that no files were found.
            if (resultCode == RESULT_OK) {
                // If resulted in results, update view
                MediaItem mediaItem = (MediaItem) data.getExtras().getSerializable("mediaItem");
                if (mediaItem != null) {
                    // If added media is Spotify Playlist
                    if (mediaItem.isSpotifyItem()) {
                        toast = Toast.makeText(this, getResources().getString(R.string.add_media_new_spotify_playlist_was_added,
                                mediaItem.spotifyPlayListName), Toast.LENGTH_LONG);
                        LOGI(TAG, "onActivityResult adding Spotify Playlist " + mediaItem.spotifyPlayListName);
                    } else { // normal device music folder
                        toast = Toast.makeText(this, getResources().getString(R.string.add_media_new_album_was_added,
                                mediaItem.folderName), Toast.LENGTH_LONG);
                        LOGI(TAG, "onActivityResult adding Device Album " + mediaItem.folderName);
                    }
                    // The item is appended to the shared list before saving, so the rebuilt
                    // fragment receives it.
                    MyAppPreference.getInstance().getCurrentMediaItems().add(mediaItem);
                    MyAppPreference.getInstance().saveMediaItemsData(this);

                    addMediaItemsFragment();
                }

            } else if (resultCode == RESULT_CANCELED) {
                toast = Toast.makeText(this, getResources().getString(R.string.add_media_no_files_found), Toast.LENGTH_LONG);
            }
            toast.show();
        }

        // If Media Item was deleted or changed
        if (requestCode == EDIT_MEDIA_REQUEST_CODE && resultCode == RESULT_OK) {
            LOGI(TAG, "onActivityResult edited  Album ");
            Bundle bundle = data.getExtras();

            MediaItem mediaItem = (MediaItem) bundle.getSerializable("mediaItem");
            // mediaItemIndex has to be a valid index into the current list. remove shifts later
            // items down by one, while set keeps all positions; for example, deleting index 1 of
            // [A,B,C] leaves [A,C].
            int mediaItemIndex = bundle.getInt("mediaItemIndex");
            boolean deleteItem = bundle.getBoolean("deleteItem");

            if (mediaItem != null) {
                // check if deleteItem flag was set -> means delete item
                if (deleteItem) {
                    MyAppPreference.getInstance().getCurrentMediaItems().remove(mediaItemIndex);
                    Toast.makeText(this, getResources().getString(R.string.add_media_deleted_album_x,
                            mediaItem.folderName), Toast.LENGTH_LONG).show();
                } else {
                    MyAppPreference.getInstance().getCurrentMediaItems().set(mediaItemIndex, mediaItem);
                    Toast.makeText(this, getResources().getString(R.string.add_media_updated_album_x,
                            mediaItem.folderName), Toast.LENGTH_LONG).show();
                }

                MyAppPreference.getInstance().saveMediaItemsData(this);

                addMediaItemsFragment();
                // Recreates the controls fragment as well as the list after the change.
                updatePlayerControlsFragment();
            } else {
                LOGE(TAG, "onActivityResult editing album; mediaItem not found.");
            }
        }

        // Runs for every result, so the expanded fab sheet collapses after returning from any
        // screen.
        resetFabAnimationSheet();
    }

    /**
     * Collapses the sheet and re-attaches the fab, with an end listener that again opens the add
     * screen, in the same way as onFabAnimationEnd.
     */
    public void resetFabAnimationSheet() {
        // Reset fab animation
        mSheetLayout.contractFab();
        mSheetLayout.setFab(mFab);
        mSheetLayout.setFabAnimationEndListener(new SheetLayout.OnFabAnimationEndListener() {
            @Override
            public void onFabAnimationEnd() {
                openAddMediaActivity();
            }
        });
    }

    @Override
    public void onAdminPasswordDialogPositiveClick(DialogFragment dialog) {

        EditText pwdEditText = dialog.getDialog().findViewById(R.id.dialog_admin_password);

        // TextUtils.equals compares safely even when a value is null. A match enables admin mode;
        // a mismatch dismisses the dialog and opens a fresh immersive one, so the prompt repeats
        // until a match or a cancel.
        if (TextUtils.equals(MyAppPreference.getInstance().getAdminPassword(),
                pwdEditText.getText().toString())) {

            LOGI(TAG, "Passwords match");
            dialog.dismiss();
            enableAdminMode();
        } else {
            dialog.dismiss();

            new AdminPasswordDialogFragment().showImmersive(getFragmentManager(), "AdminPasswordDialog");
        }

        LOGI(TAG, "Password entered");
    }

    @Override
    public void onAdminPasswordDialogNegativeClick(DialogFragment dialog) {
        LOGI(TAG, "User canceled out of Enter Password Dialog");

        // If user canceled dialog, lock physical Buttons again, if they were supposed to be locked.
        // Admin mode keeps them unlocked.
        if (!MyAppPreference.getInstance().isAdminMode()) {
            togglePhysicalButtons(MyAppPreference.getInstance().getPreferenceIsPhysicalButtonsLocked(), false);
        }
        EventBus.getDefault().post(new MessageEvent("checkParentalPulsators"));
    }

    /**
     * The feedback dialog's buttons need no handling here.
     */
    @Override
    public void onFeedbackDialogPositiveClick(DialogFragment dialog) {
    }

    @Override
    public void onFeedbackDialogNegativeClick(DialogFragment dialog) {
    }

    /**
     * Functionality for positive/ negative button clicks for SetAdminPasswordDialog
     */
    @Override
    public void onSetAdminPasswordDialogPositiveClick(DialogFragment dialog) {
        EditText pwdEditText = dialog.getDialog().findViewById(R.id.dialog_admin_first_time_password);
        EditText emailEditText = dialog.getDialog().findViewById(R.id.dialog_admin_first_time_email);

        // Values are stored as typed, with no format or emptiness check in this method, and admin
        // mode is then enabled.
        MyAppPreference.getInstance().setAdminPassword(pwdEditText.getText().toString());
        MyAppPreference.getInstance().setEmailAddress(emailEditText.getText().toString());

        // Enable Admin Mode
        enableAdminMode();

        dialog.dismiss();

    }

    @Override
    public void onSetAdminPasswordDialogNegativeClick(DialogFragment dialog) {
        LOGI(TAG, "User canceled SetAdminPasswordDialog.");

        // Dismisses only a visible dialog, allowing state loss.
        if (dialog != null && dialog.isVisible()) {
            dialog.dismissAllowingStateLoss();
        }

        // While the password or email is still missing, a toast explains why and the dialog
        // reopens, so it cannot be left without both.
        if (MyAppPreference.getInstance().hasAdminPassword() == false ||
                MyAppPreference.getInstance().hasEmail() == false) {
            Toast.makeText(this,
                    getResources().getString(R.string.toast_password_required),
                    Toast.LENGTH_SHORT).show();

            // Re-open dialog immediately
            checkAdminDetailsFilled();

        } else {
            EventBus.getDefault().post(new MessageEvent("checkParentalPulsators"));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // If pro-mode is active, disable 'upgrade to pro' option
        MenuItem item = menu.findItem(R.id.option_upgrade);
        // In pro mode the upgrade entry stays in the menu but is disabled.
        if (MyAppPreference.getInstance().isPro()) {
            item.setEnabled(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Functionality on action bar menu item click
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LOGI(TAG, "onOptionsItemSelected " + item.getItemId());

        // Handle item selection
        switch (item.getItemId()) {

            case R.id.option_faq:
                openFaqActivity();
                return true;

            case R.id.option_leave_admin_mode:
                disableAdminMode();
                return true;

            case R.id.option_leave_app:
                exitApplication();
                return true;

            case R.id.option_send_feedback:
                openFeedbackDialog();
                return true;

            case R.id.option_settings:
                openSettingsActivity();
                return true;

            case R.id.option_show_tutorial:
                openTutorialActivity();
                return true;

            case R.id.option_upgrade:
                openProFeaturesDialog();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Turns admin mode off first, so the fab check below reads false and hides the fab. The
     * buttons are then relocked per preference with a toast, the list is rebuilt and the system
     * bars are hidden.
     */
    private void disableAdminMode() {
        MyAppPreference.getInstance().setAdminMode(false);
        // Post a message
        EventBus.getDefault().post(new MessageEvent("disableAdminMode"));

        // re-lock physical Buttons if yes
        togglePhysicalButtons(MyAppPreference.getInstance().getPreferenceIsPhysicalButtonsLocked(), true);

        // reset MediaItems
        addMediaItemsFragment();

        // Hide FAB
        mFab.setVisibility(MyAppPreference.getInstance().isAdminMode() ? View.VISIBLE : View.INVISIBLE);

        // hide navBar
        hideAllBars();
    }

    /**
     * Sets admin mode before the other steps, so the fab check reads true. It unlocks the buttons
     * with a toast, rebuilds the list, shows the bars and may schedule the pro dialog.
     */
    private void enableAdminMode() {
        // set Admin Mode
        MyAppPreference.getInstance().setAdminMode(true);

        // Remove physical button lock
        togglePhysicalButtons(false, true);

        // reset MediaItems
        addMediaItemsFragment();

        // Post a message
        EventBus.getDefault().post(new MessageEvent("enableAdminMode"));

        // Show FAB
        mFab.setVisibility(MyAppPreference.getInstance().isAdminMode() ? View.VISIBLE : View.INVISIBLE);

        // show navBar
        showAllBars();

        // Show Pro-Dialog if in admin mode and user was not seeing it
        if (Boolean.FALSE.equals(MyAppPreference.getInstance().isPro()) &&
                MyAppPreference.getInstance().getPreferenceSeenProDialogV20() == false) {
            // The delay lets the bars and the list settle before the dialog appears.
            mShowProDialogHandler.postDelayed(mShowProDialogRunnable, 2000L);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the back, menu, home, search and settings keys it returns false without calling
        // super, so the activity's default handling of those keys does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LOGD("TEST", "BACK");
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            LOGD("TEST", "MENU");
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
            LOGD("TEST", "HOME");
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            LOGD("TEST", "SEARCH");
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_SETTINGS) {
            LOGD("TEST", "SETTINGS");
            return false;
        } else if (MyAppPreference.getInstance().getPreferenceLockVolumeButtons() &&
                (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            LOGI(TAG, "Attempting to change volume button permitting.");
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Any touch or key resets the timing: both timers are cancelled and the inactivity timer
     * restarts, which also clears a pending music-off stop. Nothing happens when both timeout
     * preferences are off.
     */
    @Override
    public void onUserInteraction() {
        LOGI(TAG, "onUserInteraction");
        super.onUserInteraction();
        if (MyAppPreference.getInstance().getPreferenceEnableScreenTimeout() ||
                MyAppPreference.getInstance().getPreferenceContinueAudioOnDisplayTimeout()) {
            stopInactivityHandler();
            stopInactivityMusicOffHandler();

            startInactivityHandler();
        }
    }

    /**
     * Resets the progress counter and removes the screen timer and the ticker. The music-off timer
     * is separate and stays pending.
     */
    private void stopInactivityHandler() {
        LOGD(TAG, "stopInactivityHandler");
        mProgressBarCounter = 0;
        mInactivityHandler.removeCallbacks(mInactivityRunnable);
        mProgressBarProgressHandler.removeCallbacks(mProgressBarProgressRunnable);
    }

    /**
     * The screen timer is posted only when the timeout is enabled, but the progress ticker always
     * starts at once. The preference is in minutes and the product is an int; for example, "2"
     * gives 2*60*1000 = 120000 ms.
     */
    private void startInactivityHandler() {
        LOGD(TAG, "startInactivityHandler");
        if (MyAppPreference.getInstance().getPreferenceEnableScreenTimeout()) {
            mInactivityHandler.postDelayed(mInactivityRunnable, Integer.parseInt(MyAppPreference.getInstance().getPreferenceScreenTimeout()) * 60 * 1000);
        }
        mProgressBarProgressHandler.postDelayed(mProgressBarProgressRunnable, 0);
    }

    private void stopInactivityMusicOffHandler() {
        LOGD(TAG, "stopInactivityMusicOffHandler");
        mInactivityMusicOffHandler.removeCallbacks(mInactivityMusicOffRunnable);
    }

    /**
     * Schedules the music stop only for pro users with a positive timeout. Long.parseLong keeps
     * the millisecond product in long range; for example, "10" gives 600000 ms. A zero or negative
     * value schedules nothing.
     */
    private void startInactivityMusicOffHandler() {
        LOGD(TAG, "startInactivityMusicOffHandler");
        if (Integer.valueOf(MyAppPreference.getInstance().getPreferenceInactivtyMusicTimeout()) > 0
                && MyAppPreference.getInstance().isPro()) {
            mInactivityMusicOffHandler.postDelayed(mInactivityMusicOffRunnable,
                    Long.parseLong(MyAppPreference.getInstance().getPreferenceInactivtyMusicTimeout()) * 60 * 1000);
        }
    }

    /**
     * Tries the store app's market scheme first. When no activity can handle it, the
     * ActivityNotFoundException falls back to the store's web page for the same id.
     */
    public void redirectToPlaystore(View view) {
        String proPackageId = getPackageName() + DOWNLOAD_PRO_APP_SUFFIX;
        Analytics.trackAction("Pro Dialog - Clicked 'UPGRADE'", null);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + proPackageId)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + proPackageId)));
        }

    }

    /**
     * Dismisses the dialog last stored by openAddMediaActivity or openProFeaturesDialog, so one of
     * those must have run first.
     */
    public void closeShowProFeaturesDialog(View view) {
        Analytics.trackAction("Pro Dialog - Clicked 'CANCEL'", null);

        showProFeaturesDialog.dismissAllowingStateLoss();
    }

    /**
     * Opens ConfigureMediaTabsDialogFragment for setting and resetting tabPreferences
     *
     * @param view View which triggered this function.
     */
    public void openConfigureTabsDialog(View view) {
        // Saving in this dialog calls back onSaveChanges, which rebuilds the list.
        DialogFragment configureMediaTabDialog = new ConfigureMediaTabsDialogFragment();
        configureMediaTabDialog.show(getFragmentManager(), "configureMediaTabsDialogFragment");
    }

    @Override
    public void onSaveChanges() {
        // Rebuilds the media items fragment so the saved tab settings show.
        addMediaItemsFragment();
    }

    /**
     * Opens a color picker seeded with 16 colors. Only the OK button applies the choice, as a
     * PaintDrawable background on the view that was clicked; selection changes and cancel leave
     * the view unchanged.
     */
    public void selectTabColor(final View view) {
        int[] colors = {
                getResources().getColor(R.color.primary_dark),
                getResources().getColor(R.color.mediaitem_1_border),
                getResources().getColor(R.color.mediaitem_2_border),
                getResources().getColor(R.color.mediaitem_3_border),
                getResources().getColor(R.color.mediaitem_4_border),
                getResources().getColor(R.color.mediaitem_5_border),
                getResources().getColor(R.color.mediaitem_6_border),
                getResources().getColor(R.color.mediaitem_7_border),
                getResources().getColor(R.color.mediaitem_8_border),
                getResources().getColor(R.color.mediaitem_9_border),
                getResources().getColor(R.color.mediaitem_10_border),
                getResources().getColor(R.color.mediaitem_11_border),
                getResources().getColor(R.color.mediaitem_12_border),
                getResources().getColor(R.color.mediaitem_13_border),
                getResources().getColor(R.color.tutorials_text),
                getResources().getColor(R.color.mediaitem_13_border),
        };

        ColorPickerDialogBuilder
                .with(MainActivity.this)
                .setTitle(getResources().getString(R.string.dialog_configure_tab_headline))
                .wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE)
                .density(12)
                .alphaSliderOnly()
                .initialColors(colors)
                .setOnColorSelectedListener(new OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int selectedColor) {
                    }
                })
                .setPositiveButton("ok", new ColorPickerClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                        view.setBackgroundDrawable(new PaintDrawable(selectedColor));
                    }
                })
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .build()
                .show();
    }

    // MARKER: Functions for binding mediaPlayerServiceBinding
    @Override
    public void playSongWithDataSource(final Context context, final Uri dataSource, int songPosition, MediaItem mediaItem) {
        // Calls are dropped while no service is bound. An IOException from the service is printed
        // and not passed on.
        if (musicSrv != null) {
            try {
                musicSrv.playSongWithDataSource(context, dataSource, songPosition, mediaItem);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void pauseSong() {
        // Calls the service without a null check, so the bind must have completed.
        musicSrv.pauseSong();
    }

    @Override
    public void resumeSong() {
        musicSrv.resumeSong();
    }

    @Override
    public void stopPlayback() {
        musicSrv.stopPlayback();
    }

    @Override
    public int getDuration() {
        // This getter and getCurrentPosition, seekTo, getMediaItem and getSongPosition below call
        // the service directly, so each needs a completed bind.
        return musicSrv.getDur();
    }

    @Override
    public int getCurrentFileIndex() {
        if (musicSrv != null) {
            return musicSrv.getCurrentFileIndex();
        }
        // Returns 0 while no service is bound.
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        return musicSrv.getPosn();
    }

    @Override
    public boolean isPlaying() {
        if (musicSrv != null) {
            return musicSrv.isPlaying();
        }
        // Reports not playing while no service is bound.
        return false;
    }

    @Override
    public void seekTo(int seekPos) {
        musicSrv.seekTo(seekPos);
    }

    @Override
    public MediaItem getMediaItem() {
        return musicSrv.getMediaItem();
    }

    @Override
    public int getSongPosition() {
        return musicSrv.getSongPosition();
    }

    @Override
    public void setSongPosition(int songPosition) {
        // Silently ignored while no service is bound.
        if (musicSrv != null) {
            musicSrv.setSongPosition(songPosition);
        }
    }

    public static boolean hasRealRemovableSdCard(Context context) {
        // getExternalFilesDirs returns one entry per shared storage volume. Two or more entries
        // mean there is a secondary volume besides primary storage.
        return ContextCompat.getExternalFilesDirs(context, null).length >= 2;
    }

    /**
     * Both Spotify callbacks do nothing in this activity.
     */
    @Override
    public void spotifyOnUserLoginSuccessful() {
    }

    @Override
    public void spotifyOnInitialTokensReceived() {
    }
}
