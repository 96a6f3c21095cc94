/*
 * Drives the playback controls for one album: a playlist of its visible tracks, a play/pause
 * button, a seek bar, volume buttons and a hidden tap area that opens the admin password dialog.
 * The host activity implements PlayerControlsListener and owns the player, so this fragment only
 * sends commands to it and asks it for state. Player results come back as local broadcasts with
 * action "MusicServiceEvent" and drive next-track, loop and reset logic. Settings and admin mode
 * are read from the MyAppPreference singleton, and EventBus messages (received between onStart and
 * onStop) ask for the visibility to be refreshed. While the listener reports playing, the
 * UpdateSongTime runnable moves the seek bar every 100 ms.
 */
package com.sg.lanlelin.tabby.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import be.rijckaert.tim.animatedvector.FloatingMusicActionButton;

import com.adobe.mobile.Analytics;
import com.sg.lanlelin.tabby.MediaItem;
import com.sg.lanlelin.tabby.MessageEvent;
import com.sg.lanlelin.tabby.MyAppPreference;
import com.sg.lanlelin.tabby.R;
import com.sg.lanlelin.tabby.adapters.MainPlaylistAdapter;
import com.sg.lanlelin.tabby.dialogs.AdminPasswordDialogFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

import static com.sg.lanlelin.tabby.utils.LogUtils.LOGD;
import static com.sg.lanlelin.tabby.utils.LogUtils.LOGI;

public class PlayerControlsFragment extends Fragment {

