/*
 * Lets the user build a new MediaItem or edit an existing one, from either a local folder of audio
 * files or a Spotify playlist, and hands the result back to the calling activity. On start, an
 * item passed in the intent extras is shown in the properties and files fragments; a Spotify item
 * goes through login first. A new item waits for storage read permission and then shows the
 * source-choice dialog. A local pick runs through openDialogForLocal, which filters the folder's
 * audio and image files and turns each track into a MediaFile with convertFileToMediaFile. A
 * Spotify pick runs login, then onActivityResult, spotifyOnUserLoginSuccessful, the token
 * exchange, spotifyOnInitialTokensReceived, getUserPlaylists, playlist selection and finally the
 * tracks fragment. Every path fills the shared mediaItem field, which save, delete or cancel then
 * return.
 */
package com.sg.lanlelin.tabby.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import ar.com.daidalos.afiledialog.FileChooserDialog;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.sg.lanlelin.tabby.MediaFile;
import com.sg.lanlelin.tabby.MediaItem;
import com.sg.lanlelin.tabby.MyAppPreference;
import com.sg.lanlelin.tabby.R;
import com.sg.lanlelin.tabby.dialogs.AddMediaChooseDialogFragment;
import com.sg.lanlelin.tabby.fragments.AddMediaAlbumCoversPageFragment;
import com.sg.lanlelin.tabby.fragments.AddMediaFilesFragment;
import com.sg.lanlelin.tabby.fragments.AddMediaPropertiesFragment;
import com.sg.lanlelin.tabby.fragments.AddMediaSpotifyPlaylistSelectionFragment;
import com.sg.lanlelin.tabby.fragments.AddMediaSpotifyPlaylistTracksFragment;
import com.sg.lanlelin.tabby.helpers.MyHelpers;
import com.sg.lanlelin.tabby.interfaces.SpotifyCommunicator;
import com.sg.lanlelin.tabby.utils.LogUtils;
import com.spotify.sdk.android.authentication.AuthenticationClient;
import com.spotify.sdk.android.authentication.AuthenticationRequest;
import com.spotify.sdk.android.authentication.AuthenticationResponse;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kaaes.spotify.webapi.android.SpotifyApi;
import kaaes.spotify.webapi.android.SpotifyService;
import kaaes.spotify.webapi.android.models.Pager;
import kaaes.spotify.webapi.android.models.PlaylistSimple;
import kaaes.spotify.webapi.android.models.PlaylistTrack;
import kaaes.spotify.webapi.android.models.UserPrivate;

import org.json.JSONException;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Serves as listener for the choose dialog, the covers pager, the properties fragment and the
 * playlist selection fragment, and as its own SpotifyCommunicator. Every child callback therefore
 * lands here and edits mediaItem.
 */
