/*
 * Describes one playable collection: a folder's audio and cover files with its MediaFile list, or
 * a playlist described by the playlist fields when mediaType matches the preference constant. The
 * cover is either a resource id or an image path, and the two setters switch usesAlbumCover so
 * callers know which one applies. rewriteFiles replaces the file list in the given order and then
 * persists all media items through MyAppPreference.
 */
package com.sg.lanlelin.tabby;

import android.content.Context;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.sg.lanlelin.tabby.utils.LogUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaItem implements Serializable {

    public File[] containingAudioFiles;
    public File[] containingCoverFiles;
    public List<File> containingFilesArray=new ArrayList<>();
    public int imageResourceId =-1;
    public String imageResourcePath;
    public String type;
    public String folderName;
    public String folderPath;
    /**
     * True when the cover comes from imageResourcePath and false when it comes from
     * imageResourceId; only the two setters below change it.
     */
    public boolean usesAlbumCover=false;

    public ArrayList<MediaFile> files=new ArrayList<>();
    public boolean initialized = false;

    public String mediaType;

    public String spotifyPlayListId;

    public String spotifyPlayListOwnerId;
    public String spotifyPlayListOwnerType;
    public String spotifyPlayListOwnerName;

    public String spotifyPlayListType;
    public String spotifyPlayListName;
    public Boolean spotifyPlayListIsPublic;
    public Boolean spotifyPlayListIsCollaborative;
    public String spotifyPlayListCoverUrl;
    public int spotifyPlayListTracksCount;
    public String spotifyPlayListHref;

    public boolean isSpotifyItem() {
        // TextUtils.equals compares without throwing, so an unset mediaType simply yields false.
        return TextUtils.equals(this.mediaType, MyAppPreference.MEDIA_TYPE_SPOTIFY);
    }

    public int lastTrackNumber=0;

    public void setImageResourceId(int id) {
        LogUtils.LOGD("MediaItem","setting setImageResourceId to "+ String.valueOf(id));
        imageResourceId = id;
        usesAlbumCover=false;
    }

    public void setImageResourcePath(String imagePath) {
        LogUtils.LOGD("MediaItem","setting setImageResourcePath to "+ imagePath);
        imageResourcePath = imagePath;
        usesAlbumCover=true;
    }

    public String getImageResourcePath() {
        return imageResourcePath;
    }

    /**
     * Keeps the MediaFile in each pair in list order, drops the Long keys, then saves every item's
     * data. An empty list leaves both files and the saved data untouched, so this cannot empty an
     * item.
     */
    public void rewriteFiles(ArrayList<Pair<Long,MediaFile>> filesToSave,Context context) {
        if (!filesToSave.isEmpty()) {
            files.clear();
            for (int j=0;j<filesToSave.size();j++) {
                files.add(filesToSave.get(j).second);
            }
            MyAppPreference.getInstance().saveMediaItemsData(context);
        }
    }

    public ArrayList<MediaFile> getVisibleFiles() {
        // Builds a new list, so callers can change it without touching files; the MediaFile
        // objects themselves are shared.
        ArrayList<MediaFile> visibleFiles = new ArrayList<MediaFile>();

        for (int i=0;i<files.size();i++) {
            if (files.get(i).visible) {
                visibleFiles.add(files.get(i));
            }
        }

        return visibleFiles;
    }

    public String getFormattedAlbumName() {
        if (folderName!=null) {
            // Example: "Road_Trip" becomes "Road Trip"; a null folder name gives an empty string
            // instead of null.
            return folderName.replace("_", " ");
        } else {
            return "";
        }
    }

    public boolean hasFilesWithId3Art() {
        // Stops at the first file with embedded art and returns false for an empty list.
        Iterator<MediaFile> i=files.iterator();
        while (i.hasNext()) {
            MediaFile file=i.next();
            if (file.hasId3Art()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasAlbumCovers() {
        // A null array and an empty array both count as having no covers.
        return containingCoverFiles!=null && containingCoverFiles.length>0;
    }

    public int getLastTrackNumber() {
        return lastTrackNumber;
    }

    public void setLastTrackNumber(int lastTrackNumber) {
        this.lastTrackNumber = lastTrackNumber;
    }

    public String getFolderPath() {
        return folderPath;
    }

}
