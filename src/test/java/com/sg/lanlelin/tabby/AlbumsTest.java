/*
 * Drives the app's album screens under Robolectric in admin mode. Tests create folders and files
 * on the emulated external storage and launch MainActivity through AppHost. They open
 * AddMediaActivity from the floating button or a tile's edit icon, then work its dialogs, drag
 * lists, tabs and options menu. The editor's result is fed back to MainActivity, and the albums
 * are read again from preferences. For a new album to reach the list, the helpers must run in the
 * order openAddMedia, pickFolder, menu, returnTo. Shared state lives in the MyAppPreference
 * singleton and AppHost's preferences, and tests that skip MainActivity set MainActivity.mContext
 * before touching them.
 */
package com.sg.lanlelin.tabby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sg.lanlelin.tabby.activities.AddMediaActivity;
import com.sg.lanlelin.tabby.activities.MainActivity;
import com.sg.lanlelin.tabby.fragments.AddMediaAlbumCoversPageFragment;
import com.sg.lanlelin.tabby.fragments.AddMediaFilesFragment;
import com.woxthebox.draglistview.DragListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * In admin mode: an album added from a folder, its files and properties edited, a
 * saved album edited or deleted, albums reordered; then the rules they rest on.
 */
@RunWith(HostRunner.class)
public class AlbumsTest {

