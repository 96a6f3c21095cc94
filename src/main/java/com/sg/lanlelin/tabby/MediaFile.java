/*
 * Holds one audio file with its tag artist, title and duration, its visibility and its thumbnail
 * choice. It is serializable so it can be stored with its owning MediaItem. Display names come
 * from the tags when both artist and title are set, and otherwise from the cleaned-up file name.
 */
package com.sg.lanlelin.tabby;

import java.io.File;
import java.io.Serializable;

public class MediaFile implements Serializable {
    public File file;
    public String artist;
    public String title;
    public String duration;
    public boolean visible = true;
    public String absolutePath;
    public boolean hasId3Art;
    private boolean useId3ArtThumb = false;
    public int thumbId;

    /**
     * Requires file to be set; a null file throws NullPointerException here and in
     * getFormattedFilename.
     */
    public String getFileName() {
        return file.getName();
    }
    public String getFormattedFilename() {
        // Example: "My_Song.mp3" becomes "My Song". Only the exact spellings ".mp3" and ".MP3" are
        // removed, and they are removed wherever they occur in the name.
        return getFileName().replace(".mp3","").replace(".MP3","").replace("_", " ");
    }
    public String getFormattedTitle() {

        // If either tag is missing, this falls back to the file name, so the result never reads
        // "null - title".
        if (artist==null || title==null) {
            return getFormattedFilename();
        }

        return artist + " - " + title;
    }

    public int getThumbId() {
        return thumbId;
    }

    public void setThumbId(int thumbId) {
        this.thumbId = thumbId;
    }

    public void setUseId3ArtThumb(boolean useId3ArtThumb) {
        this.useId3ArtThumb = useId3ArtThumb;
    }

    public boolean isUseId3ArtThumb() {
        return useId3ArtThumb;
    }

    public boolean hasId3Art() {
        return hasId3Art;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }
}