public class AddMediaActivity extends AppCompatActivity implements AddMediaChooseDialogFragment.AddMediaChooseDialogListener,
        AddMediaAlbumCoversPageFragment.OnCoverClickedListener,
        AddMediaPropertiesFragment.onParamsChangedListener,
        AddMediaSpotifyPlaylistSelectionFragment.onAddMediaSpotifyParamsChangedListener,
        SpotifyCommunicator {
    /**
     * Toasts raised inside anonymous callbacks and worker threads use this, because there "this"
     * refers to the inner class, not the activity.
     */
    public Context mContext = null;

    /**
     * Item being built or edited. It is placed in the fragment argument bundles and in the result
     * intent.
     */
    private MediaItem                          mediaItem;
    private AddMediaChooseDialogFragment       chooseDialog;
    /**
     * Folder chooser for local media. It is set to null after a successful pick, so onPause and
     * onDestroy only dismiss a chooser that is still live.
     */
    private FileChooserDialog                  dialog;
    /**
     * Set to this in onCreate. onActivityResult routes a successful login through it.
     */
    private SpotifyCommunicator                spotifyCommunicator;

    /**
     * Support fragment manager used for every fragment replacement here. The choose dialog is
     * shown through the framework getFragmentManager instead, because its listener works with
     * android.app.DialogFragment.
     */
    FragmentManager fragmentManager = getSupportFragmentManager();

    // For Spotify
    SpotifyApi                         api;
    /**
     * Created in getUserPlaylists and reused by onAddMediaSpotifyPlaylistEntryClicked, so a
     * playlist click only works after the playlists have been loaded.
     */
    SpotifyService                     spotifyService;
    /**
     * Kept in the order handed to the selection fragment, so a clicked position indexes straight
     * into this list.
     */
    List<PlaylistSimple>               spotifyPlaylists;

    /**
     * -1 marks a new item. Any other value is the item's position in the caller's list, read from
     * the extras. It decides whether the delete action is shown and whether saveNewAlbum returns
     * an index.
     */
    private int mediaItemIndex = -1;
    private String TAG = "AddMediaActivity";

    /**
     * Current page of the covers pager. Page 0 means the folder's own images when it has any;
     * other pages are looked up as theme ids in onCoverSelected.
     */
    private int currentCoversTab = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_media);

        // Admin mode is switched on in the shared preference singleton each time this screen is
        // created.
        MyAppPreference.getInstance().setAdminMode(true);

        spotifyCommunicator = this;
        mContext = this;

        Bundle bundle = getIntent().getExtras();

        // Extras without a media item start a new one, as no extras do.
        if (bundle != null && bundle.getSerializable("mediaItem") != null) {

            if (bundle.getSerializable("mediaItem") != null) {
                mediaItem = (MediaItem) bundle.getSerializable("mediaItem");

                // Bundle.getInt returns 0 when the key is missing, so a caller that sends an item
                // without an index gets position 0, not -1.
                mediaItemIndex = bundle.getInt("mediaItemIndex");

                // A Spotify item shows no fragments here; the playlist selection fragment appears
                // only after the login and token flow completes.
                if (mediaItem.isSpotifyItem()) {

                    // Init Spotify authentication

                    AuthenticationRequest.Builder builder =
                            new AuthenticationRequest.Builder(MyAppPreference.getInstance().getSpotifyClientId(),
                                    AuthenticationResponse.Type.CODE,
                                    MyAppPreference.getInstance().getSpotifyRedirectUri());

                    // Scopes let the app read the user's profile, private and collaborative
                    // playlists and library, and stream.
                    builder.setScopes(new String[]{"user-read-private",
                            "streaming",
                            "playlist-read-private",
                            "playlist-read-collaborative",
                            "user-read-email",
                            "user-read-private",
                            "user-library-read"});

                    AuthenticationRequest request = builder.build();

                    // Type CODE makes the response carry an authorization code, not a token; the
                    // code is exchanged later through getSpotifyInitialTokens. The same request
                    // code is checked in onActivityResult.
                    AuthenticationClient.openLoginActivity(this, 1337, request);

                } else {

                    updatePropertiesFragment();
                    updateFilesFragment();
                }

            }

            // Boolean.FALSE.equals treats null as not false, so an item whose usesAlbumCover is
            // null falls to the else branch and gets cover theme 0.
            if(Boolean.FALSE.equals(mediaItem.usesAlbumCover)){
                MyAppPreference.getInstance().setCoverThumbThemeById(mediaItem.imageResourceId, mediaItem.hasAlbumCovers());
            }
            else {
                MyAppPreference.getInstance().setCoverThumbTheme(0);
            }


        } else {
            // A fresh item starts empty and has no index, so mediaItemIndex stays -1.
            mediaItem = new MediaItem();

            // Runtime permission checks apply only from API 23. On older versions the permission
            // is granted at install, so the chooser opens at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                // Request code 1 is the only one onRequestPermissionsResult acts on; the dialog
                // opens from there once the user answers.
                requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 1);
            } else {
                chooseDialog = new AddMediaChooseDialogFragment();
                chooseDialog.show(getFragmentManager(), "AddMediaChooseDialog");
            }
        }
    }

    /**
     * Asks for a single permission. The answer arrives later, asynchronously, in
     * onRequestPermissionsResult, not as a return value.
     */
    private void requestPermission(String permission, int requestCode) {

        ActivityCompat.requestPermissions(this,
                new String[]{permission},
                requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {

            // An empty grantResults array means the request was interrupted; it is treated the
            // same as a denial.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                chooseDialog = new AddMediaChooseDialogFragment();
                chooseDialog.show(getFragmentManager(), "AddMediaChooseDialog");
            } else {
                // On denial only a toast appears; the activity stays open without a chooser until
                // the user backs out.
                Toast.makeText(this, "Permission denied! Cannot access external storage.", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Opens a folder-only chooser. With sdCard true it starts at /storage, where mounted volumes
     * are listed; otherwise it starts at the primary external storage root.
     */
    private void openDialogForLocal(boolean sdCard) {
        dialog = new FileChooserDialog(this);

        dialog.setFolderMode(true);

        if (sdCard) {
            dialog.loadFolder("/storage");
        } else {
            dialog.loadFolder(Environment.getExternalStorageDirectory() + "/");
        }

        dialog.show();

        // The listener has two overloads. Only the first builds a complete item; the second
        // receives an extra name string.
        dialog.addListener(new FileChooserDialog.OnFileSelectedListener() {
            @Override
            public void onFileSelected(Dialog source, File file) {
                source.dismiss();

                // listFiles returns null when the folder cannot be read. Names are lowercased
                // before matching, so SONG.MP3 is accepted, and isFile keeps subfolders out even
                // if their names end in an audio extension.
                mediaItem.containingAudioFiles = file.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        String name = pathname.getName().toLowerCase();
                        return
                                // currently supported formats
                                (name.endsWith(".mp3")
                                        || name.endsWith(".ogg")
                                        || name.endsWith(".wav")
                                        || name.endsWith(".flac")
                                        || name.endsWith(".m4a")
                                        || name.endsWith(".mp4")
                                        || name.endsWith(".aac")) && pathname.isFile();
                    }
                });
                if (mediaItem.containingAudioFiles != null && mediaItem.containingAudioFiles.length > 0) {
                    // File sorting compares path strings character by character, so 01.mp3 comes
                    // before 10.mp3, but 2.mp3 comes after 10.mp3.
                    Arrays.sort(mediaItem.containingAudioFiles); // Sorts by path

                    // A list view over the sorted array, so the file order below follows the path
                    // order.
                    mediaItem.containingFilesArray = Arrays.asList(mediaItem.containingAudioFiles);

                    // Cover images are collected only when audio was found. onCoverSelected later
                    // indexes into this array on covers tab 0.
                    mediaItem.containingCoverFiles = file.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            String name = pathname.getName().toLowerCase();
                            return
                                    // image formats
                                    (
                                            name.endsWith(".jpeg")
                                                    || name.endsWith(".jpg")
                                                    || name.endsWith(".png")
                                                    || name.endsWith(".gif")
                                                    || name.endsWith(".bmp")) && pathname.isFile();
                        }
                    });

                    mediaItem.folderName = file.getName();
                    mediaItem.folderPath = file.getAbsolutePath();
                    mediaItem.type = "File selected";

                    // Each sorted audio file becomes a MediaFile appended to mediaItem.files,
                    // keeping the path order.
                    for (int i = 0; i < mediaItem.containingFilesArray.size(); i++) {
                        MediaFile mf = convertFileToMediaFile(mediaItem.containingFilesArray.get(i));
                        mediaItem.files.add(mf);
                    }

                    // Listeners are removed before the reference is cleared, so the chooser cannot
                    // deliver a second selection into this item.
                    dialog.removeAllListeners();
                    updateFilesFragment();
                    updatePropertiesFragment();
                    if (dialog != null) dialog = null;


                } else {
                    // No supported audio, or an unreadable folder, ends the whole activity instead
                    // of reopening the chooser.
                    cancelAddMediaNoFilesFound();
                }

            }

            @Override
            public void onFileSelected(Dialog source, File file, String name) {
                // This overload hides the chooser rather than dismissing it.
                source.hide();
                LogUtils.LOGD(TAG, "onFileSelected 2");

                // Unlike the first overload, this path does not sort, builds no MediaFile entries,
                // collects no covers and sets no folder path.
                mediaItem.folderName = file.getName();
                mediaItem.containingAudioFiles = file.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        String name = pathname.getName().toLowerCase();
                        return
                                // currently supported formats
                                (name.endsWith(".mp3")
                                        || name.endsWith(".ogg")
                                        || name.endsWith(".wav")
                                        || name.endsWith(".flac")
                                        || name.endsWith(".m4a")
                                        || name.endsWith(".mp4")
                                        || name.endsWith(".aac")) && pathname.isFile();
                    }
                });

                mediaItem.type = "Folder selected";

                updateFilesFragment();
                updatePropertiesFragment();
                //TODO Modify the mediaItem
            }
        });
    }

    /**
     * Builds a MediaFile for one track: a random playlist icon, tag metadata for some formats, and
     * the file and absolute path for every file. It is static, so it only uses what it is given
     * and the preference singleton.
     */
    public static MediaFile convertFileToMediaFile(File file) {

        MediaFile mediaFile = new MediaFile();

        // pick a random playlist icon
        ArrayList<Integer> iconsList = (ArrayList<Integer>) MyAppPreference.getInstance().getPlaylistIconsList().clone();
        // The clone keeps the shared icon list untouched. getRandomNumberFrom must return an index
        // below the list size, and an empty icon list would make get throw.
        mediaFile.setThumbId(iconsList.get(MyHelpers.getRandomNumberFrom(0, iconsList.size())));

        // For mp3, ogg and aac files read properties from the metadata
        if (file.getAbsolutePath().toLowerCase().contains(".mp3") || file.getAbsolutePath().toLowerCase().contains(".ogg") || file.getAbsolutePath().toLowerCase().contains(".aac")) {


            // The format test uses contains on the whole lowercased path, not the extension. Files
            // such as .m4a, .wav, .flac and .mp4 are not read for tags and keep MediaFile's
            // defaults.
            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            // setDataSource throws for an unreadable file; that file keeps MediaFile's defaults.
            try {
                metaRetriever.setDataSource(file.getAbsolutePath());

                // artist
                if (metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null) {

                    // Each tag is copied only when present, so a missing artist or title leaves
                    // the default value in place.
                    mediaFile.artist = String.valueOf(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
                }

                // title
                if (metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE) != null) {
                    mediaFile.title = String.valueOf(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));

                }

                // duration
                if (metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) != null) {
                    // The duration key yields milliseconds as text, for example "215000" for a
                    // track of 3:35. It is stored as a string.
                    mediaFile.duration = String.valueOf(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

                }

                // duration again when an album is present
                if (metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM) != null) {

                    mediaFile.duration = String.valueOf(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                }


                //has id3Art
                if (metaRetriever.getEmbeddedPicture() != null) {
                    // Only the presence of embedded art is recorded; the picture bytes are not
                    // kept.
                    mediaFile.hasId3Art = true;
                }
            } catch (RuntimeException e) {
                // The catch covers a failing setDataSource and any tag read that throws. Fields
                // set before the failure are kept.
                LogUtils.LOGD("convertFileToMediaFile", "Cannot read " + file.getAbsolutePath(), e);
            }

            // Frees the retriever's native resources; a new retriever is made for each file. From
            // SDK 29 on release() declares IOException.
            try {
                metaRetriever.release();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }

        // absolute path
        mediaFile.file = file;
        // These fields are set on every path, including files whose tags were skipped or failed.
        mediaFile.absolutePath = file.getAbsolutePath();

        return mediaFile;
    }

    /**
     * Each call replaces the properties container with a new fragment built from the current
     * mediaItem, under the argument key "mediaItem".
     */
    private void updatePropertiesFragment() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("mediaItem", mediaItem);

        AddMediaPropertiesFragment addMediaPropertiesFragment = new AddMediaPropertiesFragment();
        addMediaPropertiesFragment.setArguments(bundle);

        // commit is asynchronous, so the new fragment is attached on a later pass of the main
        // loop.
        fragmentManager.beginTransaction().replace(R.id.fragment_container_add_media_properties, addMediaPropertiesFragment).commit();
    }

    /**
     * Same pattern as updatePropertiesFragment, but for the files container; this fragment reads
     * its item under the key "item".
     */
    private void updateFilesFragment() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("item", mediaItem);

        AddMediaFilesFragment addMediaFilesFragment = new AddMediaFilesFragment();
        addMediaFilesFragment.setArguments(bundle);

        fragmentManager.beginTransaction().replace(R.id.fragment_container_add_media_files, addMediaFilesFragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_media, menu);

        // adding a delete button if the item already exists
        if(mediaItemIndex != -1){
            // The delete action is made visible only when an existing item was passed in.
            MenuItem item = menu.findItem(R.id.action_delete);
            item.setVisible(true);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtils.LOGD(TAG, "onOptionsItemSelected " + item.getItemId());

        // Handle item selection
        switch (item.getItemId()) {
            // The action bar up button cancels without returning any item.
            case android.R.id.home:
                LogUtils.LOGD(TAG, "onOptionsItemSelected cancel addMedia");
                cancelAddMedia();
                return true;
            case R.id.action_save:
                LogUtils.LOGD(TAG, "onOptionsItemSelected save Album");
                saveNewAlbum();
                return true;
            case R.id.action_delete:
                LogUtils.LOGD(TAG, "onOptionsItemSelected delete album");
                deleteExistingAlbum();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns RESULT_OK with deleteItem set to true, together with the item and its index, so the
     * caller can tell a delete apart from a save by that flag.
     */
    private void deleteExistingAlbum() {

        Analytics.trackAction("Add Media - Click 'Delete album'", null);

        Bundle bundle = new Bundle();
        bundle.putSerializable("mediaItem", mediaItem);
        bundle.putInt("mediaItemIndex", mediaItemIndex);
        bundle.putBoolean("deleteItem", true);
        Intent i = new Intent();
        i.putExtras(bundle);
        setResult(Activity.RESULT_OK, i);

        finish();
    }


    /**
     * Returns RESULT_OK with the item. The index is added only for existing items, so its absence
     * tells the caller to add a new entry.
     */
    private void saveNewAlbum() {

        Bundle bundle = new Bundle();
        bundle.putSerializable("mediaItem", mediaItem);
        if (mediaItemIndex != -1) {
            bundle.putInt("mediaItemIndex", mediaItemIndex);
        }
        Intent i = new Intent();
        i.putExtras(bundle);
        setResult(Activity.RESULT_OK, i);

        finish();
    }

    /**
     * Records the cancel in Analytics, then closes with RESULT_CANCELED and no data.
     */
    private void cancelAddMedia() {
        Analytics.trackAction("Add Media - Clicked 'Cancel'", null);
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Runs when the chosen folder holds no supported audio files, or cannot be listed.
     */
    private void cancelAddMediaNoFilesFound() {
        Analytics.trackAction("Add Media - Cancel Add Media -> No Files found", null);
        LogUtils.LOGD(TAG, "Cancel Add Media -> No Files found");

        Bundle bundle = new Bundle();
        bundle.putSerializable("mediaItem", null);
        Intent i = new Intent();
        i.putExtras(bundle);
        setResult(Activity.RESULT_CANCELED);

        // Drops the chooser reference so onPause and onDestroy do not try to dismiss it again.
        if (dialog != null) dialog = null;

        finish();
    }

    @Override
    public void onTitleChanged(String output) {
        // Title edits from the properties fragment overwrite folderName, which therefore also
        // serves as the item's display title.
        mediaItem.folderName = output;
        LogUtils.LOGD(TAG, "updating title to " + output);
    }

    @Override
    public void onPageChanged(int pos) {
        // Remembered so onCoverSelected knows whether pos refers to a folder image or to a theme
        // cover.
        this.currentCoversTab = pos;
    }

    @Override
    public void onBackPressed() {
        // Back behaves like cancel but records no Analytics action.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onCoverSelected(int pos) {
        // Folder images are used only on tab 0 and only when the folder had some. Otherwise pos
        // indexes the covers of the theme whose id equals the tab; for example, tab 2 and pos 3
        // pick getThemeById(2).covers.get(3). A folder without images on tab 0 uses theme 0.
        if(mediaItem.containingCoverFiles != null && mediaItem.containingCoverFiles.length > 0 && currentCoversTab == 0){
            // TODO set the cover Bitmap in the mediaItem
            if(mediaItem.containingCoverFiles[pos] != null){
                mediaItem.setImageResourcePath(mediaItem.containingCoverFiles[pos].getAbsolutePath());
            }
            Analytics.trackAction("Add Media - Click 'Album cover'", null);
        }
        else{

            // The theme cover is stored as a resource id, in place of a path.
            mediaItem.setImageResourceId(MyAppPreference.getInstance().getThemeById(this.currentCoversTab).covers.get(pos).intValue());
            Analytics.trackAction("Add Media - Click 'Theme cover'", null);
        }
    }

    @Override
    public void onAddMediaChooseDialogNegativeClick(DialogFragment dialog) {
        // Dismissing the source-choice dialog with its negative button closes the whole activity.
        Analytics.trackAction("Add Media - Cancel 'Add Media' Dialog", null);
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Takes a View, so it is wired as a layout click handler. It needs chooseDialog to have been
     * shown, since it is dismissed first.
     */
    public void initAndroidAdd(View view) {
        chooseDialog.dismiss();
        openDialogForLocal(false);
    }

    /**
     * Same as initAndroidAdd, but the chooser starts at the storage volumes root.
     */
    public void initAndroidAddSdCard(View view) {
        chooseDialog.dismiss();
        openDialogForLocal(true);

    }

    /**
     * Starts Spotify login for a new item, with the same request code and response type as in
     * onCreate.
     */
    public void initSpotifyLogin(View view) {
        chooseDialog.dismiss();

        AuthenticationRequest.Builder builder =
                new AuthenticationRequest.Builder(MyAppPreference.getInstance().getSpotifyClientId(),
                        AuthenticationResponse.Type.CODE,
                        MyAppPreference.getInstance().getSpotifyRedirectUri());
        // Forces the login dialog even when the app was approved before, which the onCreate login
        // for existing items does not do.
        builder.setShowDialog(true);

        builder.setScopes(new String[]{"user-read-private",
                "streaming",
                "playlist-read-private",
                "playlist-read-collaborative",
                "user-read-email",
                "user-read-private",
                "user-library-read"});

        AuthenticationRequest request = builder.build();

        AuthenticationClient.openLoginActivity(this, 1337, request);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Check if result comes from the correct activity
        if (requestCode == 1337) {

            // Parses the login result from the returned intent.
            AuthenticationResponse response = AuthenticationClient.getResponse(resultCode, intent);

            // Only a CODE response continues the flow. Error or empty responses are ignored, and
            // the activity stays as it is.
            if (response.getType() == AuthenticationResponse.Type.CODE) {
                LogUtils.LOGD("onActivityResult", "Setting Spotify Code");
                // The code is stored in preferences, where the token exchange in
                // getSpotifyInitialTokens can read it.
                MyAppPreference.getInstance().setSpotifyAccessCode(response.getCode());
                LogUtils.LOGD("onActivityResult status Spotify redirect_uri", MyAppPreference.getInstance().getSpotifyRedirectUri());
                LogUtils.LOGD("onActivityResult status Spotify client_id", MyAppPreference.getInstance().getSpotifyClientId());

                LogUtils.LOGD("onActivityResult", "Attepmting to run getSpotifyInitialTokens");
                // Goes through the communicator field, which is this activity, to start the token
                // exchange.
                spotifyCommunicator.spotifyOnUserLoginSuccessful();
            }


        }
    }

    /**
     * Needs the access token the token exchange left in preferences. getMe runs asynchronously;
     * its success handler stores the user id and then fetches playlists on a new thread.
     */
    private void getUserPlaylists() {

        api = new SpotifyApi();
        api.setAccessToken(MyAppPreference.getInstance().getSpotifyAccessToken());
        spotifyService = api.getService();

        spotifyService.getMe(new retrofit.Callback<UserPrivate>() {
            @Override
            public void success(UserPrivate userPrivate, Response response) {
                LogUtils.LOGD("getMe", userPrivate.id);
                MyAppPreference.getInstance().setSpotifyUserId(userPrivate.id);

                // The playlist request below is the synchronous form, which must not run on the
                // main thread, so it gets its own thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            Map<String, Object> map = new HashMap<String, Object>();
                            // Only the first page, of up to 50 playlists, is read; no further
                            // pages are requested.
                            map.put("limit", "50");

                            //TODO handle previous Spotify playlists when opening the Add Media activity

                            Pager<PlaylistSimple> playlistPager = spotifyService.getPlaylists(MyAppPreference.getInstance().getSpotifyUserId(), map);

                            for (PlaylistSimple playlist : playlistPager.items) {
                                LogUtils.LOGD("playlists", playlist.name + " (" + playlist.tracks.total + " Tracks)");
                            }
                            // Stored so a click position from the selection fragment can be mapped
                            // back to a playlist.
                            spotifyPlaylists = playlistPager.items;
                            initSpotifyPlaylistSelectFragment(spotifyPlaylists);
                        }
                        catch (Exception ex){
                            ex.printStackTrace();
                            // Toasts must be created on the main thread, so the error is posted
                            // there from the worker.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mContext, "Cannot retrieve Spotify playlists", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }).start();
            }

            @Override
            public void failure(RetrofitError error) {
                LogUtils.LOGD("getMe", "Cant get current user.");
                // Retrofit 1 delivers asynchronous callbacks on the Android main thread, so this
                // toast can be shown directly.
                Toast.makeText(mContext, "Cannot retrive Spotify User Information",
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shows the playlist list in the properties container. The cast needs the list instance to
     * implement Serializable; otherwise it throws ClassCastException.
     */
    private void initSpotifyPlaylistSelectFragment(List<PlaylistSimple> items) {

        Bundle bundle = new Bundle();
        bundle.putSerializable("playListItems", (Serializable) items);

        AddMediaSpotifyPlaylistSelectionFragment addMediaSpotifyPlaylistSelectionFragment = new AddMediaSpotifyPlaylistSelectionFragment();
        addMediaSpotifyPlaylistSelectionFragment.setArguments(bundle);

        fragmentManager.beginTransaction().replace(R.id.fragment_container_add_media_properties, addMediaSpotifyPlaylistSelectionFragment).commit();

    }

    /**
     * Shows the playlist's tracks in the files container, so they appear alongside the selection
     * list in the properties container.
     */
    private void initSpotifyPlaylistTracksFragment(PlaylistSimple playlist, List<PlaylistTrack> items) {

        Bundle bundle = new Bundle();
        bundle.putSerializable("trackItems", (Serializable) items);

        AddMediaSpotifyPlaylistTracksFragment addMediaSpotifyPlaylistTracksFragment = new AddMediaSpotifyPlaylistTracksFragment();
        addMediaSpotifyPlaylistTracksFragment.setArguments(bundle);

        fragmentManager.beginTransaction().replace(R.id.fragment_container_add_media_files, addMediaSpotifyPlaylistTracksFragment).commit();

    }

    @Override
    public void onResume() {
        super.onResume(); // Always call the superclass method first
        // Lifecycle collection starts here and is paused in onPause; the two calls are meant to
        // stay paired.
        Config.collectLifecycleData(this);
        Analytics.trackState("Add Media", null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Config.pauseCollectingLifecycleData();
        // Open dialogs are dismissed when the activity pauses, and onResume does not show them
        // again.
        if (chooseDialog != null) chooseDialog.dismiss();
        if (dialog != null) dialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (chooseDialog != null) chooseDialog.dismiss();
        if (dialog != null) dialog.dismiss();
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onAddMediaSpotifyPlaylistEntryClicked(int position) {
        // position must be valid for spotifyPlaylists, which getUserPlaylists has to have filled
        // before any click.
        final PlaylistSimple playlist = spotifyPlaylists.get(position);
        LogUtils.LOGD("onAddMediaSpotifyPlaylistEntryClicked", "Name: " + playlist.name);
        LogUtils.LOGD("onAddMediaSpotifyPlaylistEntryClicked", "Id: " + playlist.id);
        LogUtils.LOGD("onAddMediaSpotifyPlaylistEntryClicked", "Href: " + playlist.href);
        LogUtils.LOGD("onAddMediaSpotifyPlaylistEntryClicked", "Total tracks: " + String.valueOf(playlist.tracks.total));
        LogUtils.LOGD("onAddMediaSpotifyPlaylistEntryClicked", "Owner Name: " + playlist.owner.display_name);
        LogUtils.LOGD("onAddMediaSpotifyPlaylistEntryClicked", "Owner Id: " + playlist.owner.id);
        LogUtils.LOGD("onAddMediaSpotifyPlaylistEntryClicked", "Owner Type: " + playlist.owner.type);
        LogUtils.LOGD("onAddMediaSpotifyPlaylistEntryClicked", "Owner Followers Total: " + playlist.owner.type);
        LogUtils.LOGD("onAddMediaSpotifyPlaylistEntryClicked", "Is Public: " + playlist.is_public);
        LogUtils.LOGD("onAddMediaSpotifyPlaylistEntryClicked", "Is Collaborative: " + playlist.collaborative);
        LogUtils.LOGD("onAddMediaSpotifyPlaylistEntryClicked", "Type: " + playlist.type);
        LogUtils.LOGD("onAddMediaSpotifyPlaylistEntryClicked", "Image count: " + String.valueOf(playlist.images.size()));

        // Tracks are requested with the playlist owner's id
        final String userId;
        // Both branches end with the owner's id, because the first branch runs only when the
        // stored user id equals it.
        if (TextUtils.equals(playlist.owner.id, MyAppPreference.getInstance().getSpotifyUserId())){
            userId = MyAppPreference.getInstance().getSpotifyUserId();
        }
        else{
            userId = playlist.owner.id;
        }

        // A playlist without images is saved without a cover URL.
        final String coverUrl = playlist.images.isEmpty() ? null : playlist.images.get(0).url;
        // Logs null for a playlist with no images.
        LogUtils.LOGD("1st image", coverUrl);

        // The callback overload returns immediately, so this thread only starts the request.
        new Thread(new Runnable() {
            @Override
            public void run() {

                spotifyService.getPlaylistTracks(userId, playlist.id, new retrofit.Callback<Pager<PlaylistTrack>>() {

                    @Override
                    public void success(Pager<PlaylistTrack> playlistTrackPager, Response response) {
                        // Runs on the main thread through Retrofit's callback, where the fragment
                        // transaction is allowed.
                        initSpotifyPlaylistTracksFragment(playlist, playlistTrackPager.items);

                        // Save the info in the mediaItem
                        mediaItem.mediaType = MyAppPreference.MEDIA_TYPE_SPOTIFY;
                        // The playlist fields are copied into mediaItem only after its tracks
                        // load. A save made before this point returns the item without them.
                        mediaItem.spotifyPlayListName = playlist.name;
                        mediaItem.spotifyPlayListId = playlist.id;
                        mediaItem.spotifyPlayListHref = playlist.href;
                        mediaItem.spotifyPlayListTracksCount = playlist.tracks.total;
                        mediaItem.spotifyPlayListCoverUrl = coverUrl;
                        mediaItem.spotifyPlayListOwnerName = playlist.owner.display_name;
                        mediaItem.spotifyPlayListOwnerId = playlist.owner.id;
                        mediaItem.spotifyPlayListOwnerType = playlist.owner.type;
                        mediaItem.spotifyPlayListIsPublic = playlist.is_public;
                        mediaItem.spotifyPlayListIsCollaborative = playlist.collaborative;
                        mediaItem.spotifyPlayListType = playlist.type;
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        // A failure is only logged: mediaItem and the fragments stay unchanged.
                        LogUtils.LOGD("playlistTrackPager tracks", "Failed to load playlist tracks. " + retrofitError.getMessage());
                    }

                });
            }
        }).start();
    }

    // Called when the Initial access tokens have been retrieved
    @Override
    public void spotifyOnInitialTokensReceived() {
        // Runs once the token exchange has stored the tokens, and moves on to loading the user's
        // profile and playlists.
        getUserPlaylists();
    }

    // Called when the user has successfully logged-in
    @Override
    public void spotifyOnUserLoginSuccessful() {
        try {
            // The activity is passed as the communicator to be called back. A JSONException is
            // only printed, so the Spotify flow stops without a message to the user.
            MyAppPreference.getInstance().getSpotifyInitialTokens(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