    /**
     * Expects only the two audio files to become tracks, in name order. The text file is dropped,
     * and the 7-by-5 PNG becomes the tile's cover.
     */
    @Test
    public void addFolderAlbum() throws Exception {
        File dir = folder("Bedtime_Songs", "2_moon.mp3", "1_stars.ogg", "notes.txt");
        // The width 7 is checked again at the end against the bitmap shown on the tile, which ties
        // that cover to this file.
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "cover.png"));
        MainActivity main = launchAdmin().get();
        AddMediaActivity add = openAddMedia(main);
        // The SD-card entry of the choose dialog is expected hidden on the plain host.
        assertEquals(View.GONE, chooseDialog(add).findViewById(R.id.button_sdcardadd).getVisibility());
        pickFolder(add, dir);

        // The count is 2: the .txt and .png are not counted as tracks.
        assertEquals("2 tracks in this album", text(add, R.id.add_media_files_headline));
        // Each row is the track number, a space, then the title. Underscores become spaces, the
        // .ogg keeps its extension, and the .mp3 drops it, as in "2 2 moon".
        assertEquals("1 1 stars.ogg", row(rows(add, R.id.drag_listview_view), 0));
        assertEquals("2 2 moon", row(rows(add, R.id.drag_listview_view), 1));
        assertEquals("Album Covers", ((TextView) tabs(add).getChildAt(0)).getText().toString());
        // The title field shows underscores as spaces. The toast and the saved folderName below
        // keep the raw "Bedtime_Songs".
        assertEquals("Bedtime Songs", text(add, R.id.title));

        menu(add, R.id.action_save);
        // The toast and the new tile are checked only after the editor's result has been delivered
        // to MainActivity.
        returnTo(main, add);
        assertEquals("Album \"Bedtime_Songs\" was added.", ShadowToast.getTextOfLatestToast());
        assertEquals("Bedtime Songs", text(main.findViewById(R.id.drag_list_view1), R.id.textView));
        ImageView cover = main.findViewById(R.id.drag_list_view1).findViewById(R.id.imageView);
        // Picasso decodes the cover on its own threads and hands it over on the main looper
        for (int i = 0; i < 100 && !cover.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"); i++) {
            // The idle advances the main looper's clock so posted deliveries run, and the sleep
            // gives background decoding real time. The wait is capped at 100 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // The width of the bitmap this one was derived from must be 7, the PNG written above,
        // rather than some built-in drawable.
        assertEquals(7, shadowOf(((BitmapDrawable) cover.getDrawable()).getBitmap()).getCreatedFromBitmap().getWidth());
        // readBack reloads from storage, so this checks what was saved, not only the live list.
        assertEquals("Bedtime_Songs", readBack().get(0).folderName);
    }

    /**
     * One editing session reorders, hides, re-icons, renames and picks covers on two tabs, then
     * checks every change in the saved album.
     */
    @Test
    public void editFilesTitleAndCover() throws Exception {
        File dir = folder("Farm_Animals", "a_cow.mp3", "b_duck.mp3", "c_pig.mp3", "front.png");
        MainActivity main = launchAdmin().get();
        AddMediaActivity add = openAddMedia(main);
        pickFolder(add, dir);
        RecyclerView rows = rows(add, R.id.drag_listview_view);
        // Dragging row 0's handle onto row 2 turns a_cow, b_duck, c_pig into b_duck, c_pig, a_cow.
        drag(add.findViewById(R.id.drag_listview_view), rows.getChildAt(0).findViewById(R.id.drag_handle),
                rows.getChildAt(2).findViewById(R.id.drag_handle));
        // After the drag, row 1 is c_pig. Unchecking it hides that file, leaving b_duck and a_cow
        // visible.
        rows.getChildAt(1).findViewById(R.id.checkbox).performClick();
        // Row 0 is now b_duck. Its icon opens the thumbnail dialog, whose first cell is expected
        // to give playlist_icon_1.
        rows.getChildAt(0).findViewById(R.id.icon).performClick();
        // The dialog fragment is committed asynchronously, so the looper must run before it can be
        // found by tag.
        AppHost.idle();
        Dialog icons = ((DialogFragment) add.getFragmentManager().findFragmentByTag("AddMediaChooseFileThumbDialog")).getDialog();
        ((GridView) icons.findViewById(R.id.icon_grid)).getChildAt(0).performClick();
        ((TextView) add.findViewById(R.id.title)).setText("Farm");
        // Switching tabs creates that cover page, so the idle must finish before pickCover looks
        // for its grid.
        tabs(add).getChildAt(1).performClick();
        AppHost.idle();
        // Cell 2 on page 1 is expected to set theme_cover_3 as imageResourceId.
        pickCover(add, 1, 2);
        tabs(add).getChildAt(0).performClick();
        AppHost.idle();
        // Cell 0 on page 0 is the folder's own image. It sets usesAlbumCover and the path, while
        // the theme resource picked before stays stored.
        pickCover(add, 0, 0);
        menu(add, R.id.action_save);
        returnTo(main, add);

        // Index 0 is the only album in the first tab.
        MediaItem saved = readBack().get(0);
        assertEquals("Farm", saved.folderName);
        assertEquals(Arrays.asList("b_duck.mp3", "c_pig.mp3", "a_cow.mp3"), names(saved.files));
        assertEquals(Arrays.asList("b_duck.mp3", "a_cow.mp3"), names(saved.getVisibleFiles()));
        assertEquals(R.drawable.playlist_icon_1, saved.files.get(0).thumbId);
        assertEquals(R.drawable.theme_cover_3, saved.imageResourceId);
        assertTrue(saved.usesAlbumCover);
        // The stored path is the absolute path of front.png, the only image in the folder.
        assertEquals(new File(dir, "front.png").getAbsolutePath(), saved.imageResourcePath);
    }

    @Test
    public void editAndDeleteSavedAlbum() throws Exception {
        File lullabies = folder("Lullabies", "a.mp3", "b.mp3");
        // Both albums go to the first tab, so Lullabies sits at index 1.
        saveAlbums(album(folder("First", "x.mp3")), album(lullabies));
        // The disk is changed after saving, so the editor must compare it with the saved list:
        // b.mp3 is gone and c.mp3 is new.
        new File(lullabies, "b.mp3").delete();
        new File(lullabies, "c.mp3").createNewFile();
        MainActivity main = launchAdmin().get();

        AddMediaActivity edit = openTileEditor(main, 1);
        // The count is the files now on disk (a and c), followed by how many are new and how many
        // were removed.
        assertEquals("2 tracks in this album (1 new, 1 removed since last save)", text(edit, R.id.add_media_files_headline));
        menu(edit, R.id.action_save);
        returnTo(main, edit);
        assertEquals("Album \"Lullabies\" was updated.", ShadowToast.getTextOfLatestToast());
        // After the update the saved list follows the disk.
        assertEquals(Arrays.asList("a.mp3", "c.mp3"), names(readBack().get(1).files));

        // After the update, First is still the tile at index 0.
        AddMediaActivity delete = openTileEditor(main, 0);
        // Delete is offered when the editor opens an existing album.
        assertTrue(shadowOf(delete).getOptionsMenu().findItem(R.id.action_delete).isVisible());
        menu(delete, R.id.action_delete);
        returnTo(main, delete);
        assertEquals("Album \"First\" was deleted.", ShadowToast.getTextOfLatestToast());
        // Only Lullabies is left after the deletion.
        assertEquals(1, readBack().size());
        assertEquals("Lullabies", readBack().get(0).folderName);
    }

    @Test
    public void reorderAlbumsKeptAfterRestart() {
        saveAlbums(named("One"), named("Two"), named("Three"));
        ActivityController<MainActivity> first = launchAdmin();
        RecyclerView tiles = rows(first.get(), R.id.drag_list_view1);
        // Dragging tile 0 onto tile 2 turns One, Two, Three into Two, Three, One.
        drag(first.get().findViewById(R.id.drag_list_view1), tiles.getChildAt(0), tiles.getChildAt(2));
        // The first activity is torn down fully, so the new launch must rebuild the order from
        // storage.
        first.pause().stop().destroy();

        tiles = rows(AppHost.launch().get(), R.id.drag_list_view1);
        for (int i = 0; i < 3; i++) {
            assertEquals(Arrays.asList("Two", "Three", "One").get(i), text(tiles.getChildAt(i), R.id.textView));
        }
    }

    @Test
    public void audioAndImageFiltersAndSorting() throws Exception {
        // Audio is expected regardless of extension case. Plain name order puts "10_f.MP3" after
        // "06_g.aac", and the text and image files are not tracks.
        File dir = folder("Mix", "10_f.MP3", "02_e.ogg", "01_d.wav", "05_a.flac", "03_c.m4a", "04_b.mp4",
                "06_g.aac", "notes.txt", "a.jpeg", "b.JPG", "c.png", "d.gif", "e.bmp", "f.webp");
        // A directory whose name ends in .jpg must not be taken as a cover.
        new File(dir, "scans.jpg").mkdir();
        AddMediaActivity add = openAddMedia(launchAdmin().get());
        pickFolder(add, dir);

        assertEquals(Arrays.asList("01_d.wav", "02_e.ogg", "03_c.m4a", "04_b.mp4", "05_a.flac", "06_g.aac", "10_f.MP3"),
                names(AddMediaFilesFragment.getItem().files));
        assertEquals("7 tracks in this album", text(add, R.id.add_media_files_headline));
        List<String> covers = new ArrayList<>();
        // Theme 0's coverFiles holds the images found in the folder. Their order is not asserted,
        // so the names are sorted with natural ordering first.
        for (File f : MyAppPreference.getInstance().getThemeById(0).coverFiles) {
            covers.add(f.getName());
        }
        covers.sort(null);
        // jpeg, JPG, png, gif and bmp are accepted. The webp file and the scans.jpg directory are
        // not.
        assertEquals(Arrays.asList("a.jpeg", "b.JPG", "c.png", "d.gif", "e.bmp"), covers);
    }

    @Test
    public void sdCardOptionOnlyWithSecondVolume() {
        final File primary = AppHost.app().getExternalFilesDir(null);
        assertFalse(MainActivity.hasRealRemovableSdCard(AppHost.app()));
        // The plain app context reports no removable card. A wrapper that returns a second
        // directory after the primary one must make the check true.
        assertTrue(MainActivity.hasRealRemovableSdCard(new ContextWrapper(AppHost.app()) {
            @Override
            public File[] getExternalFilesDirs(String type) {
                return new File[]{primary, new File("/storage/0000-0000")};
            }
        }));
    }

    @Test
    public void folderWithoutAudioEndsCancelled() throws Exception {
        // The folder has an image but no audio.
        File empty = folder("Empty", "notes.txt", "cover.png");
        MainActivity main = launchAdmin().get();
        AddMediaActivity add = openAddMedia(main);
        pickFolder(add, empty);
        // No save is selected here. The editor finishes on its own, and returnTo delivers that
        // result.
        returnTo(main, add);
        assertEquals("No audio files were found in this folder.", ShadowToast.getTextOfLatestToast());
        // Nothing is written to storage.
        assertTrue(readBack().isEmpty());
    }

    @Test
    public void albumLimitForFreeUsers() {
        MainActivity main = launchAdmin().get();
        // Before each of the five additions the limit is not yet reached. The fifth addition
        // reaches it, so the floating button must then open the pro dialog instead of the editor.
        for (int i = 0; i < 5; i++) {
            assertFalse(MyAppPreference.getInstance().hasMaxAlbumsReached());
            // The albums are added to the live list without saving.
            MyAppPreference.getInstance().getCurrentMediaItems().add(named("Album" + i));
        }
        main.findViewById(R.id.fab).performClick();
        AppHost.idle();
        // The editor must not be started.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertTrue(main.getFragmentManager().findFragmentByTag("ShowProFeaturesDialogFragment").isAdded());
        // The sheet the button grew into is gone and the button back
        assertEquals(View.INVISIBLE, main.findViewById(R.id.fabSheet).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab).getVisibility());
        // Installing the pro app lifts the limit while all five albums are still present.
        AppHost.installProApp();
        assertFalse(MyAppPreference.getInstance().hasMaxAlbumsReached());
    }

    @Test
    public void removedFilesCountedAlone() throws Exception {
        // No MainActivity is launched here, so the static context is set directly.
        MainActivity.mContext = AppHost.app();
        MediaItem saved = album(folder("Songs", "a.mp3", "b.mp3", "c.mp3"));
        new File(saved.folderPath, "a.mp3").delete();
        new File(saved.folderPath, "c.mp3").delete();
        // Three files were saved and two are deleted. The count is 1, and the headline has only a
        // "removed" part, with no "new" part.
        assertEquals("1 tracks in this album (2 removed since last save)", text(editor(saved), R.id.add_media_files_headline));
    }

    @Test
    public void lastVisibleFileCannotBeHidden() throws Exception {
        // No MainActivity is launched here, so the static context is set directly.
        MainActivity.mContext = AppHost.app();
        AddMediaActivity edit = editor(album(folder("Two", "a.mp3", "b.mp3")));
        CheckBox first = rows(edit, R.id.drag_listview_view).getChildAt(0).findViewById(R.id.checkbox);
        CheckBox second = rows(edit, R.id.drag_listview_view).getChildAt(1).findViewById(R.id.checkbox);
        // A checked box means the file is visible. The first click hides a.mp3.
        first.performClick();
        // This click would hide b.mp3, the last visible file. It is expected to be refused with a
        // toast, and its box stays checked.
        second.performClick();
        assertFalse(first.isChecked());
        assertTrue(second.isChecked());
        assertEquals("At least one track must stay visible.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("b.mp3"), names(AddMediaFilesFragment.getItem().getVisibleFiles()));
    }

    @Test
    public void fiveTabsSavedAndReadBack() throws Exception {
        MainActivity.mContext = AppHost.app();
        MyAppPreference prefs = MyAppPreference.getInstance();
        // Tabs 1 to 5 each get one album of a single track.
        for (int tab = 1; tab <= 5; tab++) {
            prefs.getMediaItems(tab).add(album(folder("Tab" + tab, "t" + tab + ".mp3")));
        }
        // One save call writes all five tabs.
        prefs.saveMediaItemsData(AppHost.app());

        prefs.loadMediaItemsData(AppHost.app());
        for (int tab = 1; tab <= 5; tab++) {
            MediaItem item = prefs.getMediaItems(tab).get(0);
            assertEquals("Tab" + tab, item.folderName);
            assertEquals(Arrays.asList("t" + tab + ".mp3"), names(item.files));
        }
        // The stored album data under this key is replaced with unparseable text. Loading is then
        // expected to leave the tabs empty instead of throwing.
        AppHost.prefs().edit().putString("preference_mediaitems", "not an album list").commit();
        prefs.loadMediaItemsData(AppHost.app());
        assertTrue(prefs.getMediaItems(1).isEmpty() && prefs.getMediaItems(5).isEmpty());
    }

    /** An unreadable track stays in the album, and the tracks after it are still read. */
    @Test
    public void unreadableTrackKeptAndOthersRead() throws Exception {
        File dir = folder("Broken", "a.mp3", "b.mp3");
        // The metadata retriever is made to throw for a.mp3 only.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(new File(dir, "a.mp3").getAbsolutePath()),
                new IllegalArgumentException("corrupt"));
        // b.mp3 gets an artist and a title, so its row can be told apart from a plain file-name
        // row.
        ShadowMediaMetadataRetriever.addMetadata(new File(dir, "b.mp3").getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kids");
        ShadowMediaMetadataRetriever.addMetadata(new File(dir, "b.mp3").getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Moon");
        AddMediaActivity add = openAddMedia(launchAdmin().get());
        pickFolder(add, dir);
        assertEquals("2 tracks in this album", text(add, R.id.add_media_files_headline));
        // The unreadable file falls back to its name without extension. The next row shows artist,
        // " - ", then title.
        assertEquals("1 a", row(rows(add, R.id.drag_listview_view), 0));
        assertEquals("2 Kids - Moon", row(rows(add, R.id.drag_listview_view), 1));
    }

    /** Extras without an album start a new one instead of crashing. */
    @Test
    public void extrasWithoutAlbumStartNewOne() {
        MainActivity.mContext = AppHost.app();
        // The intent carries an index but no mediaItem extra.
        AddMediaActivity add = build(new Intent(AppHost.app(), AddMediaActivity.class).putExtra("mediaItemIndex", 0));
        // The editor is expected to reach its storage permission request, the same first step as a
        // new album.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(add).getLastRequestedPermission().requestedPermissions[0]);
    }

    /**
     * After the editor is recreated no stale cover page is left outside the screen, and a grid
     * cell recycled for another cover takes that cover's selection filter.
     */
    @Test
    public void coverPagesFollowTheirScreenAndRecycledCellsTheirCover() throws Exception {
        MainActivity.mContext = AppHost.app();
        Intent intent = new Intent(AppHost.app(), AddMediaActivity.class).putExtra("mediaItemIndex", 0)
                .putExtra("mediaItem", album(folder("Pages", "a.mp3")));
        // setup runs the activity through create, start and resume.
        ActivityController<AddMediaActivity> editor = Robolectric.buildActivity(AddMediaActivity.class, intent).setup();
        // Recreating rebuilds the activity and restores its fragments from saved state.
        editor.recreate();
        AppHost.idle();
        for (Fragment f : editor.get().getSupportFragmentManager().getFragments()) {
            // Every fragment the support manager holds must have a view attached to the window.
            assertTrue(f.getView().isAttachedToWindow());
        }
        // The first cover page's view is a GridView.
        GridView grid = (GridView) pages(editor.get()).get(0).getView();
        // Cover 0 is the album's, cover 1 is not
        ImageView cell = (ImageView) grid.getAdapter().getView(0, null, grid);
        // The cell built for the album's cover has no filter.
        assertNull(cell.getColorFilter());
        // Reusing the same cell as the recycled view for cover 1 must add a filter, and reusing it
        // again for cover 0 must clear it.
        assertNotNull(((ImageView) grid.getAdapter().getView(1, cell, grid)).getColorFilter());
        assertNull(((ImageView) grid.getAdapter().getView(0, cell, grid)).getColorFilter());
    }

    // MARKER: helpers

    /** The artwork toggle is pro; it switches the files with embedded art, and the save keeps it. */
    @Test
    public void id3ArtToggleOnlyForProAndKeptOnSave() throws Exception {
        // Only the first of the two FLAC files is marked as having embedded art.
        MediaItem item = album(folder("Art", "a.flac", "b.flac"));
        item.files.get(0).hasId3Art = true;
        saveAlbums(item);
        MainActivity main = launchAdmin().get();
        // Without the pro app the toggle is gone.
        assertEquals(View.GONE, openTileEditor(main, 0).findViewById(R.id.add_media_files_buttons_toggle_id3_icons).getVisibility());

        AppHost.installProApp();
        AddMediaActivity edit = openTileEditor(main, 0);
        Button toggle = edit.findViewById(R.id.add_media_files_buttons_toggle_id3_icons);
        // After one click the label offers switching back to icons.
        toggle.performClick();
        assertEquals(edit.getString(R.string.add_media_label_use_icons), toggle.getText().toString());
        menu(edit, R.id.action_save);
        returnTo(main, edit);
        // Only the file marked with art is expected to use it after the save.
        assertTrue(readBack().get(0).files.get(0).isUseId3ArtThumb());
        assertFalse(readBack().get(0).files.get(1).isUseId3ArtThumb());
    }

    /**
     * Files are created empty under the external storage root. An existing folder or file is left
     * as it is.
     */
    static File folder(String name, String... files) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), name);
        dir.mkdirs();
        for (String f : files) {
            new File(dir, f).createNewFile();
        }
        return dir;
    }

    /** An album of dir's files, sorted, as the app saves one. */
    static MediaItem album(File dir) {
        // The album name is the folder name unchanged, with underscores kept.
        MediaItem item = named(dir.getName());
        item.folderPath = dir.getAbsolutePath();
        // dir.list gives no set order, so the names are sorted first. Every entry, images
        // included, goes through convertFileToMediaFile.
        String[] files = dir.list();
        Arrays.sort(files);
        for (String f : files) {
            item.files.add(AddMediaActivity.convertFileToMediaFile(new File(dir, f)));
        }
        return item;
    }

    static MediaItem named(String name) {
        MediaItem item = new MediaItem();
        item.folderName = name;
        return item;
    }

    static void saveAlbums(MediaItem... items) {
        // Set first because the preference code runs here without a launched MainActivity.
        MainActivity.mContext = AppHost.app();
        // The albums are appended to whatever the first tab already holds.
        MyAppPreference.getInstance().getMediaItems(1).addAll(Arrays.asList(items));
        MyAppPreference.getInstance().saveMediaItemsData(AppHost.app());
    }

    /** The first tab's albums as saved. */
    static List<MediaItem> readBack() {
        // Loading replaces the in-memory lists from storage before the first tab is returned.
        MyAppPreference.getInstance().loadMediaItemsData(AppHost.app());
        return MyAppPreference.getInstance().getMediaItems(1);
    }

    static List<String> names(List<MediaFile> files) {
        List<String> names = new ArrayList<>();
        for (MediaFile f : files) {
            names.add(f.getFileName());
        }
        return names;
    }

    static ActivityController<MainActivity> launchAdmin() {
        // The first-run screen is skipped and admin mode is set before the launch, so MainActivity
        // starts in admin mode.
        AppHost.skipFirstRun();
        AppHost.prefs().edit().putBoolean("preference_admin_mode", true).apply();
        return AppHost.launch();
    }

    /** FAB, sheet, the started AddMediaActivity and its storage permission granted. */
    static AddMediaActivity openAddMedia(MainActivity main) {
        main.findViewById(R.id.fab).performClick();
        AppHost.idle();
        AddMediaActivity add = startedBy(main);
        // The editor must ask for read access before anything else.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(add).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric does not call the permission callback itself, so the grant is recorded and
        // then delivered by hand.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        add.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppHost.idle();
        return add;
    }

    static AddMediaActivity openTileEditor(MainActivity main, int index) {
        // The index is the tile's position in the main drag list's RecyclerView.
        rows(main, R.id.drag_list_view1).getChildAt(index).findViewById(R.id.icon_edit_album).performClick();
        return startedBy(main);
    }

    static AddMediaActivity startedBy(MainActivity main) {
        // Taking the next started intent removes it from the shadow's queue. A fresh controller
        // then builds the editor from it.
        return build(shadowOf(main).getNextStartedActivityForResult().intent);
    }

    /** AddMediaActivity for an existing album at index 0, as a tile's edit icon starts it. */
    static AddMediaActivity editor(MediaItem item) {
        // Index 0 is used, as when the first tile is edited.
        return build(new Intent(AppHost.app(), AddMediaActivity.class).putExtra("mediaItem", item).putExtra("mediaItemIndex", 0));
    }

    static AddMediaActivity build(Intent intent) {
        // setup brings the activity to resumed and visible, and the idle runs the work it posted.
        AddMediaActivity add = Robolectric.buildActivity(AddMediaActivity.class, intent).setup().get();
        AppHost.idle();
        return add;
    }

    static Dialog chooseDialog(Activity add) {
        // The dialog is looked up in the framework fragment manager, not the support one.
        return ((DialogFragment) add.getFragmentManager().findFragmentByTag("AddMediaChooseDialog")).getDialog();
    }

    /** "Device" in the choose dialog, then the file chooser walked from where it opened to dir. */
    static void pickFolder(Activity add, File dir) {
        ((ViewGroup) chooseDialog(add).findViewById(R.id.button_sdcardadd).getParent()).getChildAt(0).performClick();
        // The chooser dialog opens asynchronously, so the looper runs before the latest dialog is
        // read.
        AppHost.idle();
        View chooser = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ListView list = find(chooser, ListView.class);
        // Entries are compared as Strings with the folder's name. Only the level where the chooser
        // opens is searched, and folder places dir at the storage root.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (dir.getName().equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
            }
        }
        // The first Button found in the chooser's view tree confirms the choice.
        find(chooser, Button.class).performClick();
        AppHost.idle();
    }

    static ViewGroup tabs(Activity add) {
        // The first child of the tabs view holds one child view per tab.
        return (ViewGroup) ((ViewGroup) add.findViewById(R.id.tabs)).getChildAt(0);
    }

    /** Taps cover pos on the covers page of tab page. */
    static void pickCover(AddMediaActivity add, int page, int pos) {
        for (Fragment f : pages(add)) {
            // The "position" argument tells which tab a cover page belongs to.
            if (f instanceof AddMediaAlbumCoversPageFragment && f.getArguments().getInt("position") == page) {
                GridView grid = (GridView) f.getView();
                // The cell at pos must already be laid out as a child of the grid.
                grid.performItemClick(grid.getChildAt(pos), pos, pos);
            }
        }
    }

    /** The cover pages, children of the properties fragment. */
    static List<Fragment> pages(AddMediaActivity add) {
        // The cover pages are child fragments of the properties fragment, not of the activity.
        return add.getSupportFragmentManager().findFragmentById(R.id.fragment_container_add_media_properties)
                .getChildFragmentManager().getFragments();
    }

    static void menu(Activity activity, int id) {
        // Calls the handler directly with the item from the menu the shadow recorded.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(id));
    }

    static void returnTo(MainActivity main, Activity started) {
        // started.getIntent() is the request MainActivity sent, so receiveResult can match it to
        // the pending start and call onActivityResult with the editor's code and data.
        shadowOf(main).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        AppHost.idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static RecyclerView rows(Activity activity, int id) {
        // The drag list wraps a RecyclerView, and the rows are read from that.
        return ((DragListView) activity.findViewById(id)).getRecyclerView();
    }

    static String row(RecyclerView rows, int i) {
        // For example, track number 1 and title "a" give "1 a".
        return text(rows.getChildAt(i), R.id.track_number) + " " + text(rows.getChildAt(i), R.id.title);
    }

    /** Long-presses from, moves to to and lifts, as a finger would on the drag list. */
    static void drag(View list, View from, View to) {
        // Window positions are used so that from and to can be turned into list-relative touch
        // points.
        int[] l = new int[2], a = new int[2], b = new int[2];
        list.getLocationInWindow(l);
        from.getLocationInWindow(a);
        to.getLocationInWindow(b);
        // Aims at from's center relative to the list. For a list at y 100, from at y 300 with
        // height 80, this gives y = 240.
        float x = a[0] - l[0] + from.getWidth() / 2f;
        float y = a[1] - l[1] + from.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The pointer is held for one second so the press counts as long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // There are ten even steps toward to's center, and the tenth is the lift. A 200-pixel gap
        // moves 20 pixels a step.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, i < 10 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
                    x + (b[0] - a[0]) * i / 10f, y + (b[1] - a[1]) * i / 10f, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Gives the drop and any settle animation time to finish before the test reads the rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static <T extends View> T find(View v, Class<T> type) {
        // Searches depth first in child order, the view itself included, and returns the first
        // match or null.
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