    private static final String TAG = "PlayerControlsFragment";
    public static int oneTimeOnly = 0;
    private Context mContext;
    /**
     * Handler for the thread that constructs the fragment; the UpdateSongTime polling chain is
     * posted here, and every start path removes it first so only one chain runs.
     */
    private Handler myHandler = new Handler();
    /**
     * Host activity, assigned in onAttach; every playback command and every state query goes
     * through it, so nothing here may run before onAttach.
     */
    PlayerControlsListener mListener;
    private ListView listView;
    /**
     * Raw list replaced by the "mediaItems" argument; elements are cast to MediaItem when read.
     */
    private ArrayList mediaItems = new ArrayList();
    /**
     * Album selected by albumPosition; while null, play button taps return early and playMediaFile
     * does nothing.
     */
    private MediaItem mediaItem;
    /**
     * Stays -1 only when the fragment has no arguments; Bundle.getInt returns 0 for a missing
     * "position" key.
     */
    private int albumPosition = -1;
    private SeekBar seekBar;
    private double finalTime = 0;
    /**
     * Local playing flag: true after onPrepared or resume, false after pause or stop. Only
     * stopAndReleasePlayers reads it; the button and the seek bar ask mListener.isPlaying()
     * instead.
     */
    private boolean isPlaying = false;
    private ImageView volumeUp;
    private ImageView volumeDown;
    AudioManager audioManager;
    private ImageView playButtonOld;
    private FloatingMusicActionButton playButton;
    private PulsatorLayout pulsator1;
    private PulsatorLayout pulsator2;
    private TextView pulsator1text;
    /**
     * Taps counted inside the current 15-second admin window; reaching 4 opens the password
     * dialog.
     */
    private int adminButtonTabCounter;
    /**
     * True while an admin tap window is open; it keeps later taps from scheduling a second window
     * task.
     */
    private boolean adminButtonTabListenerRunning;
    /**
     * Single Timer for all admin windows; it is cancelled in onDestroy and cannot schedule
     * anything after that.
     */
    private Timer adminButtonTabTimer = new Timer();
    /**
     * Pending end of the current admin window, kept so that a fourth tap can cancel it.
     */
    private TimerTask adminButtonTabTask;
    private AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.8F);
    /**
     * Throttle flag: set by an accepted play-button tap and cleared from a Timer thread after the
     * configured delay. Taps made while it is set are dropped.
     */
    private boolean playButtonDisabled = false;

    /**
     * Contract the host activity must fulfil; song positions and file indexes are indexes into the
     * album's visible files.
     */
    public interface PlayerControlsListener {
        void pauseSong();
        void stopPlayback();
        void resumeSong();
        int getCurrentFileIndex();
        MediaItem getMediaItem();
        int getSongPosition();
        void setSongPosition(int newSongPosition);
        int getDuration();
        int getCurrentPosition();
        boolean isPlaying();
        void seekTo(int position);
        void playSongWithDataSource(Context mContext, Uri uri, int currentFileIndex, MediaItem mediaItem);
    }

    /**
     * Fails fast with a ClassCastException that names the activity if it does not implement
     * PlayerControlsListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mListener = (PlayerControlsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement PlayerControlsListener");
        }
    }

    /**
     * Delivered on the main thread by EventBus, so views can be touched directly; unknown messages
     * are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        switch (event.message) {
            case "enableAdminMode":
                // Admin mode hides both pulsating areas so the hidden tap target is not shown to
                // the admin.
                pulsator1.setVisibility(View.INVISIBLE);
                pulsator2.setVisibility(View.INVISIBLE);
                break;
            case "disableAdminMode":
                pulsator1.setVisibility(View.VISIBLE);
                pulsator2.setVisibility(View.VISIBLE);
                // Both areas are shown again first; checkParentalPulsators then decides whether
                // pulsator1 animates.
                checkParentalPulsators();
                break;
            case "onCreate":
                checkParentalPulsators();
                break;
            case "onResume":
                checkParentalPulsators();
                // On resume the settings may have changed while away, so visibility and margins
                // are applied again.
                checkUiElements();
                break;
            case "onActivityResultSettings":
                checkUiElements();
                break;
            default:
                break;
        }
    }

    /**
     * Sets pulsator1 for three cases. Not admin with 0 media items: animated and visible. Not
     * admin with items, e.g. 3: visible but still. Admin: still and invisible. It stops first, so
     * only the first case ends up animating.
     */
    private void checkParentalPulsators() {

        // only run pulsator1 on the left if playlist is not available.
        pulsator1.stop();
        if (MyAppPreference.getInstance().isAdminMode() == false && MyAppPreference.getInstance().getMediaItemsCount() == 0) {
            if (pulsator1 != null) {
                pulsator1.start();
                pulsator1.setVisibility(View.VISIBLE);
            }
        } else {
            if (MyAppPreference.getInstance().isAdminMode() == false && MyAppPreference.getInstance().getMediaItemsCount() > 0) {
                if (pulsator1 != null) {
                    pulsator1.stop();
                    pulsator1.setVisibility(View.VISIBLE);
                }
            } else {
                if (MyAppPreference.getInstance().isAdminMode() == true) {
                    if (pulsator1 != null) {
                        pulsator1.stop();
                        pulsator1.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * All data arrives through the arguments read in onCreateView, not through constructor
     * parameters.
     */
    public PlayerControlsFragment() {
        // Required empty public constructor
    }

    /**
     * Paired with unregister in onStop, so onMessageEvent only fires while the fragment is
     * started.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        LOGD(TAG, "onStart()");
    }

    /**
     * Registered in onCreateView for action "MusicServiceEvent" and unregistered in onDestroy; the
     * "message" extra picks the handler, and other values are ignored.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String message = intent.getStringExtra("message");
            Log.d(TAG, "receiver Got message: " + message);

            switch (message) {
                case "onPrepared":
                    onMusicServicePrepared();
                    break;
                case "onCompletion":
                    onMusicServiceCompletion();
                    break;
                case "onError":
                    LOGD(TAG, "Received error event from MusicService.");
                    // On a player error the button and seek bar go back to their stopped look; the
                    // playlist selection is left unchanged.
                    resetControls();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Inflates one of two layouts, wires every control, builds the playlist and starts playback
     * right away. It needs the "mediaItems" and "position" arguments to play anything.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        LOGD(TAG, "onCreateView()");
        // The context is taken from the container, which is non-null whenever the fragment is
        // placed in a layout.
        mContext = container.getContext();
        this.audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Drops any polling chain left over from an earlier view before new views exist.
        myHandler.removeCallbacks(UpdateSongTime);
        View v;
        // API 21 and below use a layout with a static ImageView button, newer APIs the animated
        // FloatingMusicActionButton. Exactly one of playButtonOld/playButton is assigned, and
        // later code repeats this same SDK test to pick it.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            v = inflater.inflate(R.layout.fragment_player_controls_static_playbutton, container, false);
        } else v = inflater.inflate(R.layout.fragment_player_controls, container, false);
        // Registered before autoPlayFile runs, so the onPrepared reply to the first playback is
        // caught.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("MusicServiceEvent"));

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            playButtonOld = (ImageView) v.findViewById(R.id.stop_button);
        } else
            playButton = (FloatingMusicActionButton) v.findViewById(R.id.stop_button);

        listView = (ListView) v.findViewById(R.id.listview);
        seekBar = (SeekBar) v.findViewById(R.id.seekBar);

        volumeUp = (ImageView) v.findViewById(R.id.volUp);
        volumeDown = (ImageView) v.findViewById(R.id.volDown);

        pulsator1 = (PulsatorLayout) v.findViewById(R.id.pulsator1);
        pulsator2 = (PulsatorLayout) v.findViewById(R.id.pulsator2);
        pulsator1text = (TextView) v.findViewById(R.id.pulsator1text);
        pulsator1text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleAdminButton1Touch(view);
            }
        });

        // Applies pulsator and settings visibility to the freshly found views before the playlist
        // is built.
        checkParentalPulsators();
        checkUiElements();

        /**
         *  Setting up the playlist
         */
        // get the selected album's position
        Bundle args = getArguments();
        if (args != null) {
            mediaItems = (ArrayList) args.getSerializable("mediaItems");
            albumPosition = args.getInt("position");
        }

        // Playlist setup only happens with arguments and a position that lies inside the list.
        if (mediaItems != null && albumPosition != -1) {

            LOGD(TAG, "MediaItems size: " + mediaItems.size());
            LOGD(TAG, "albumPosition: " + albumPosition);

            // check if array index is out of bounds
            if (albumPosition < mediaItems.size()) {

                mediaItem = (MediaItem) mediaItems.get(albumPosition);   // is Object, needs to be cast as MediaItem
                if (mediaItem != null) {

                    // The adapter lists only visible files, so a clicked position is used directly
                    // as the song position and as the last track number.
                    MainPlaylistAdapter mainPlaylistAdapter = new MainPlaylistAdapter(mContext, mediaItem.getVisibleFiles(), albumPosition, new MainPlaylistAdapter.MainPlaylistAdapterListener() {
                        @Override
                        public void onItemClick(int position) {
                            // Clicking plays at once: the row is checked, the album remembers the
                            // track, the listener gets the new position, and playMediaFile(false)
                            // plays from that position. Analytics get a 1-based track number.
                            // Example: 10 files, 7 visible, position 2 clicked gives track 3, 10
                            // total, 7 visible, 3 hidden.
                            LOGD(TAG, "----------------- Position clicked: " + position);
                            /**
                             * Play the file immediately instead of simply selecting a new one.
                             */
                            listView.setItemChecked(position, true);
                            mediaItem.setLastTrackNumber(position);
                            mListener.setSongPosition(position);
                            listView.invalidateViews();

                            try {
                                LOGD(TAG, "onCreateView > listView.setOnItemClickListener > playMediaFile()");
                                playMediaFile(false);
                                Map<String, Object> contextData = new HashMap<String, Object>();
                                contextData.put("track number", position+1);
                                contextData.put("tracks total", mediaItem.files.size());
                                contextData.put("tracks visible", mediaItem.getVisibleFiles().size());
                                contextData.put("tracks hidden", mediaItem.files.size() - mediaItem.getVisibleFiles().size());
                                Analytics.trackAction("Main - Click playlist track", contextData);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    listView.setAdapter(mainPlaylistAdapter);

                    // Single choice keeps exactly one highlighted row, which
                    // onMusicServicePrepared moves to the current track.
                    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

                    if (mediaItem.isSpotifyItem()) {
                    }

                    // start playing by default
                    try {
                        // Starts the remembered or first track as soon as the view is created.
                        autoPlayFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Set up UI elements
         */

        seekBar.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch, so the thumb cannot be dragged while nothing
                // plays; false lets the SeekBar handle it.
                if (!mListener.isPlaying()) {
                    //seekbar is disabled while not playing back and track can't be changed
                    return true;
                }
                return false;
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!mListener.isPlaying()) {
                    // Any progress change while not playing snaps the bar back to 0.
                    seekBar.setProgress(0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //stop service from updating seekbar
                if (mListener.isPlaying()) {
                    // Stops polling during a drag so UpdateSongTime does not move the thumb under
                    // the finger.
                    myHandler.removeCallbacks(UpdateSongTime);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //since MediaPlayer might throw an error if we try to seek while it's not playing, we check status
                if (mListener.isPlaying()) {
                    // The bar's max is the listener's duration, so its progress maps straight to a
                    // seek position. Polling is then restarted immediately, with removal first so
                    // no second chain is added.
                    mListener.seekTo(seekBar.getProgress());
                    myHandler.removeCallbacks(UpdateSongTime);
                    myHandler.postDelayed(UpdateSongTime, 0);
                }
            }
        });

        // Static button taps: haptic feedback, nothing without an album, then optional throttling.
        // With a 3000 ms delay, a tap at 0 s acts, a tap at 1 s is dropped and a tap at 3.5 s acts
        // again. The one-shot Timer cancels itself after clearing the flag.
        if (playButtonOld != null) {
            playButtonOld.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    MyAppPreference.getInstance().performHapticFeedback();

                    if (mediaItem == null) return;

                    if (MyAppPreference.getInstance().getPreferenceThrottleTouches()) {

                        if (playButtonDisabled) {
                            LOGD(TAG, "'playlistItemDisabled' found true. Returning...");
                        } else {
                            playButtonDisabled = true;
                            LOGD(TAG, "Setting 'isPlayButtonClickable' to true to block.");

                            final Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                public void run() {
                                    LOGD(TAG, "Enabling button touch again after 3s");
                                    playButtonDisabled = false;
                                    timer.cancel();
                                }
                            }, MyAppPreference.getInstance().getPreferencesKeyThrottleTouchesDelay());
                            performPlayButtonActions(v);
                        }


                    } else {
                        performPlayButtonActions(v);
                    }


                }
            });
        }

        // Same tap handling for the animated button on newer APIs.
        if (playButton != null) {
            playButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    MyAppPreference.getInstance().performHapticFeedback();

                    if (mediaItem == null) return;

                    if (MyAppPreference.getInstance().getPreferenceThrottleTouches()) {

                        if (playButtonDisabled) {
                            LOGD(TAG, "'playlistItemDisabled' found true. Returning...");
                        } else {
                            playButtonDisabled = true;
                            LOGD(TAG, "Setting 'isPlayButtonClickable' to true to block.");

                            final Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                public void run() {
                                    LOGD(TAG, "Enabling button touch again after 3s");
                                    playButtonDisabled = false;
                                    timer.cancel();
                                }
                            }, MyAppPreference.getInstance().getPreferencesKeyThrottleTouchesDelay());
                            performPlayButtonActions(v);
                        }


                    } else {
                        performPlayButtonActions(v);
                    }


                }
            });
        }

        /**
         * Handling Volume Up
         */
        volumeUp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // At maximum volume the touch is ignored, so the dimming set by
                // controlVolumeButtonStates stays. The listener returns false, so the event still
                // reaches the view's own handling.
                if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {

                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN: {
                            ImageView view = (ImageView) v;
                            view.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                            view.invalidate();
                            // Press dims the icon and raises music volume by one step, showing the
                            // system volume UI; release or cancel clears the dim and re-applies
                            // the limit dimming.
                            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                            break;
                        }

                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP: {
                            ImageView view = (ImageView) v;
                            view.getDrawable().clearColorFilter();
                            view.invalidate();
                            controlVolumeButtonStates();
                            break;
                        }

                        default:
                            break;
                    }
                }
                return false;
            }
        });

        /**
         * Handling Volume Down
         */
        volumeDown.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // At volume 0 the touch is ignored; otherwise the handling mirrors volume up with
                // ADJUST_LOWER.
                if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {

                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN: {
                            ImageView view = (ImageView) v;
                            view.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                            view.invalidate();
                            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                            break;
                        }

                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP: {
                            ImageView view = (ImageView) v;
                            view.getDrawable().clearColorFilter();
                            view.invalidate();
                            controlVolumeButtonStates();
                            break;
                        }

                        default:
                            break;
                    }
                }
                return false;
            }
        });

        return v;
    }

    /**
     * Checked on resume and whenever the settings have changed.
     */
    void checkUiElements() {

        // Boolean.FALSE.equals treats a null preference as "show", so only an explicit false hides
        // the bar.
        if (Boolean.FALSE.equals(MyAppPreference.getInstance().getPreferenceShowSeekbar())) {
            seekBar.setVisibility(View.GONE);
        } else seekBar.setVisibility(View.VISIBLE);

        // The volume buttons are hidden when they are turned off or when volume is locked; a null
        // preference counts as shown and unlocked.
        if (Boolean.FALSE.equals(MyAppPreference.getInstance().getPreferenceShowVolumeButtons())
                || Boolean.TRUE.equals(MyAppPreference.getInstance().getPreferenceLockVolumeButtons())) {
            volumeUp.setVisibility(View.GONE);
            volumeDown.setVisibility(View.GONE);
        }

        // Without volume buttons (off or locked), the play button keeps only its top margin. With
        // them, it also gets a right offset to make room.
        if (Boolean.FALSE.equals(MyAppPreference.getInstance().getPreferenceShowVolumeButtons())
                || Boolean.TRUE.equals(MyAppPreference.getInstance().getPreferenceLockVolumeButtons())) {
            // The SDK test picks the same button that onCreateView assigned. The existing layout
            // params are changed in place.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                ConstraintLayout.LayoutParams playbuttonMargin = (ConstraintLayout.LayoutParams) playButtonOld.getLayoutParams();
                playbuttonMargin.setMargins(0, getResources().getDimensionPixelSize(R.dimen.playlist_playbutton_margin_top), 0, 0);
            } else {
                ConstraintLayout.LayoutParams playbuttonMargin = (ConstraintLayout.LayoutParams) playButton.getLayoutParams();
                playbuttonMargin.setMargins(0, getResources().getDimensionPixelSize(R.dimen.playlist_playbutton_margin_top), 0, 0);
            }
        } else {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                ConstraintLayout.LayoutParams playbuttonMargin = (ConstraintLayout.LayoutParams) playButtonOld.getLayoutParams();
                playbuttonMargin.setMargins(0, getResources().getDimensionPixelOffset(R.dimen.playlist_playbutton_margin_top), getResources().getDimensionPixelSize(R.dimen.playlist_playbutton_offset_right), 0);
            } else {
                ConstraintLayout.LayoutParams playbuttonMargin = (ConstraintLayout.LayoutParams) playButton.getLayoutParams();
                playbuttonMargin.setMargins(0, getResources().getDimensionPixelOffset(R.dimen.playlist_playbutton_margin_top), getResources().getDimensionPixelSize(R.dimen.playlist_playbutton_offset_right), 0);
            }

            volumeUp.setVisibility(View.VISIBLE);
            volumeDown.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dims volume down at 0 and volume up at the stream maximum; in between both are cleared.
     * Example: max 15, volume 15 dims only the up icon.
     */
    void controlVolumeButtonStates() {
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            volumeDown.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
        } else {
            if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
                volumeUp.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
            } else {
                volumeUp.getDrawable().clearColorFilter();
                volumeDown.getDrawable().clearColorFilter();
            }
        }
    }

    /**
     * Toggles on the listener's playing state, not on the local flag: playing pauses, anything
     * else resumes.
     */
    void performPlayButtonActions(View v) {
        v.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);

        if (mListener.isPlaying()) {
            LOGD("onCreateView", "button pressed -> calling stopMedia");
            pauseMediaFile();

        } else {
            LOGD("onCreateView", "button pressed -> calling playMedia");
            resumeMediaFile();
        }
    }

    private void resetSeekbar() {
        seekBar.setProgress(0);
    }

    /**
     * Styles: "stopPlayback" shows the idle play state, "play" the playing state, anything else an
     * inactive look. On newer SDKs drawableId is ignored; only the button mode and tint change.
     */
    private void setPlayButtonStyle(String action) {
        // Only the API 21 and below branch uses drawableId; newer APIs change the button mode and
        // tint directly.
        int drawableId;
        switch (action) {
            case "stopPlayback":
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                    drawableId = R.drawable.ic_playicon_green_new;
                } else {
                    drawableId = R.drawable.ic_playicon_gray;
                    playButton.changeMode(FloatingMusicActionButton.Mode.PLAY_TO_STOP);
                    playButton.setBackgroundTintList(mContext.getResources().getColorStateList(R.color.playbutton_tint));
                }
                break;
            case "play":
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                    drawableId = R.drawable.ic_pauseicon_red;
                } else {
                    drawableId = R.drawable.ic_playicon_gray;
                    playButton.changeMode(FloatingMusicActionButton.Mode.PAUSE_TO_PLAY);
                    playButton.setBackgroundTintList(mContext.getResources().getColorStateList(R.color.playbutton_tint_stop));
                }
                break;
            default:
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                    drawableId = R.drawable.ic_playicon_gray;
                } else {
                    drawableId = R.drawable.ic_playicon_gray;
                    playButton.changeMode(FloatingMusicActionButton.Mode.PLAY_TO_PAUSE);
                    playButton.setBackgroundTintList(mContext.getResources().getColorStateList(R.color.playbutton_tint_inactive));
                }
                break;
        }

        // On the static button, the gray pressed tint is cleared before the new icon is set, so
        // the new icon is not shown dimmed.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            playButtonOld.getDrawable().clearColorFilter();
            playButtonOld.setImageResource(drawableId);
        }
    }

    /**
     * Pause leaves the seek bar where it is and stops polling, so the bar holds the paused
     * position.
     */
    public void pauseMediaFile() {

        // pause playback
        setPlayButtonStyle("stopPlayback");

        mListener.pauseSong();

        //handler
        myHandler.removeCallbacks(UpdateSongTime);

        isPlaying = false;
    }

    /**
     * Polling restarts at once; removing it first keeps a single self-reposting chain.
     */
    public void resumeMediaFile() {

        setPlayButtonStyle("play");

        mListener.resumeSong();
        isPlaying = true;

        //handler
        myHandler.removeCallbacks(UpdateSongTime);
        myHandler.postDelayed(UpdateSongTime, 0);
    }

    /**
     * Unlike pause, stop also returns the seek bar to 0 and asks the listener for stopPlayback.
     */
    public void stopMediaFile() {

        // stop playback
        setPlayButtonStyle("stopPlayback");

        resetSeekbar();

        mListener.stopPlayback();

        //handler
        myHandler.removeCallbacks(UpdateSongTime);

        LOGD("PlayerControlsFragment stopMediaFile", "mediaPlayer stopping player");
        isPlaying = false;
    }

    /**
     * Sets the button to 'stopped' state and resets the seekbar.
     */
    public void resetControls() {
        // Only the UI is reset: the listener is not called and isPlaying is left as it is.
        setPlayButtonStyle("stopPlayback");

        resetSeekbar();

        //handler
        myHandler.removeCallbacks(UpdateSongTime);
    }

    /**
     * Local albums go to playLocalFile; with a null album nothing happens.
     */
    private void playMediaFile(boolean startFromBeginning) throws IOException {

        if (mediaItem != null) {

            if (mediaItem.isSpotifyItem()) {


            } else {
                playLocalFile(startFromBeginning);
            }
        }
    }

    /**
     * Looks up the file at the listener's current file index among the visible files, shows the
     * playing style, resets the song position to 0 when startFromBeginning is set, and hands the
     * file path as a Uri to the listener. With no visible files nothing happens.
     */
    private void playLocalFile(boolean startFromBeginning) throws IOException {
        LOGD(TAG, "playLocalFile");
        File filePath;

        if (mediaItem.getVisibleFiles().size() > 0) {

            filePath = mediaItem.getVisibleFiles().get(mListener.getCurrentFileIndex()).file;

            setPlayButtonStyle("play");

            if(startFromBeginning) {
                mListener.setSongPosition(0);
            }

            mListener.playSongWithDataSource(mContext, Uri.parse(filePath.getAbsolutePath()), mListener.getCurrentFileIndex(), mediaItem);


            // With locked volume, the stored value is parsed with Integer.valueOf and applied
            // without system UI; a non-numeric value throws NumberFormatException.
            if (MyAppPreference.getInstance().getPreferenceLockVolumeButtons()) {
                LOGI(TAG, "playLocalFile setting volume. with " + MyAppPreference.getInstance().getPreferenceLockedVolume());
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Integer.valueOf(MyAppPreference.getInstance().getPreferenceLockedVolume()), 0);
            }

            //handler
            myHandler.removeCallbacks(UpdateSongTime);
        }
    }

    /**
     * Service messages received through the local broadcast
     */

    private void onMusicServiceCompletion() {
        // Runs after a track ends. It plays the next visible file, or at the end of the list
        // either loops from the start or stops. The album is taken from the listener, not from the
        // field.
        LOGD(TAG, "onMusicServiceCompletion");
        MediaItem mediaItem = mListener.getMediaItem();

        if (mediaItem != null) {

            int songPosition = mListener.getSongPosition();
            // Example: with 5 visible files, position 3 gives next index 4, which is below 5 and
            // plays; position 4 gives 5, which reaches the end of the list.
            int currentFileIndex = songPosition + 1;
            LOGD("playMediaFile", "onCompletion triggered inside isPlaying()");
            LOGD("playMediaFile", "Containing files length" + String.valueOf(mediaItem.getVisibleFiles().size()));
            LOGD("playMediaFile", "currentFileIndex " + String.valueOf(songPosition));

            if (mediaItem.getVisibleFiles().size() > currentFileIndex) {
                LOGD("playMediaFile", "Containing files length" + String.valueOf(mediaItem.getVisibleFiles().size()));
                LOGD("playMediaFile", "currentFileIndex " + String.valueOf(currentFileIndex));
                LOGD("playMediaFile", "playing completed");

                resetSeekbar();

                // The finished track is stopped and polling removed before the next data source is
                // set; onPrepared restarts polling.
                mListener.stopPlayback();

                //handler
                myHandler.removeCallbacks(UpdateSongTime);

                File fileLocation = mediaItem.getVisibleFiles().get(currentFileIndex).file;

                mListener.playSongWithDataSource(mContext, Uri.parse(fileLocation.getAbsolutePath()), currentFileIndex, mediaItem);
                // The album remembers the new track so autoPlayFile can resume there later.
                mediaItem.setLastTrackNumber(currentFileIndex);
            } else {
                LOGD("setOnCompletionListener", "end of list reached, stopping.");
                // At the end of the list both the listener position and the remembered track go
                // back to 0.
                mListener.setSongPosition(0);
                mediaItem.setLastTrackNumber(0);
                /**
                 * Start from the beginning if 'loop audio configuration' is enabled.
                 */
                if (MyAppPreference.getInstance().getPreferencePlaylistCanLoop()) {

                    try {
                        // Looping replays through the field album with startFromBeginning, which
                        // sets the position to 0 again.
                        playMediaFile(true);
                        LOGD("playMediaFile", "Replaying after end of list reached.");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Without looping, the full stop resets the button, the seek bar and the local
                    // flag.
                    stopMediaFile();
                }
            }
        }
    }

    private void onMusicServicePrepared() {
        LOGD(TAG, "onMusicServicePrepared");
        // Runs when the player is ready; the local flag, the button look and polling all follow
        // from this.
        isPlaying = true;

        // update button icon
        setPlayButtonStyle("play");

        //update timer progress again
        myHandler.postDelayed(UpdateSongTime, 0);

        /** make selector visible **/
        listView.setItemChecked(mListener.getSongPosition(), true);
    }

    /**
     * Sets the start position from the remembered last track, or to 0 when that preference is off,
     * then plays without resetting it. Example: last track 2 with remembering on starts visible
     * file 2.
     */
    private void autoPlayFile() throws IOException {
        LOGD(TAG, "autoPlayFile");

        /**
         * Setting play position to the last played track if remembered.
         */
        if (MyAppPreference.getInstance().getPreferenceRememberLastTrack() == true) {
            mListener.setSongPosition(mediaItem.getLastTrackNumber());
        } else mListener.setSongPosition(0);

        playLocalFile(false);
    }

    /**
     * Each run while the listener reports playing sets max to the duration and progress to the
     * current position, animated on API 24 and up, and reposts itself after 100 ms. Example:
     * duration 180000 and position 45000 put the thumb at a quarter. Once playback stops the chain
     * ends; an IllegalStateException from the player also ends it.
     */
    private Runnable UpdateSongTime = new Runnable() {
        public void run() {
            try {

                if (mListener.isPlaying()) {
                    seekBar.setMax(mListener.getDuration());
                    double startTime = mListener.getCurrentPosition();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        seekBar.setProgress((int) startTime, true);
                    } else seekBar.setProgress((int) startTime);

                    myHandler.postDelayed(this, 100);

                }

            } catch (IllegalStateException e) {
                e.printStackTrace();
                myHandler.removeCallbacks(UpdateSongTime);
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        LOGD("PlayerControlFragment", "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();

        LOGD("PlayerControlFragment", "onResume");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LOGD("PlayerControlFragment", "onDetach");
    }

    @Override
    public void onStop() {
        // Unregistered before the stop check so no EventBus message reaches views of a stopped
        // fragment.
        EventBus.getDefault().unregister(this);
        // Audio stops only when the continue-on-timeout preference is explicitly false; null keeps
        // playing.
        if (Boolean.FALSE.equals(MyAppPreference.getInstance().getPreferenceContinueAudioOnDisplayTimeout())) {
            stopAndReleasePlayers("onStop nullifying mediaPlayer");
            LOGI("PlayerControlFragment", "onStop: stopping Audio");
        }
        LOGD("PlayerControlFragment", "onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Ends player broadcasts to this fragment and cancels the admin Timer for good.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        adminButtonTabTimer.cancel();

        LOGD("PlayerControlsFragment OnDestroy()", "Destroying Fragment");
    }

    /**
     * Stops only when the local flag says playback is running.
     */
    private void stopAndReleasePlayers(String logger) {
        if (isPlaying) {
            stopMediaFile();
        }

    }

    /**
     * Hidden admin gesture. In admin mode taps are ignored. The first tap opens a 15-second
     * window, and the fourth tap inside it opens the password dialog. Example: taps at 0, 2, 5 and
     * 9 s open it at 9 s. Taps at 0, 5 and 10 s followed by one at 16 s start a new window with
     * count 1, because the first window closed at 15 s.
     */
    public void handleAdminButton1Touch(View v) {

        /**
         * Skip if 'isAdminMode'
         */
        if (Boolean.TRUE.equals(MyAppPreference.getInstance().isAdminMode())) {

        } else {
            /**
             * Starting the timer. The timer resets the listener after 15 seconds.
             */
            if (!adminButtonTabListenerRunning) {

                // The count starts over for each new window.
                adminButtonTabCounter = 0;
                LOGD(TAG, "Button 1 registered a tab. Starting timer of 15 seconds.");

                // The task runs on the Timer thread, so stopping pulsator1 is posted to the UI
                // thread, and only while an activity is still attached.
                adminButtonTabTimer.schedule(adminButtonTabTask = new TimerTask() {
                    public void run() {
                        LOGD(TAG, "Time has run out after 15 seconds.");
                        LOGD(TAG, "Recorded " + adminButtonTabCounter);
                        adminButtonTabListenerRunning = false;

                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    pulsator1.stop();
                                }
                            });
                        }
                    }
                }, 15000);

                // Set after scheduling, so further taps in this window only increment the counter.
                adminButtonTabListenerRunning = true;

            }

            /**
             * After 4 taps inside 15 seconds, open the password dialog.
             */
            adminButtonTabCounter++;

            if (adminButtonTabCounter >= 4) {

                adminButtonTabCounter = 0;
                adminButtonTabListenerRunning = false;
                // The window ends here, so its pending end must not cut the next one short
                adminButtonTabTask.cancel();
                openAdminPasswordDialog();
                pulsator1.stop();
            } else {
                // Taps 1 to 3 animate pulsator1 as feedback; the fourth tap stops it.
                pulsator1.start();
            }
        }
    }

    /**
     * Shown through the activity's framework FragmentManager, not this fragment's support manager,
     * under the tag "AdminPasswordDialog".
     */
    private void openAdminPasswordDialog() {

        AdminPasswordDialogFragment adminPasswordDialogFragment = new AdminPasswordDialogFragment();
        adminPasswordDialogFragment.show(getActivity().getFragmentManager(), "AdminPasswordDialog");
    }
}
