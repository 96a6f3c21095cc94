/*
 * Bound service that owns a single MediaPlayer and plays one track at a time for its clients.
 * playSongWithDataSource resets the player, sets the source and prepares it asynchronously. The
 * player's callbacks then send local broadcasts with action "MusicServiceEvent" and a "message"
 * extra of onPrepared, onCompletion or onError, and onPrepared also starts playback. The service
 * records the track position and MediaItem so clients can ask what is playing, but it never moves
 * to another track by itself.
 */
package com.sg.lanlelin.tabby;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sg.lanlelin.tabby.utils.LogUtils;

import java.io.IOException;

public class MusicService extends Service implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener {

    private String TAG = "MusicService";
    /**
     * PlayerControlsFragment's receiver matches these values as string literals, so both must be
     * changed together.
     */
    public static String EVENT_ONPREPARED = "onPrepared";
    public static String EVENT_ONCOMPLETION = "onCompletion";
    public static String EVENT_ONERROR = "onError";

    private MediaPlayer player;
    private MediaItem mMediaItem;

    private boolean mIsPaused;
    /**
     * Index of the current track in the item's file list; it is set by playSongWithDataSource or
     * setSongPosition and never advanced here.
     */
    private int mSongPosition=0;


    /**
     * onBind returns this binder so clients in the same process can call the service's methods
     * directly through getService.
     */
    public class MusicBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    private final IBinder musicBind = new MusicBinder();

    @Override
    public void onCreate(){
        super.onCreate();
        mSongPosition=0;
        initMusicPlayer();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return musicBind;
    }

    @Override
    public boolean onUnbind(Intent intent){
        // Stops and releases the player when clients unbind; returning false means onRebind will
        // not be called for later binds.
        player.stop();
        player.release();
        return false;
    }

    public void initMusicPlayer(){

        player = new MediaPlayer();
        // The partial wake lock keeps the CPU running while audio plays with the screen off, and
        // all three player callbacks are routed to this service.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setLooping(false);
    }

    public int getCurrentFileIndex() {
        return mSongPosition;
    }

    public void playSongWithDataSource(Context context, Uri dataSource, int songPosition, MediaItem item) throws IOException {

        LogUtils.LOGD(TAG, "MediaPlayer playSongWithDataSource()  .");

        // State is updated before preparing, so getSongPosition and getMediaItem already report
        // the new track even if preparation then fails.
        mSongPosition = songPosition;
        mMediaItem= item;
        mIsPaused = false;

        if(player==null){
            initMusicPlayer();
        } else {
            // reset returns the existing player to its idle state, which is required before
            // setDataSource can be called again.
            player.reset();
        }

        try {
            player.setDataSource(getApplicationContext(), dataSource);


            // Playback starts later in onPrepared. Exceptions from setDataSource or prepareAsync
            // are logged and reported as an error, not rethrown.
            player.prepareAsync();
        } catch (Exception e) {
            LogUtils.LOGD(TAG, "Error setDataSource()", e);
            broadCastMessage(EVENT_ONERROR);
        }
    }


    public void pauseSong() {

        // Only a playing player is paused; calling this while paused or stopped changes nothing,
        // including mIsPaused.
        if (player !=null && player.isPlaying()) {
            player.pause();
            mIsPaused=true;
        }
    }

    public void stopPlayback(){
        if (player !=null) {
            // Stop followed by reset leaves the player idle and ready for a new source, while the
            // song position and item are kept.
            player.stop();
            player.reset();
        }
    }

    public void resumeSong() {

        player.start();
        mIsPaused = false;
    }

    public int getPosn(){
        return player.getCurrentPosition();
    }

    public int getDur(){
        return player.getDuration();
    }

    public boolean isPlaying(){
        return player !=null && player.isPlaying();
    }

    public void seekTo(int posn){
        player.seekTo(posn);
    }

    public void setSongPosition(int songPosition) {
        mSongPosition = songPosition;
    }

    public int getSongPosition() {
        return mSongPosition;
    }

    public MediaItem getMediaItem() {
        return mMediaItem;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        LogUtils.LOGD(TAG, "onCompletion.");
        broadCastMessage(EVENT_ONCOMPLETION);

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        broadCastMessage(EVENT_ONERROR);
        // Returning false tells MediaPlayer the error was not handled, so it also calls
        // onCompletion, and receivers get an onError broadcast followed by an onCompletion
        // broadcast.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The event is sent before start, so a receiver can see it while isPlaying is still false.
        broadCastMessage(EVENT_ONPREPARED);
        player.start();
    }

    private void broadCastMessage(String event) {
        Intent intent = new Intent("MusicServiceEvent");
        // Add data
        intent.putExtra("message", event);
        // A local broadcast is delivered only to receivers inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
